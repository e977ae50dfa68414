/*
 * Stand-in for a class of the ad SDK that com.elvovia.ad.internal.view.i calls (the SDK is not
 * here): only the members i uses. It is a result: a tells success, b holds the error of a failure and c the value of a success.
 */
package com.elvovia.ad.internal.util;

import com.elvovia.ad.internal.j;

public class d {
    public final boolean a;
    public final j b;
    public final Object c;

    private d(boolean ok, j error, Object value) {
        this.a = ok;
        this.b = error;
        this.c = value;
    }

    public static d a(j error) {
        return new d(false, error, null);
    }

    public static d a(Object value) {
        return new d(true, null, value);
    }
}

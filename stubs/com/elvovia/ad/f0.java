/*
 * Stand-in for a class of the ad SDK that com.elvovia.ad.internal.view.i calls (the SDK is not
 * here): only the members i uses. It is i's listener, and keeps the last error reported to it.
 */
package com.elvovia.ad;

import com.elvovia.ad.internal.j;
import com.elvovia.ad.internal.view.i;

public class f0 implements i.e {
    public j a;

    public void a(j error) {
        this.a = error;
    }
}

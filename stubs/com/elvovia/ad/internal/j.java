/*
 * Stand-in for a class of the ad SDK that com.elvovia.ad.internal.view.i calls (the SDK is not
 * here): only the members i uses. It is an error: a code, and what caused it.
 */
package com.elvovia.ad.internal;

public class j {
    public final k a;
    public final String b;
    public final Throwable c;
    public final String d;

    public j(k code, String message, Throwable cause, String detail) {
        this.a = code;
        this.b = message;
        this.c = cause;
        this.d = detail;
    }

    public j(k code) {
        this(code, null, null, null);
    }
}

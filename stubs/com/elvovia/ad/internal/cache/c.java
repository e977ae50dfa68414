/*
 * Stand-in for a class of the ad SDK that com.elvovia.ad.internal.view.i calls (the SDK is not
 * here): only the members i uses. It is the ad cache: a() gives the view that shows an ad.
 */
package com.elvovia.ad.internal.cache;

import android.content.Context;
import android.view.View;

import com.elvovia.ad.internal.ad.j;

public class c {
    public View a(Context context, j ad) {
        View view = new View(context);
        view.setTag(ad);
        return view;
    }
}

/*
 * Stand-in for a class of the ad SDK that com.elvovia.ad.internal.view.i calls (the SDK is not
 * here): only the members i uses. It is the overlay view that sits over the video.
 */
package com.elvovia.ad.internal.view;

import android.content.Context;
import android.view.View;

public class f extends View {
    public f(Context context) {
        super(context);
    }
}

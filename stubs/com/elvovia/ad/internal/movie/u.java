/*
 * Stand-in for a class of the ad SDK that com.elvovia.ad.internal.view.i calls (the SDK is not
 * here): only the members i uses. It is the video view: c is the TextureView the video plays on.
 */
package com.elvovia.ad.internal.movie;

import android.content.Context;
import android.view.TextureView;
import android.view.View;

public class u {
    public final TextureView c;

    public u(Context context) {
        this.c = new TextureView(context);
    }

    public View a() {
        return c;
    }
}

/*
 * Stacks a video view and two overlays in a container and switches between playing and paused
 * display. The constructor creates a hidden ImageView and a hidden f view, then queues the
 * optional view from cache.a, the view from videoView.a(), the image view and the f view for
 * addition to c, in that order. Every public instance method posts its work to a main-looper
 * Handler, so view changes run on the UI thread in the order they were posted. b() clears
 * keep-screen-on and shows a captured frame, c() sets keep-screen-on and hides both overlays, and
 * a() shows the f view.
 */
package com.elvovia.ad.internal.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.elvovia.ad.f0;
import com.elvovia.ad.internal.movie.u;

public class i {
    public final e a;
    public final Handler e;
    public final ViewGroup b;
    public final ImageView g;
    public final ViewGroup c;
    public final f f;
    public final u d;

    public interface e {
    }

    /**
     * Runs only inside the task that b() posts, so it is on the main thread.
     */
    public static void a(i instance) {
        instance.b.setKeepScreenOn(false);
    }

    public static void b(i instance) {
        instance.f.setVisibility(View.GONE);
    }

    // Copies the current video frame into the screenshot view, or reports why it could not be taken.
    public static void c(i instance) {
        u video = instance.d;
        com.elvovia.ad.internal.util.d result;
        // Each path assigns result and then either breaks out of the labeled block or falls
        // through, so result is always set when the block ends.
        capture: {
            Bitmap bitmap;
            try {
                // The buffer takes c's current size, so a zero width or height makes createBitmap
                // throw IllegalArgumentException, which lands in the generic catch below.
                Bitmap buffer = Bitmap.createBitmap(video.c.getWidth(), video.c.getHeight(), Bitmap.Config.RGB_565);
                bitmap = video.c.getBitmap(buffer);
            } catch (OutOfMemoryError e) {
                result = com.elvovia.ad.internal.util.d.a(new com.elvovia.ad.internal.j(com.elvovia.ad.internal.k.RESIZABLE_AD_VIDEO_VIEW_TAKE_SCREENSHOT_FAILED_OUT_OF_MEMORY,
                        null, e, null));
                break capture;
            } catch (Exception e) {
                result = com.elvovia.ad.internal.util.d.a(new com.elvovia.ad.internal.j(com.elvovia.ad.internal.k.RESIZABLE_AD_VIDEO_VIEW_TAKE_SCREENSHOT_FAILED_OTHER_EXCEPTION,
                        null, e, null));
                break capture;
            }
            if (bitmap == null) {
                result = com.elvovia.ad.internal.util.d.a(new com.elvovia.ad.internal.j(com.elvovia.ad.internal.k.RESIZABLE_AD_VIDEO_VIEW_TAKE_SCREENSHOT_FAILED_SURFACE_UNAVAILABLE));
            } else {
                result = com.elvovia.ad.internal.util.d.a(bitmap);
            }
        }
        // On failure the listener must be an f0, or the cast throws ClassCastException. On success
        // result.c holds the frame.
        if (!result.a) {
            com.elvovia.ad.internal.j error = result.b;
            ((f0) instance.a).a(error);
        } else {
            instance.g.setImageBitmap((Bitmap) result.c);
            instance.g.setVisibility(View.VISIBLE);
        }
    }

    public i(Context context, e listener, ViewGroup rootLayout, ViewGroup viewContainer, com.elvovia.ad.internal.cache.c cache,
            com.elvovia.ad.internal.ad.j ad, u videoView) {
        this.a = listener;
        this.b = rootLayout;
        this.c = viewContainer;
        this.d = videoView;
        this.e = new Handler(Looper.getMainLooper());
        this.g = new ImageView(context);
        this.g.setVisibility(View.GONE);
        this.f = new f(context);
        this.f.setVisibility(View.GONE);
        // When ad is null, cache is never used, so it may be null too.
        if (ad != null) {
            a(cache.a(context, ad));
        }
        // These adds are posted, so they happen after the constructor returns. With default child
        // ordering, later children draw above earlier ones, so the screenshot and f view sit over
        // the video.
        a(videoView.a());
        a(this.g);
        a(this.f);
    }

    public void a() {
        this.e.post(new Runnable() {
            @Override
            public void run() {
                i.this.f.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * A view that already has a parent makes addView throw IllegalStateException when the posted
     * task runs.
     */
    public final void a(final View view) {
        this.e.post(new Runnable() {
            @Override
            public void run() {
                i.this.c.addView(view);
            }
        });
    }

    /**
     * Keep-screen-on is cleared before the capture, and the frame is shown whether or not the
     * capture succeeds.
     */
    public void b() {
        this.e.post(new Runnable() {
            @Override
            public void run() {
                i.a(i.this);
                i.c(i.this);
            }
        });
    }

    public void c() {
        this.e.post(new Runnable() {
            @Override
            public void run() {
                i.this.b.setKeepScreenOn(true);
                i.b(i.this);
                i.this.g.setVisibility(View.GONE);
            }
        });
    }
}

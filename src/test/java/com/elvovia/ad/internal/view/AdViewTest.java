package com.elvovia.ad.internal.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.elvovia.ad.f0;
import com.elvovia.ad.internal.cache.c;
import com.elvovia.ad.internal.k;
import com.elvovia.ad.internal.movie.u;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdViewTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final FrameLayout root = new FrameLayout(context);
    private final FrameLayout container = new FrameLayout(context);
    private final f0 listener = new f0();
    private final u video = new u(context);

    private i build(int videoWidth, int videoHeight) {
        root.setKeepScreenOn(true);
        i view = new i(context, listener, root, container, new c(), new com.elvovia.ad.internal.ad.j(), video);
        video.c.layout(0, 0, videoWidth, videoHeight);
        shadowOf(Looper.getMainLooper()).idle();
        return view;
    }

    @Test
    public void screenshotCoversTheVideoAndIsUndone() {
        i view = build(160, 90);
        // The cache view, the video, the screenshot and the overlay, bottom to top.
        assertEquals(4, container.getChildCount());
        assertSame(video.c, container.getChildAt(1));
        assertSame(view.g, container.getChildAt(2));
        assertSame(view.f, container.getChildAt(3));

        view.a();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, view.f.getVisibility());

        view.b();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(root.getKeepScreenOn());
        assertEquals(View.VISIBLE, view.g.getVisibility());
        assertEquals(160, ((BitmapDrawable) view.g.getDrawable()).getBitmap().getWidth());
        assertNull(listener.a);

        view.c();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(root.getKeepScreenOn());
        assertEquals(View.GONE, view.f.getVisibility());
        assertEquals(View.GONE, view.g.getVisibility());
    }

    @Test
    public void videoWithoutSizeReportsTheError() {
        i view = build(0, 0);
        view.b();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(k.RESIZABLE_AD_VIDEO_VIEW_TAKE_SCREENSHOT_FAILED_OTHER_EXCEPTION, listener.a.a);
        assertEquals(View.GONE, view.g.getVisibility());
        assertFalse(root.getKeepScreenOn());
    }
}

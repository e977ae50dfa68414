/*
 * The ad view example: it builds the ad SDK's video view class com.elvovia.ad.internal.view.i
 * into a container under Robolectric, with the SDK's stand-ins from stubs/, and calls a(), b()
 * and c(), printing what each changed. Run: mvn -q test -Dtest=AdViewExample
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.elvovia.ad.f0;
import com.elvovia.ad.internal.cache.c;
import com.elvovia.ad.internal.movie.u;
import com.elvovia.ad.internal.view.i;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdViewExample {
    private static String state(FrameLayout root, FrameLayout container, i view, f0 listener) {
        return "children=" + container.getChildCount()
                + " keepScreenOn=" + root.getKeepScreenOn()
                + " overlay=" + (view.f.getVisibility() == View.VISIBLE ? "shown" : "hidden")
                + " screenshot=" + (view.g.getVisibility() == View.VISIBLE ? "shown" : "hidden")
                + " error=" + (listener.a == null ? "none" : listener.a.a);
    }

    @Test
    public void run() {
        Context context = RuntimeEnvironment.getApplication();
        FrameLayout root = new FrameLayout(context);
        FrameLayout container = new FrameLayout(context);
        root.setKeepScreenOn(true);
        u video = new u(context);
        f0 listener = new f0();
        i view = new i(context, listener, root, container, new c(), new com.elvovia.ad.internal.ad.j(), video);
        video.c.layout(0, 0, 320, 180);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("built   " + state(root, container, view, listener));
        view.a();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("a()     " + state(root, container, view, listener));
        view.b();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("b()     " + state(root, container, view, listener));
        view.c();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("c()     " + state(root, container, view, listener));
    }
}

package support;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.function.BooleanSupplier;

import portal.PortalServer;

/** Helpers shared by the tests. */
public final class TestSupport {
    private TestSupport() {
    }

    /** The portal stand-in, started once for the test JVM. */
    public static PortalServer portal() {
        try {
            return PortalServer.start();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper until the condition holds (background HTTP answers arrive there). */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.nanoTime() + 15_000_000_000L;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.nanoTime() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** A WebView shadow that also records postUrl, which Robolectric's does not. */
    @Implements(WebView.class)
    public static class PostRecordingWebView extends ShadowWebView {
        public String postedUrl;
        public byte[] postedData;

        @Implementation
        protected void postUrl(String url, byte[] postData) {
            postedUrl = url;
            postedData = postData;
        }
    }
}

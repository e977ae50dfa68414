/*
 * Robolectric tests for the overlay WebView that JannaviStart places over its content. They cover
 * loading through openUrl and updateWebView, with session and app id cookies and margins, and
 * showing the overlay only once a page has finished. They also cover the read-once flags
 * isPushLink and isErrorDestroy, JavaScript bridge messages queued on another thread and polled on
 * the test thread, and the connection error dialog's retry and back choices. setUp launches the
 * activity and keeps the overlay, its shadow and the WebViewClient the activity installed; tests
 * then call that client directly to stand in for page events.
 */
package jp.co.bririnix.JannaviConnect;

import static jp.co.bririnix.JannaviConnect.JannaviStartTest.click;
import static jp.co.bririnix.JannaviConnect.JannaviStartTest.idle;
import static jp.co.bririnix.JannaviConnect.JannaviStartTest.launch;
import static jp.co.bririnix.JannaviConnect.JannaviStartTest.overlay;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.Method;

import jp.co.bririnix.jannavi.pointpurchase_v3.PointPurchaseManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebViewOverlayTest {
    /**
     * Two URLs on one host, so a later load can be told apart from an earlier one.
     */
    private static final String URL = "https://games.example/news/";
    private static final String URL2 = "https://games.example/event/";
    private JannaviStart a;
    private WebView web;
    private ShadowWebView sweb;
    private WebViewClient client;

    @Before
    public void setUp() {
        a = launch();
        web = overlay(a);
        sweb = shadowOf(web);
        // This is the client the activity registered, so calling its methods runs the activity's
        // own page handling.
        client = sweb.getWebViewClient();
    }

    @After
    public void tearDown() {
        PointPurchaseManager.clearInstance();
    }

    private void assertCookies(String url, String session) {
        // The cookie string is passed as the failure message, so a failed check shows what was
        // actually set; every load must carry the given session and app id 1001.
        String cookies = CookieManager.getInstance().getCookie(url);
        assertTrue(cookies, cookies.contains("connect_session_id=" + session));
        assertTrue(cookies, cookies.contains("connect_app_id=1001"));
    }

    private void assertMargins(int l, int t, int r, int b) {
        ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) web.getLayoutParams();
        // All four margins are compared as one string, such as "1,2,3,4", so a failure shows them
        // side by side.
        assertEquals(l + "," + t + "," + r + "," + b,
                p.leftMargin + "," + p.topMargin + "," + p.rightMargin + "," + p.bottomMargin);
    }

    private void finishPage(String url) {
        // Calls started, then finished, as a real page load would, then idles so work those
        // callbacks queued on the main looper runs before checks.
        client.onPageStarted(web, url, null);
        client.onPageFinished(web, url);
        idle();
    }

    @Test
    public void overlayLoadsShowsAndPassesMessages() throws Exception {
        a.openUrl(URL, "S1", true);
        a.setMargin(1, 2, 3, 4);
        // Visibility is requested here, but as the check below shows, the overlay stays GONE while
        // the page is still loading.
        a.setVisibility(true);
        idle();
        assertEquals(URL, sweb.getLastLoadedUrl());
        assertCookies(URL, "S1");
        assertMargins(1, 2, 3, 4);
        assertTrue(a.isLoading());
        assertEquals(View.GONE, web.getVisibility()); // not before the page finished
        finishPage(URL);
        // Finishing the page applies the earlier visibility request and ends loading.
        assertEquals(View.VISIBLE, web.getVisibility());
        assertFalse(a.isLoading());
        assertTrue(a.isPushLink());
        // isPushLink is true once after the finish and false on the next read, so reading it
        // clears it.
        assertFalse(a.isPushLink());
        a.setVisibility(false);
        idle();
        assertEquals(View.GONE, web.getVisibility());

        // the page's JavaScript calls UnityInterface.pushMessage on the bridge thread
        Object js = sweb.getJavascriptInterface("UnityInterface");
        // Looked up by reflection because only the registered object is at hand; setAccessible
        // lets the call through if its class is not public.
        Method push = js.getClass().getMethod("pushMessage", String.class);
        push.setAccessible(true);
        // The call runs on its own thread, so the message has to cross threads before the test
        // thread can poll it.
        Thread bridge = new Thread(() -> {
            try {
                push.invoke(js, "{\"cmd\":\"close\"}");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        bridge.start();
        String msg = null;
        // Polls up to 500 times with 10 ms sleeps, about 5 seconds, stopping at the first non-null
        // message; pollWebViewMessage returns null while nothing is queued.
        for (int i = 0; i < 500 && msg == null; i++) {
            msg = a.pollWebViewMessage();
            Thread.sleep(10);
        }
        bridge.join(5000);
        assertEquals("{\"cmd\":\"close\"}", msg);
        // Once taken, the message is gone, so each message is delivered once.
        assertNull(a.pollWebViewMessage());
    }

    @Test
    public void updateWebViewLoadRules() {
        a.updateWebView("", true, false, 0, 0, 0, 0, "S0"); // empty URL: ignored
        // Not forced and made visible, at margins 5, 6, 7 and 8 with session S1; the first real
        // URL loads because nothing was loaded before.
        a.updateWebView(URL, false, true, 5, 6, 7, 8, "S1");
        idle();
        assertEquals(URL, sweb.getLastLoadedUrl());
        assertCookies(URL, "S1");
        assertMargins(5, 6, 7, 8);
        assertEquals(View.GONE, web.getVisibility()); // still loading
        a.updateWebView(URL2, false, true, 5, 6, 7, 8, "S1"); // not forced: already loaded
        idle();
        // The last loaded URL is still the first one, so the unforced URL2 call above was skipped.
        assertEquals(URL, sweb.getLastLoadedUrl());
        finishPage(URL);
        // Forced with a new session, the load goes ahead and the cookies take session S2.
        a.updateWebView(URL2, true, true, 5, 6, 7, 8, "S2");
        idle();
        assertEquals(URL2, sweb.getLastLoadedUrl());
        assertCookies(URL2, "S2");
        // The overlay is visible now that a page has finished loading.
        assertEquals(View.VISIBLE, web.getVisibility());
    }

    @Test
    public void errorDialogRetryAndBack() {
        finishPage(URL); // no history to go back to
        // Reads and so clears the push-link flag that finishing the page set, so later checks see
        // only new changes.
        a.isPushLink();
        // A connection error opens the dialog titled "通信エラー"; its positive button reloads the page
        // once.
        client.onReceivedError(web, WebViewClient.ERROR_CONNECT, "down", URL);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("通信エラー", shadowOf(d).getTitle().toString());
        click(d, DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, sweb.getReloadInvocations());

        client.onReceivedError(web, WebViewClient.ERROR_CONNECT, "down", URL);
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        // With no history, the negative button sets isErrorDestroy, which reads true once and then
        // false.
        assertTrue(a.isErrorDestroy());
        assertFalse(a.isErrorDestroy());

        // With history available, the negative button goes back instead of setting the destroy
        // flag.
        sweb.setCanGoBack(true);
        finishPage(URL2);
        a.isPushLink();
        client.onReceivedError(web, WebViewClient.ERROR_CONNECT, "down", URL2);
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, sweb.getGoBackInvocations());
        assertFalse(a.isErrorDestroy());
        client.onPageStarted(web, URL, null); // the page gone back to is not a new link
        assertFalse(a.isPushLink());
    }
}

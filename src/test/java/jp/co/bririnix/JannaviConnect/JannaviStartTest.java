/*
 * Robolectric tests that launch JannaviStart and check the static helpers on JannaviStartBase. The
 * areas covered are launch state, one-shot reading of URL and push intent data, login data kept
 * across relaunch, boot parameter and status, the toast and select-dialog helpers, event tracking
 * and the payment lock. The package-private static helpers launch, idle, logs, overlay and click
 * are also imported by WebViewOverlayTest, so changing their behaviour affects both classes.
 */
package jp.co.bririnix.JannaviConnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.List;
import java.util.stream.Collectors;

import jp.co.bririnix.jannavi.pointpurchase_v3.PointPurchaseManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class JannaviStartTest {
    @After
    public void tearDown() {
        // Drops the PointPurchaseManager singleton after each test, so an instance created by one
        // launch is not seen by the next test.
        PointPurchaseManager.clearInstance();
    }

    /**
     * setup() drives the activity through create, start, postCreate, resume and visible, so every
     * test begins with a fully resumed activity.
     */
    static JannaviStart launch() {
        return Robolectric.buildActivity(JannaviStart.class).setup().get();
    }

    /**
     * Runs every task queued on the main looper, so anything the activity posted there has
     * happened before the next assertion.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Keeps only the message text for one tag, in logging order, so a test can compare an exact
     * list, as openByUrlReachesUnityOnce does.
     */
    static List<String> logs(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(l -> l.msg).collect(Collectors.toList());
    }

    /** The overlay WebView that onCreate adds in its own FrameLayout. */
    static WebView overlay(Activity a) {
        ViewGroup content = a.findViewById(android.R.id.content);
        // Takes the last child of the content view as the overlay's frame and its first child as
        // the WebView; if onCreate adds views in another order, these casts fail.
        ViewGroup frame = (ViewGroup) content.getChildAt(content.getChildCount() - 1);
        return (WebView) frame.getChildAt(0);
    }

    static void click(AlertDialog d, int button) {
        // Clicking only runs the button's listener, so idle() follows it to let any work that
        // listener queued finish before results are read.
        d.getButton(button).performClick();
        idle();
    }

    @Test
    public void appStart() {
        // Starts with no PointPurchaseManager instance, so the canUseNow check below reflects only
        // what this launch set up.
        PointPurchaseManager.clearInstance();
        JannaviStart a = launch();
        // The overlay exists from onCreate on but stays GONE until a page is loaded and shown.
        assertEquals(View.GONE, overlay(a).getVisibility());
        assertNotNull(PhoneInfo.getInstance());
        // PhoneInfo listens for signal readings once resumed
        assertNotNull(shadowOf(a.getSystemService(TelephonyManager.class)).getListener());
        // Adjust logs one onCreate line, and it must name the production environment.
        assertTrue(logs("Adjust").stream().anyMatch(
                m -> m.startsWith("onCreate ") && m.contains("environment=production")));
        // canUseNow is asked only after work queued during the launch has run.
        idle();
        assertTrue(PointPurchaseManager.canUseNow());
    }

    @Test
    public void openByUrlReachesUnityOnce() {
        String url = "connectappid1001://open?page=top";
        ActivityController<JannaviStart> c = Robolectric.buildActivity(JannaviStart.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(url))).setup();
        // getIntentUri returns the data string of the launching ACTION_VIEW intent unchanged.
        assertEquals(url, JannaviStartBase.getIntentUri());
        c.pause().resume(); // the data intent is consumed: not sent again
        // Exactly one log entry, so the URL reached the "Unity" log tag once, even though the
        // activity resumed a second time.
        assertEquals(List.of("UrlSchemeCallback.OnOpenUrl(" + url + ")"), logs("Unity"));
    }

    @Test
    public void pushExtrasAreReadOnce() {
        Intent push = new Intent().putExtra("push_id", "p1").putExtra("toTaku", "t1");
        ActivityController<JannaviStart> c = Robolectric.buildActivity(JannaviStart.class, push).setup();
        assertEquals("p1", JannaviStartBase.getPushLoginID());
        // The first read returns the extra.
        assertEquals("t1", JannaviStartBase.getToTaku());
        // The second read returns null, so getToTaku hands its value out once.
        assertNull(JannaviStartBase.getToTaku());
        c.pause().stop().restart().start(); // extras were removed: nothing to report again
        // Neither value comes back after a restart, so the lifecycle does not pick up the push
        // extras a second time.
        assertNull(JannaviStartBase.getPushLoginID());
        assertNull(JannaviStartBase.getToTaku());
    }

    @Test
    public void loginDataSurvivesRelaunch() {
        ActivityController<JannaviStart> c = Robolectric.buildActivity(JannaviStart.class).setup();
        // With nothing saved yet, loadLoginData gives the empty string, not null.
        assertEquals("", JannaviStartBase.loadLoginData());
        JannaviStartBase.saveLoginData("id=7&pw=x");
        c.pause().stop().destroy();
        // A new activity after a full destroy reads the same data, so the saved login outlives the
        // activity instance.
        launch();
        assertEquals("id=7&pw=x", JannaviStartBase.loadLoginData());
    }

    @Test
    public void bootParamAndStatus() {
        // A value set before launch is discarded by onCreate, as the assertion below shows.
        JannaviStartBase.setBootParam("stale");
        launch();
        assertEquals("", JannaviStartBase.getBootParam()); // reset by onCreate
        assertTrue(JannaviStartBase.getStatus()); // set by onStart
        JannaviStartBase.setBootParam("stage=3");
        assertEquals("stage=3", JannaviStartBase.getBootParam());
        // Storing null reads back as the empty string.
        JannaviStartBase.setBootParam(null);
        assertEquals("", JannaviStartBase.getBootParam());
        JannaviStartBase.setStatus(false);
        assertFalse(JannaviStartBase.getStatus());
    }

    @Test
    public void toastShowsMessage() {
        launch();
        // toast is called statically, and the check comes after idle() because the toast only
        // appears once the queued main-looper work has run.
        JannaviStartBase.toast("保存しました");
        idle();
        assertEquals("保存しました", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void selectViewYesNoAndDel() {
        launch();
        JannaviStartBase._SelectViewInit("確認", "よろしいですか", "はい", "いいえ");
        // _SelectViewInit returns at once; -1 means no button has been chosen yet.
        assertEquals(-1, JannaviStartBase._SelectViewResult());
        // The dialog is only built once queued main-looper work runs, so it can be fetched only
        // after idle().
        idle();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("確認", shadowOf(d).getTitle().toString());
        assertEquals("よろしいですか", shadowOf(d).getMessage().toString());
        click(d, DialogInterface.BUTTON_POSITIVE);
        // The positive button records 0.
        assertEquals(0, JannaviStartBase._SelectViewResult());

        JannaviStartBase._SelectViewInit("確認", "よろしいですか", "はい", "いいえ");
        idle();
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        // The negative button records 1.
        assertEquals(1, JannaviStartBase._SelectViewResult());
        JannaviStartBase._SelectViewDel();
        // After _SelectViewDel the result reads 0, the same value the positive button gives.
        assertEquals(0, JannaviStartBase._SelectViewResult());
    }

    @Test
    public void selectViewLeavesOutMissingParts() {
        launch();
        // Null title, empty message and null negative label check how each missing part is
        // handled.
        JannaviStartBase._SelectViewInit(null, "", "OK", null);
        idle();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        // A null title shows as an empty title rather than failing.
        assertEquals("", shadowOf(d).getTitle().toString());
        // A null label hides that button, while the given positive label keeps its button visible.
        assertEquals(View.GONE, d.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        assertEquals(View.VISIBLE, d.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
    }

    @Test
    public void adjustEventTrackedForApp1001() {
        JannaviStartBase.jannavi_ = null; // before any launch: dropped, no crash
        // With jannavi_ null the event is dropped and the call does not throw.
        JannaviStartBase.sendAdjustTrackEvent("early");
        launch();
        JannaviStartBase.sendAdjustTrackEvent("abc123");
        List<String> adjust = logs("Adjust");
        assertTrue(adjust.contains("trackEvent abc123"));
        // The "early" event never shows up after launch, so events sent without an activity are
        // not kept for later.
        assertFalse(adjust.stream().anyMatch(m -> m.contains("early")));
    }

    @Test
    public void paymentIsNotLocked() {
        launch();
        // 0 is the value meaning payment is not locked.
        assertEquals(0, JannaviStartBase.isPaymentLock());
    }
}

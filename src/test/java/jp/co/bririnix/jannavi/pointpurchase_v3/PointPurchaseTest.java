/*
 * Runs the point and subscription purchase flows from start to finish against the portal server
 * and BillingClient, where setNextPurchasePaid decides whether the next purchase is paid, and
 * reads the Japanese messages of the alerts that appear. Each test builds JannaviStart, registers
 * a fresh account and logs in to get its own session id, so requests() can pick this test's calls
 * out of everything the shared portal has received. The flows run asynchronously. Each step clicks
 * the current alert and then waits for canUseNow, which the tests take as the sign that the flow
 * has ended. tearDown makes sure the portal is running again and clears the manager.
 */
package jp.co.bririnix.jannavi.pointpurchase_v3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static support.TestSupport.waitFor;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import jp.co.bririnix.JannaviConnect.JannaviStart;
import jp.co.bririnix.JannaviConnect.JannaviStartBase;
import jp.co.bririnix.android.connect.BrowserActivity;
import jp.co.bririnix.android.connect.ConnectSessionIdManager;
import jp.co.bririnix.android.connect.net.WebRequestor;
import jp.co.bririnix.jannavi.ApiUrlString;
import jp.co.bririnix.jannavi.R;
import portal.PortalServer;
import support.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class PointPurchaseTest {
    /**
     * Login leaf: posting account_id and account_pw returns JSON that carries a sessionId.
     */
    private static final String AUTH = "https://portal.example/ja/index.php?branchId=Relay&leafId=EncodeAuth";
    /**
     * A session id the portal doesn't know, so it refuses any grant made with it.
     */
    private static final String UNKNOWN_SESSION = "not-logged-in";

    /**
     * The field initializer starts the portal, or gets the running one, before setUp runs.
     */
    private final PortalServer portal = TestSupport.portal();
    private JannaviStart activity;
    private String session;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(JannaviStart.class).setup().get();
        // Purchases can start only once the manager reports it can be used, so setUp waits for
        // that first.
        waitFor(PointPurchaseManager::canUseNow);
        // The random id keeps accounts and sessions apart between tests that share one portal, and
        // requests() depends on this.
        String id = "buyer-" + UUID.randomUUID();
        portal.addAccount(id, "pw");
        session = new JSONObject(post(AUTH, "account_id", id, "account_pw", "pw")).getString("sessionId");
    }

    @After
    public void tearDown() {
        TestSupport.portal();
        PointPurchaseManager.clearInstance();
    }

    @Test
    public void buyEndsUnpaidAndGrantsConsumesAndRecordsWhenPaid() {
        // The first run has no paid purchase set: the flow reaches the store but ends unpaid, so
        // no grant request is sent.
        JannaviStartBase.paymentStart("point_600", session);
        waitFor(PointPurchaseManager::canUseNow);
        assertEquals(1, requests("NewInitBuyHistory").size());    // reached the store
        assertTrue(requests("InAppBillingForGoogleVer3").isEmpty());

        // This time the purchase is paid, so the flow grants the points, shows the completion
        // alert and consumes the purchase.
        BillingClient.setNextPurchasePaid(activity, true);
        JannaviStartBase.paymentStart("point_600", session);
        AlertDialog done = dialog();
        assertEquals("600ポイントの購入が完了しました。", message(done));
        click(done, DialogInterface.BUTTON_POSITIVE);
        waitFor(PointPurchaseManager::canUseNow);
        assertTrue(owned(BillingClient.SkuType.INAPP).isEmpty());
        // History type 2 lists point products, and type 9 lists subscriptions, as the next test
        // checks.
        assertTrue(history("2").contains("point_600"));
    }

    @Test
    public void subscriptionIsAcknowledged() {
        BillingClient.setNextPurchasePaid(activity, true);
        // A subscription is acknowledged rather than consumed, so it stays owned, and no alert has
        // to be clicked.
        JannaviStartBase.startSubScriptionPayment("monthly_pass", session);
        waitFor(PointPurchaseManager::canUseNow);
        List<Purchase> subs = owned(BillingClient.SkuType.SUBS);
        assertEquals(1, subs.size());
        assertTrue(subs.get(0).isAcknowledged());
        assertTrue(history("9").contains("monthly_pass"));
    }

    @Test
    public void restoreFindsNoneThenGrantsAndConsumesAnOwnedPurchase() {
        // With nothing owned, the restore ends with the alert saying there were no pending
        // payments.
        JannaviStartBase.paymentRestart(session);
        AlertDialog none = dialog();
        assertEquals("未処理の決済はありませんでした", message(none));
        click(none, DialogInterface.BUTTON_POSITIVE);
        waitFor(PointPurchaseManager::canUseNow);

        // Paid, but the grant is refused (unknown session): the purchase stays owned.
        BillingClient.setNextPurchasePaid(activity, true);
        JannaviStartBase.paymentStart("point_120", UNKNOWN_SESSION);
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        waitFor(PointPurchaseManager::canUseNow);
        assertEquals(1, owned(BillingClient.SkuType.INAPP).size());

        // The restore now finds the owned point_120 and grants it with the logged-in session,
        // through a single restoreForGoogleVer3 request.
        JannaviStartBase.paymentRestart(session);
        AlertDialog done = dialog();
        assertEquals("120ポイントの購入が完了しました。", message(done));
        click(done, DialogInterface.BUTTON_POSITIVE);
        waitFor(PointPurchaseManager::canUseNow);
        assertEquals(1, requests("restoreForGoogleVer3").size());
        assertTrue(owned(BillingClient.SkuType.INAPP).isEmpty());
        assertTrue(history("2").contains("point_120"));
    }

    @Test
    public void pageCallsRunTheFlowsWithTheCookieSession() {
        String page = "https://games.example/shop";
        // The extras give the browser its start page and its login state. The login time is
        // today's date in yyyyMMdd form.
        Intent intent = new Intent(activity, BrowserActivity.class)
                .putExtra("connectAtoBtUrl", page)
                .putExtra("jannavi_session_id", session)
                .putExtra("jannavi_login_time", new SimpleDateFormat("yyyyMMdd").format(new Date()))
                .putExtra("jannavi_login_info", "1,id,pw");
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, intent).setup().get();
        WebView web = browser.findViewById(R.id.webview);
        // Robolectric's WebView ignores the app's postUrl: the test loads the page, and each load
        // (also the reload at a flow's end) finishes through the app's WebViewClient.
        CookieManager.getInstance().setCookie(page, "connect_session_id=" + session);
        // Makes the shadow WebView run the client's finish callbacks on each load, which is where
        // the app reads the cookie.
        shadowOf(web).performSuccessfulPageLoadClientCallbacks();
        web.loadUrl(page);
        // Waits both for the manager and for the session id taken from the cookie, which the
        // page's finish sets.
        waitFor(() -> PointPurchaseManager.canUseNow()
                && session.equals(ConnectSessionIdManager.getInstance().getSessionId()));

        browser.startRestore();
        click(dialog(), DialogInterface.BUTTON_POSITIVE);     // none
        waitFor(PointPurchaseManager::canUseNow);
        browser.startSubScriptionRestore();
        click(dialog(), DialogInterface.BUTTON_POSITIVE);     // none
        waitFor(PointPurchaseManager::canUseNow);

        BillingClient.setNextPurchasePaid(browser, true);
        browser.startPayment("point_1200");
        AlertDialog done = dialog();
        assertEquals("1200ポイントの購入が完了しました。", message(done));
        click(done, DialogInterface.BUTTON_POSITIVE);
        waitFor(PointPurchaseManager::canUseNow);

        // The flow's end reloads the page, whose finish reads the cookie again.
        CookieManager.getInstance().setCookie(page, "connect_session_id=reloaded");
        BillingClient.setNextPurchasePaid(browser, true);
        browser.startSubScriptionPayment("monthly_pass");
        // No alert is clicked for the subscription. Waiting for the reloaded session id waits for
        // the flow's end, because only the closing reload reads the changed cookie.
        waitFor(() -> "reloaded".equals(ConnectSessionIdManager.getInstance().getSessionId()));
        assertTrue(owned(BillingClient.SkuType.SUBS).get(0).isAcknowledged());

        List<String> types = new ArrayList<>();
        // Each of the four flows above left one GetBuyHistryList request for this session. The
        // assertion requires them in run order, with point flows sending 2 and subscription flows
        // sending 9.
        for (Map<String, String> r : requests("GetBuyHistryList")) {
            types.add(r.get("productTypeId"));
        }
        assertEquals(List.of("2", "9", "2", "9"), types);
    }

    @Test
    public void errorsOfferRetryOrRestore() {
        // Network failure: Retry/End; Retry after the portal is back continues the purchase.
        PortalServer.stop();
        // With the portal down, the paid purchase fails at the network step, and the alert offers
        // Retry, or End on the negative button.
        BillingClient.setNextPurchasePaid(activity, true);
        JannaviStartBase.paymentStart("point_1200", UNKNOWN_SESSION);
        AlertDialog failed = dialog();
        assertEquals(activity.getString(R.string.PointPurchase_dialog_netError_CommonMessage), message(failed));
        assertEquals("終了", failed.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // The portal is started again before Retry, so the retried request reaches it.
        TestSupport.portal();
        click(failed, DialogInterface.BUTTON_POSITIVE);

        // The server refuses the grant (unknown session): "restore later".
        AlertDialog refused = dialog();
        assertTrue(message(refused).startsWith("通信失敗しました"));
        click(refused, DialogInterface.BUTTON_POSITIVE);
        waitFor(PointPurchaseManager::canUseNow);

        // Buying the still-owned product takes the restore path; a second start meanwhile is ignored.
        JannaviStartBase.paymentStart("point_1200", session);
        // Sent while the restore alert is pending; only point_1200 goes on to a NewInitBuyHistory
        // request.
        JannaviStartBase.paymentStart("point_120", session);
        AlertDialog owned = dialog();
        assertTrue(message(owned).startsWith("未処理の決済がありました"));
        click(owned, DialogInterface.BUTTON_POSITIVE);
        AlertDialog done = dialog();
        assertEquals("1200ポイントの購入が完了しました。", message(done));
        click(done, DialogInterface.BUTTON_POSITIVE);
        waitFor(PointPurchaseManager::canUseNow);
        // The restore path consumed the purchase after granting it.
        assertTrue(owned(BillingClient.SkuType.INAPP).isEmpty());
        // The earlier failed attempts ran under the unknown session, so the only request with this
        // session comes from the point_1200 start.
        assertEquals("point_1200", requests("NewInitBuyHistory").get(0).get("productCode"));
        assertEquals(1, requests("NewInitBuyHistory").size());
    }

    /** This test's requests to a portal leaf. */
    private List<Map<String, String>> requests(String leaf) {
        List<Map<String, String>> mine = new ArrayList<>();
        for (Map<String, String> r : portal.received(leaf)) {
            // Matches on connectSessionId. Requests that lack it give null, which never equals the
            // session, so they are left out.
            if (session.equals(r.get("connectSessionId"))) {
                mine.add(r);
            }
        }
        return mine;
    }

    private String history(String productTypeId) {
        // Returns the raw answer text, which the tests search for product codes.
        return post(ApiUrlString.getPrefixApiUrl() + "GetBuyHistryList", "connectSessionId", session,
                "productTypeId", productTypeId, "offset", "0", "num", "5");
    }

    /**
     * params alternate name and value. An odd count throws ArrayIndexOutOfBoundsException when it
     * reads the last name's missing value. The result is the http_response entry of the answer
     * data.
     */
    private static String post(String url, String... params) {
        WebRequestor request = new WebRequestor(url, "POST", null);
        for (int i = 0; i < params.length; i += 2) {
            request.addPostParam(params[i], params[i + 1]);
        }
        return request.send().getData().getString("http_response");
    }

    /**
     * The purchase query answers through a callback, so the method runs the looper until it has
     * fired. A one-element array lets the lambda set the flag.
     */
    private List<Purchase> owned(String skuType) {
        List<Purchase> owned = new ArrayList<>();
        boolean[] answered = {false};
        // The purchases listener does nothing; only the query's callback is used.
        BillingClient.newBuilder(activity).setListener((r, l) -> { }).build()
                .queryPurchasesAsync(skuType, (r, l) -> {
                    owned.addAll(l);
                    answered[0] = true;
                });
        waitFor(() -> answered[0]);
        return owned;
    }

    /** Waits for the showing alert (the progress dialog is an AlertDialog too). */
    private static AlertDialog dialog() {
        AlertDialog[] found = {null};
        waitFor(() -> {
            // If several alerts are showing, the last one in the shown list is returned.
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing()) {
                    found[0] = (AlertDialog) d;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static String message(AlertDialog dialog) {
        // The message is read through the shadow, since AlertDialog has no public getter for it.
        return shadowOf(dialog).getMessage().toString();
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Waits until the dialog closes, so the next dialog() call can't find this one again while
        // it is still showing.
        waitFor(() -> !dialog.isShowing());
    }
}

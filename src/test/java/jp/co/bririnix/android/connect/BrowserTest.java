/*
 * End-to-end Robolectric tests of the in-app browser. open() replays the real launch chain:
 * JannaviStart.onBrowser starts UnityAndroidConnect, and that activity starts BrowserActivity for
 * a result, with each started intent taken from the shadow of the activity before it. The
 * PortalServer from TestSupport records the requests the browser sends, such as EncodeAuth,
 * RecordUseAppliLog and RecordLoginLog; sent() filters them, and waitFor and settle allow for
 * requests that arrive off the main thread. Tests cover URL posting with connect_app_id, session
 * cookies, re-login, link routing, the auto-login file, the encrypted app info cookie, menu and
 * back, layout per orientation and the thirty-minute return. newProcess resets a static flag
 * before each test, so per-process behaviour happens again in every test.
 */
package jp.co.bririnix.android.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static support.TestSupport.waitFor;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import jp.co.bririnix.JannaviConnect.JannaviStart;
import jp.co.bririnix.JannaviConnect.UnityAndroidConnect;
import jp.co.bririnix.jannavi.pointpurchase_v3.PointPurchaseManager;
import portal.PortalServer;
import support.TestSupport;
import support.TestSupport.PostRecordingWebView;

// robolectric.properties adds the shadow PostRecordingWebView, and instruments BrowserActivityBase
// so that its System.currentTimeMillis follows Robolectric's clock.
@RunWith(RobolectricTestRunner.class)
public class BrowserTest {
    /**
     * LOGIN_TOP and GAME_TOP already hold a query, so the app id is added with "&"; EVENT has none
     * and gets "?connect_app_id=1001".
     */
    static final String LOGIN_TOP = "https://portal.example/index.php?branchId=Login&leafId=LoginTop";
    static final String GAME_TOP = "https://games.example/index.php?branchId=Game&leafId=Top";
    static final String EVENT = "https://games.example/event";
    static final String PAGE = "https://portal.example/index.php?branchId=My";

    /**
     * Tests add accounts and sessions with random suffixes from fresh(), so sent() matches only
     * this test's requests, whatever else the server has recorded.
     */
    private final PortalServer portal = TestSupport.portal();
    private CookieManager cookies;
    private JannaviStart jannavi;
    private UnityAndroidConnect uac;
    private Intent browserIntent;

    @Before
    public void setUp() throws Exception {
        // Must run before JannaviStart is built, so the browser starts with its static flag
        // cleared.
        newProcess();
        cookies = CookieManager.getInstance();
        // JannaviStart is launched first because open() calls onBrowser on it.
        jannavi = Robolectric.buildActivity(JannaviStart.class).setup().get();
    }

    @After
    public void tearDown() {
        PointPurchaseManager.clearInstance();
    }

    // Per-process flags of the browser, cleared as in a fresh process.
    private static void newProcess() throws Exception {
        for (String flag : new String[] {"isResisterUseAppliLog"}) {
            // The field is static, so set(null, ...) resets it without an instance; a renamed
            // field makes getDeclaredField throw and fails setUp.
            Field f = BrowserActivityBase.class.getDeclaredField(flag);
            f.setAccessible(true);
            f.set(null, false);
        }
    }

    private static String today() {
        // Today's date in yyyyMMdd form with a fixed "1200" time appended, a twelve-digit login
        // time that counts as recent; tests that need an old login pass a fixed past value
        // instead.
        return new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date()) + "1200";
    }

    private static String fresh(String prefix) {
        // The prefix plus the first 8 characters of a random UUID, such as "u16-" followed by 8
        // hex digits.
        return prefix + UUID.randomUUID().toString().substring(0, 8);
    }

    // Unity's onBrowser, then the UnityAndroidConnect it starts and the browser that one starts.
    private ActivityController<BrowserActivity> open(String url, String session, String loginTime,
            String loginInfo, int rotation, String inviteKey) {
        // Passed through to onBrowser unchanged; footerShowsOnlyListedButtonsAndOnlyOnWebPages
        // shows that 1 and 3 are the footer buttons left visible.
        int[] order = {1, 3};
        if (url != null) {
            // With a URL the browser opens it; the overload without a URL makes the browser open
            // LOGIN_TOP, as the second half of the first test shows.
            jannavi.onBrowser(url.getBytes(), session.getBytes(), loginTime.getBytes(), loginInfo.getBytes(),
                    "c1".getBytes(), rotation, order, "2", "ja");
        } else {
            jannavi.onBrowser(session.getBytes(), loginTime.getBytes(), loginInfo.getBytes(), null, rotation,
                    order, "2", "ja");
        }
        // The intent JannaviStart started builds UnityAndroidConnect, and setting that activity up
        // starts the browser for a result.
        uac = Robolectric.buildActivity(UnityAndroidConnect.class, shadowOf(jannavi).getNextStartedActivity())
                .setup().get();
        browserIntent = shadowOf(uac).getNextStartedActivityForResult().intent;
        // Cleared so later checks on uac's started activities do not see the browser intent again.
        shadowOf(uac).clearNextStartedActivities();
        if (inviteKey != null) { // AppActivity passes none; another launcher would
            browserIntent.putExtra(BrowserActivityBase.Params.CONNECT_A_TO_B_INVITE_KEY, inviteKey);
        }
        // The same browserIntent is kept in a field, so tests can change its extras or deliver the
        // browser's result back to uac.
        return Robolectric.buildActivity(BrowserActivity.class, browserIntent).setup();
    }

    private BrowserActivity open(String url, String session) {
        // Defaults are a recent login time, rotation 1 (portrait, per the first test) and no
        // invite key.
        return open(url, session, today(), "1,nobody,x", 1, null).get();
    }

    private static PostRecordingWebView web(BrowserActivity b) {
        // Shadow.extract returns the PostRecordingWebView shadow, whose postedUrl records what the
        // browser posted.
        return Shadow.extract(b.webView);
    }

    private static WebViewClient client(BrowserActivity b) {
        return web(b).getWebViewClient();
    }

    // The page sets its cookies and finishes loading.
    private void finishPage(BrowserActivity b, String url, String... pageCookies) {
        for (String c : pageCookies) {
            // path=/ makes each cookie apply to every path on the host, so later pages on the same
            // host also see it.
            cookies.setCookie(url, c + "; path=/");
        }
        // Only onPageFinished is called; tests that need onPageStarted call it themselves.
        client(b).onPageFinished(b.webView, url);
    }

    private List<Map<String, String>> sent(String leaf, String key, String value) {
        List<Map<String, String>> found = new ArrayList<>();
        // Returns requests to the given leaf whose parameter equals value, in arrival order; the
        // list is empty when none match.
        for (Map<String, String> p : portal.received(leaf)) {
            if (value.equals(p.get(key))) {
                found.add(p);
            }
        }
        return found;
    }

    // Gives a request that should not happen time to arrive.
    private static void settle() throws InterruptedException {
        // A fixed 500 ms wait, then an idle of the main looper; a request that arrives later than
        // that would go unseen.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent nextStarted(BrowserActivity b) {
        // Removes and returns the next intent the browser started, or null when there is none.
        return shadowOf(b).getNextStartedActivity();
    }

    @Test
    public void onBrowserLoadsUrlOrLoginTopWithSessionCookiesAndAppId() {
        BrowserActivity b = open(EVENT, "s15", today(), "1,a,b", 3, null).get();
        // EVENT has no query, so the app id is appended with "?".
        assertEquals(EVENT + "?connect_app_id=1001", web(b).postedUrl);
        // Rotation 3 maps to landscape.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, b.getRequestedOrientation());
        // The session cookie is set on the portal host as well as on the page's host.
        assertTrue(cookies.getCookie("https://portal.example/index.php").contains("connect_session_id=s15"));
        assertTrue(cookies.getCookie(EVENT).contains("connect_session_id=s15"));
        assertTrue(cookies.getCookie(EVENT).contains("language=ja"));

        b = open(null, "s15b", today(), "1,a,b", 1, null).get();
        // With no URL the browser posts LOGIN_TOP, and rotation 1 gives portrait.
        assertEquals(LOGIN_TOP + "&connect_app_id=1001", web(b).postedUrl);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, b.getRequestedOrientation());
        assertTrue(cookies.getCookie(LOGIN_TOP).contains("connect_session_id=s15b"));
    }

    @Test
    public void oldLoginTimeReauthenticatesAndPutsNewSessionInCookies() {
        String id = fresh("u16-");
        portal.addAccount(id, "p&s+w");
        open(EVENT, "old16", "200001011200", "1," + id + ",p%26s%2Bw", 1, null); // fields URL-encoded
        // Re-login runs in the background, so the test waits until the old session leaves the
        // cookie.
        waitFor(() -> !cookies.getCookie(EVENT).contains("connect_session_id=old16"));
        // Exactly one EncodeAuth request for this account.
        assertEquals(1, sent("EncodeAuth", "account_id", id).size());
        String session = cookies.getCookie(EVENT).replaceAll(".*connect_session_id=([^;]*).*", "$1");
        // The new session is 32 lowercase hex digits taken from the cookie, and it is also set on
        // the portal host.
        assertTrue(session.matches("[0-9a-f]{32}"));
        assertTrue(cookies.getCookie(LOGIN_TOP).contains("connect_session_id=" + session));
    }

    @Test
    public void linksGoToTheirApps() {
        BrowserActivity b = open(EVENT, "s17");
        WebViewClient c = client(b);
        // These URLs are handed to other apps as ACTION_VIEW with their data unchanged, and
        // shouldOverrideUrlLoading returns true for each.
        String[] views = {"market://details?id=jp.example", "http://www.youtube.com/watch?v=abc",
                "geo:35.6,139.7", "ast-servicestart://bio"};
        for (String url : views) {
            assertTrue(c.shouldOverrideUrlLoading(b.webView, url));
            Intent i = nextStarted(b);
            assertEquals(url, Intent.ACTION_VIEW, i.getAction());
            assertEquals(url, i.getDataString());
        }
        assertTrue(c.shouldOverrideUrlLoading(b.webView, "jannavi://open?x=1"));
        assertEquals("jannavi://open?x=1", nextStarted(b).getDataString());

        // A mailto link becomes ACTION_SEND: the address goes into the EXTRA_EMAIL array, and the
        // subject and body are URL-decoded, so "Hello%20you" becomes "Hello you".
        c.shouldOverrideUrlLoading(b.webView, "mailto:info@portal.example?subject=Hello%20you&body=Hi");
        Intent mail = nextStarted(b);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("info@portal.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Hello you", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Hi", mail.getStringExtra(Intent.EXTRA_TEXT));

        // BrowserLauncher=ON is stripped and the rest opens outside the app:
        // "...a?x=1&BrowserLauncher=ON" becomes "...a?x=1".
        c.shouldOverrideUrlLoading(b.webView, "https://shop.example/a?x=1&BrowserLauncher=ON");
        assertEquals("https://shop.example/a?x=1", nextStarted(b).getDataString());

        // tel links open the dialer with ACTION_DIAL, not ACTION_VIEW.
        c.shouldOverrideUrlLoading(b.webView, "tel:0123456789");
        Intent tel = nextStarted(b);
        assertEquals(Intent.ACTION_DIAL, tel.getAction());
        assertEquals("tel:0123456789", tel.getDataString());

        c.shouldOverrideUrlLoading(b.webView, "https://games.example/list?p=2");
        // A link on the Connect host is posted with the app id added after the existing query with
        // "&".
        assertEquals("https://games.example/list?p=2&connect_app_id=1001", web(b).postedUrl);
        assertTrue(c.shouldOverrideUrlLoading(b.webView, "https://news.example/top"));
        // A link to another host is loaded plainly rather than posted, and no other app is started
        // for it.
        assertEquals("https://news.example/top", web(b).getLastLoadedUrl());
        assertNull(nextStarted(b));
    }

    @Test
    public void pageFinishedTakesSessionSavesLoginAndSendsFirstUserLogOnce() throws Exception {
        // inv18 is put in the browser intent as the invite key, which the page then receives as a
        // cookie.
        BrowserActivity b = open(EVENT, "s18", today(), "1,a,b", 1, "inv18").get();
        String session = fresh("s18-");
        finishPage(b, PAGE, "connect_session_id=" + session, "trans_data_id=u18", "trans_data_pw=p18");
        // The session id is taken from the page's cookie into ConnectSessionIdManager.
        assertEquals(session, ConnectSessionIdManager.getInstance().getSessionId());
        assertTrue(cookies.getCookie(PAGE).contains("connect_invite_key=inv18"));
        File saved = new File(Environment.getExternalStorageDirectory(), "AutoLoginData");
        // The auto-login file in external storage holds "1,u18,p18", built from the trans_data_id
        // and trans_data_pw cookies.
        assertEquals("1,u18,p18", new String(Files.readAllBytes(saved.toPath())));
        // The first-user log is sent in the background, so the test waits for exactly one request
        // carrying the new session.
        waitFor(() -> sent("RecordUseAppliLog", "connect_session_id", session).size() == 1);
        assertEquals("1001", sent("RecordUseAppliLog", "connect_session_id", session).get(0).get("connect_app_id"));

        // Next launch: useAppli.bin now says the user is known.
        newProcess();
        b = open(EVENT, "s18b");
        String second = fresh("s18-");
        finishPage(b, PAGE, "connect_session_id=" + second);
        // settle gives a second RecordUseAppliLog time to arrive before the test asserts that none
        // was sent.
        settle();
        assertEquals(0, sent("RecordUseAppliLog", "connect_session_id", second).size());
    }

    @Test
    public void firstPageStartSetsEncryptedAppInfoCookie() throws Exception {
        BrowserActivity b = open(EVENT, "s19");
        // A 16-byte key, so AES-128; the browser receives it Base64-encoded.
        byte[] key = "0123456789abcdef".getBytes();
        BrowserActivity.setBase64encodedKeyForAppInfo(Base64.getEncoder().encodeToString(key));
        // onPageStarted is what sets the connectAppInfo cookie.
        client(b).onPageStarted(b.webView, PAGE, null);

        String all = cookies.getCookie(PAGE);
        String value = all.replaceAll(".*connectAppInfo=([^;]*).*", "$1");
        // Reverses the cookie's encoding: URL-decode, then Base64-decode, then decrypt with
        // AES/ECB/PKCS5Padding, giving a JSON object.
        Cipher aes = Cipher.getInstance("AES/ECB/PKCS5Padding");
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
        JSONObject info = new JSONObject(new String(aes.doFinal(
                Base64.getDecoder().decode(URLDecoder.decode(value, "UTF-8")))));
        assertEquals("1001", info.getString("connectAppId"));
        // The timestamp has the form yyyy/MM/dd HH:mm:ss.
        assertTrue(info.getString("timestamp").matches("\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertTrue(all.contains("petition_version=2"));
        assertTrue(all.contains("app_version=3"));
    }

    @Test
    public void pageStartsGameWithParamsThroughResult() {
        BrowserActivity b = open(EVENT, "s20");
        String session = fresh("s20-");
        finishPage(b, PAGE, "connect_session_id=" + session);
        // While the browser is in front, JannaviStart reports status false.
        assertFalse(JannaviStart.getStatus());

        b.startMyActivityWithParams("1001", "stage=3");
        b.startMyActivityWithParams("1001", "stage=3");
        // The second call sends no second RecordLoginLog; the browser is already finishing after
        // the first.
        assertEquals(1, sent("RecordLoginLog", "connect_session_id", session).size());
        assertTrue(b.isFinishing());

        ShadowActivity sb = shadowOf(b);
        assertEquals(Activity.RESULT_OK, sb.getResultCode());
        // Passing the browser's result to UnityAndroidConnect is what sets JannaviStart's boot
        // parameter and status below.
        shadowOf(uac).receiveResult(browserIntent, sb.getResultCode(), sb.getResultIntent());
        assertEquals("stage=3", JannaviStart.getBootParam());
        assertTrue(JannaviStart.getStatus());
    }

    @Test
    public void menuAndBackKey() {
        BrowserActivity b = open(EVENT, "s21");
        RoboMenu menu = new RoboMenu(b);
        b.onCreateOptionsMenu(menu);
        // The menu has three items, and the second is titled with menu_game_top.
        assertEquals(3, menu.size());
        assertEquals(b.getString(R.string.menu_game_top), menu.getItem(1).getTitle().toString());

        // Three history entries, so going back works twice: once from the menu and once from the
        // back key.
        for (String url : new String[] {PAGE, EVENT, PAGE}) {
            web(b).pushEntryToHistory(url);
        }
        // clickMenuItem takes an item id: id 2 goes back, id 3 posts GAME_TOP, and id 5 opens the
        // license dialog.
        shadowOf(b).clickMenuItem(2);
        assertEquals(1, web(b).getGoBackInvocations());
        assertTrue(b.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(2, web(b).getGoBackInvocations());

        shadowOf(b).clickMenuItem(3);
        assertEquals(GAME_TOP + "&connect_app_id=1001", web(b).postedUrl);
        shadowOf(b).clickMenuItem(5);
        assertEquals(b.getString(R.string.dialog_apache_license2_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void layoutForBothOrientationsAndReturnToGameAfterThirtyMinutes() {
        ActivityController<BrowserActivity> c = open(EVENT, "s22", today(), "1,a,b", 3, null);
        BrowserActivity b = c.get();
        // In portrait the scale is display width / 480; at 480 px width the rate is 1, so the
        // margin is 80 px.
        float rate = b.getWindowManager().getDefaultDisplay().getWidth() / 480f;
        assertEquals(View.INVISIBLE, b.findViewById(R.id.GapLeft).getVisibility());
        // Sizes are 80 × rate, truncated to int; at rate 1.5 that is 120.
        assertEquals((int) (80 * rate), margins(b.webView).bottomMargin);
        assertEquals((int) (80 * rate), b.findViewById(R.id.layout_iconlink_base).getLayoutParams().height);

        RuntimeEnvironment.setQualifiers("+land");
        c.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
        int width = b.getWindowManager().getDefaultDisplay().getWidth();
        // In landscape the scale uses the display height instead of the width.
        rate = b.getWindowManager().getDefaultDisplay().getHeight() / 480f;
        assertEquals(View.VISIBLE, b.findViewById(R.id.GapLeft).getVisibility());
        assertEquals(View.VISIBLE, b.findViewById(R.id.GapRight).getVisibility());
        // The side gaps take a sixth of the width each; at 800 px that is 800 / 6 = 133.
        assertEquals(width / 6, margins(b.webView).leftMargin);
        assertEquals(width / 6, margins(b.webView).rightMargin);
        assertEquals((int) (80 * rate), b.findViewById(R.id.layout_iconlink_base).getLayoutParams().width);
        assertEquals((int) (75 * rate), b.findViewById(R.id.footerButton1).getLayoutParams().width);

        c.pause().stop();
        // 31 minutes pass while the browser is stopped; the class's instrumentation makes the
        // browser's clock follow this.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(31));
        c.restart();
        // Returning after more than thirty minutes finishes the browser with RESULT_OK.
        assertTrue(b.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(b).getResultCode());
    }

    private static FrameLayout.LayoutParams margins(View v) {
        // The cast holds only while the WebView sits in a FrameLayout.
        return (FrameLayout.LayoutParams) v.getLayoutParams();
    }

    // The rules and branches the browser rests on.

    @Test
    public void mailtoAndBrowserLauncherVariants() {
        BrowserActivity b = open(EVENT, "sL");
        WebViewClient c = client(b);
        c.shouldOverrideUrlLoading(b.webView, "mailto:a@portal.example?subject=Only%20this");
        Intent mail = nextStarted(b);
        assertEquals("a@portal.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Only this", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // Without a body, EXTRA_TEXT is the empty string, not null.
        assertEquals("", mail.getStringExtra(Intent.EXTRA_TEXT));
        c.shouldOverrideUrlLoading(b.webView, "mailto:b@portal.example");
        // A mailto link with no query still gives its address.
        assertEquals("b@portal.example", nextStarted(b).getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // The parameter in the middle of the query: the rest is kept.
        c.shouldOverrideUrlLoading(b.webView, "https://shop.example/a?x=1&BrowserLauncher=ON&y=2");
        assertEquals("https://shop.example/a?x=1&y=2", nextStarted(b).getDataString());
    }

    // Pages on other domains get no bridge to the app; Connect pages, reached by a link or by
    // going back, get it again.
    @Test
    public void bridgeOnlyOnConnectPages() {
        BrowserActivity b = open(EVENT, "sJ");
        WebViewClient c = client(b);
        c.shouldOverrideUrlLoading(b.webView, "https://news.example/top");
        // A page on another domain has the "android" interface removed.
        assertNull(web(b).getJavascriptInterface("android"));
        c.shouldOverrideUrlLoading(b.webView, "https://games.example/list");
        // A Connect page gets the activity itself back as the interface.
        assertEquals(b, web(b).getJavascriptInterface("android"));

        c.shouldOverrideUrlLoading(b.webView, "https://news.example/top");
        web(b).pushEntryToHistory(PAGE);
        web(b).pushEntryToHistory("https://news.example/top");
        // Going back to PAGE with the back key restores the bridge for that page.
        b.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(b, web(b).getJavascriptInterface("android"));
    }

    @Test
    public void browserWithoutLoginTimeLoadsItsUrl() {
        open(EVENT, "sN");
        // The extra is removed from the same intent the first browser used, and a second browser
        // is built from it.
        browserIntent.removeExtra(BrowserActivityBase.Params.JANNAVI_LOGIN_TIME);
        BrowserActivity b = Robolectric.buildActivity(BrowserActivity.class, browserIntent).setup().get();
        // Without a login time, the browser still posts its URL with the app id.
        assertEquals(EVENT + "?connect_app_id=1001", web(b).postedUrl);
    }

    @Test
    public void userLogWaitsForASessionAndAutoLoginForBothCookies() {
        // The session is empty, so there is nothing to record yet.
        BrowserActivity b = open(null, "", today(), "1,a,b", 1, null).get();
        File autoLogin = new File(Environment.getExternalStorageDirectory(), "AutoLoginData");
        finishPage(b, "https://news.example/");                // no cookies at all
        // An id cookie without a password saves nothing.
        finishPage(b, LOGIN_TOP, "trans_data_id=uA");           // empty session, id without password
        assertFalse(ConnectSessionIdManager.getInstance().hasSessionId());
        // useAppli.bin in the files directory is only written once a session exists.
        assertFalse(new File(b.getFilesDir(), "useAppli.bin").exists());
        assertFalse(autoLogin.exists());

        String session = fresh("sA-");
        // The trans_data_id set for LOGIN_TOP stays in CookieManager, and with path=/ on the same
        // host PAGE sees it; adding the password here completes the pair.
        finishPage(b, PAGE, "connect_session_id=" + session, "trans_data_pw=pA");
        assertEquals(session, ConnectSessionIdManager.getInstance().getSessionId());
        assertTrue(autoLogin.exists());
        waitFor(() -> sent("RecordUseAppliLog", "connect_session_id", session).size() == 1);
    }

    @Test
    public void reloginOnlyForAnOldLoginAndAnAcceptedAccount() throws Exception {
        String recent = fresh("uR-");
        String refused = fresh("uX-");
        portal.addAccount(recent, "pw");
        portal.addAccount(refused, "pw");
        // A recent login time sends no re-login request.
        open(EVENT, "keepR", today(), "1," + recent + ",pw", 1, null);
        // An old login time with a refused password still sends EncodeAuth, but the cookie keeps
        // the session passed in.
        open(PAGE, "keepX", "200001011200", "1," + refused + ",wrong", 1, null);
        waitFor(() -> sent("EncodeAuth", "account_id", refused).size() == 1);
        // settle gives a late request for the recent account time to arrive before checking that
        // none was sent.
        settle();
        assertEquals(0, sent("EncodeAuth", "account_id", recent).size());
        assertTrue(cookies.getCookie(PAGE).contains("connect_session_id=keepX"));
    }

    @Test
    public void everyRotationMapsToItsOrientation() {
        // Each pair is a rotation and the orientation expected for it; rotations 0 and 7 both give
        // SCREEN_ORIENTATION_USER.
        int[][] rotationToOrientation = {{0, ActivityInfo.SCREEN_ORIENTATION_USER},
                {2, ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT},
                {4, ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE}, {7, ActivityInfo.SCREEN_ORIENTATION_USER}};
        for (int[] m : rotationToOrientation) {
            BrowserActivity b = open(EVENT, "sO", today(), "1,a,b", m[0], null).get();
            assertEquals("rotation " + m[0], m[1], b.getRequestedOrientation());
        }
    }

    @Test
    public void footerShowsOnlyListedButtonsAndOnlyOnWebPages() {
        BrowserActivity b = open(EVENT, "sF");
        // open passes {1, 3}, so buttons 1 and 3 show and button 2 is GONE.
        assertEquals(View.VISIBLE, b.findViewById(R.id.footerButton1).getVisibility());
        assertEquals(View.GONE, b.findViewById(R.id.footerButton2).getVisibility());
        assertEquals(View.VISIBLE, b.findViewById(R.id.footerButton3).getVisibility());
        client(b).shouldOverrideUrlLoading(b.webView, "file:///android_asset/help.html");
        finishPage(b, "file:///android_asset/help.html");
        // A file: page hides the whole footer base.
        assertEquals(View.GONE, b.findViewById(R.id.layout_iconlink_base).getVisibility());
    }

    // The return in onRestart finishes without onResume; the next browser must still use its extras.
    @Test
    public void browserOpenedAfterAThirtyMinuteReturnLoadsItsUrl() {
        ActivityController<BrowserActivity> c = open(EVENT, "sT", today(), "1,a,b", 1, null);
        c.pause().stop();
        ShadowSystemClock.advanceBy(Duration.ofMinutes(31));
        c.restart();
        // The browser finishes straight from onRestart.
        assertTrue(c.get().isFinishing());

        BrowserActivity b = open(PAGE, "sT2");
        // The new browser posts its own URL and session, not those of the one that finished.
        assertEquals(PAGE + "&connect_app_id=1001", web(b).postedUrl);
        assertTrue(cookies.getCookie(PAGE).contains("connect_session_id=sT2"));
    }

    @Test
    public void shortAbsenceKeepsTheBrowserAndBackingOutGivesEmptyParams() {
        ActivityController<BrowserActivity> c = open(EVENT, "sB", today(), "1,a,b", 1, null);
        BrowserActivity b = c.get();
        c.pause().stop();
        // 29 minutes is under the thirty-minute limit, so the browser stays.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(29));
        c.restart().resume();
        assertFalse(b.isFinishing());

        JannaviStart.setBootParam("earlier");
        // Backing out returns a result that resets the earlier boot parameter to "" and sets
        // status true.
        b.onBackPressed();
        ShadowActivity sb = shadowOf(b);
        shadowOf(uac).receiveResult(browserIntent, sb.getResultCode(), sb.getResultIntent());
        assertEquals("", JannaviStart.getBootParam());
        assertTrue(JannaviStart.getStatus());
    }
}

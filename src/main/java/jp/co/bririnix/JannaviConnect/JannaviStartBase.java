/*
 * Bridges a Unity game activity to native Android features. Unity calls the static entry points,
 * which all go through the instance stored in jannavi_ during onCreate, for toasts, yes/no
 * dialogs, network status, saved login data, media registration, mail and message sharing, Adjust
 * events and launching the connect browser activity. The activity also hosts a WebView overlay
 * that starts hidden; Unity drives it with openUrl, updateWebView, setMargin and setVisibility,
 * and polls its state through read-once flags and a message queue fed by page JavaScript.
 * Lifecycle callbacks keep the shared static state current: onStart takes push extras from the
 * intent, and onResume forwards an opening data URI to Unity and then clears it. UI changes
 * requested from other threads are posted to the main thread through m_handler or runOnUiThread.
 */
package jp.co.bririnix.JannaviConnect;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.FileUtils;
import android.os.Handler;
import android.provider.MediaStore.Images.Media;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.multidex.MultiDex;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.AdjustThirdPartySharing;
import com.adjust.sdk.LogLevel;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.concurrent.SynchronousQueue;

import jp.co.bririnix.android.connect.BrowserActivityBase;
import jp.co.bririnix.android.connect.BrowserFooter;
import jp.co.bririnix.android.connect.DebugLog;
import jp.co.bririnix.android.connect.URLBase;
import jp.co.bririnix.jannavi.R;
import jp.co.bririnix.jannavi.pointpurchase_v3.PointPurchaseManager;

public class JannaviStartBase extends UnityPlayerActivity { 
    /**
     * Set first in onCreate; every static entry point dereferences it, so calling any of them
     * before onCreate throws NullPointerException.
     */
    static public JannaviStartBase jannavi_;

    /**
     * PushID and ToTaku are refilled from the current intent's extras on each onStart; intentUri
     * is refilled on each onResume.
     */
    private static String PushID;
    private static String ToTaku;
    private static String intentUri;
    public static String PushNotificationID;

    public static String getPushNotificationID(){
        return PushNotificationID;
    }

    public static String getPushLoginID(){
        return PushID;
    }

    public static String getToTaku(){
        // Read-once: the stored value is returned and cleared, so a second call before the next
        // onStart returns null.
        String tmp = ToTaku;
        ToTaku = null;
        return tmp;
    }

    /**
     * Created while the activity is constructed, so it posts to the main thread; toast and
     * _SelectViewInit rely on this when Unity calls them from its own thread.
     */
    private final Handler m_handler = new Handler();

    // 課金
    public static void startSubScriptionPayment(String productCD, String sessionID){
        jannavi_.startSubScriptionPaymentSub(productCD, sessionID);
    }

    void startSubScriptionPaymentSub(String productCD, String sessionID){
        // 課金処理
        DebugLog.d("", "");
    }

    // 課金 外部復帰
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    // 課金禁止チェック
    public static int isPaymentLock() {
        return jannavi_.isPaymentLockSub();
    }

    // 課金禁止チェック Sub
    public int isPaymentLockSub() {
        return 0; // 0: 課金アイテムをゲーム内から購入可能、1: 課金アイテムをゲーム内から購入不可
    }

    // 課金再開
    public static void paymentRestart(String sessionID) {
        DebugLog.i("JannaviStartBase", "paymentRestart sessionID:"+ sessionID);
        JannaviStart.paymentRestart(sessionID);
    }

    // 課金開始
    public static void paymentStart(String productCD, String sessionID) {
        DebugLog.i("JannaviStartBase", "paymentStart sessionID:"+ sessionID);
        JannaviStart.paymentStart(productCD, sessionID);
    }

    // ローカルプッシュ通知設定
    public static void setLocalNotification(String value, String message, String repeat,  String id)
    {
        // ローカルプッシュ通知は使用しない
    }

    // ローカルプッシュ通知削除
    public static void delLocalNotification(String id)
    {
        // ローカルプッシュ通知は使用しない
    }

    public static String getAndroidID() {
        return "";
    }

    private SharedPreferences m_settings;
    private static String bootParam;
    /**
     * Set to true by each onStart; in this class only setStatus sets it back.
     */
    private static boolean isStatus = false;

    private static final String PREFS_NAME = "JANNAVI_LOGIN_DATA";

    private static JannaviStartBase getInstance() {
        return jannavi_;
    }

    public static String getBootParam(){
        return bootParam;
    }

    public static void setBootParam(String param){
        DebugLog.d("setBootParam", "param = " + param);
        // A null argument is stored as "", so after any call getBootParam returns non-null;
        // onCreate also resets it to "".
        bootParam = (param != null) ? param : "";
    }

    public static boolean getStatus(){
        return isStatus;
    }

    public static void setStatus(boolean status){
        isStatus = status;
    }

    public static void toast(String message)
    {
        // The text is copied into a Runnable field and the Toast is built on the main thread when
        // the handler runs it.
        class popupToastTmp implements Runnable {
            String m_text = "";

            @Override
            public void run() {
                Toast.makeText(jannavi_, m_text, Toast.LENGTH_SHORT).show();
            }
        };
        popupToastTmp clsTmp = new popupToastTmp();
        clsTmp.m_text = message;
        jannavi_.m_handler.post(clsTmp);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the held intent makes the next onStart and onResume read the extras and data
        // of this new intent instead of the launching one.
        setIntent(intent);
        DebugLog.d("jannavi", "onNewIntent");
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Must follow super.attachBaseContext, because installing secondary dex files needs the
        // base context attached.
        MultiDex.install(this);
    }

    @SuppressWarnings("deprecation")
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i("jannavi", "onCreate");

        // Assigned before anything else so static calls made during the rest of setup, or from
        // callbacks, find the instance.
        jannavi_ = this;

        bootParam = "";

        AppConfig.init(this);
        mWebView = new WebView(this);
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN) {
	        // On API 16 and above the WebView is drawn with a software layer.
	        mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    	}

        FrameLayout frameLayout = new FrameLayout(this);
        addContentView(frameLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        frameLayout.addView(mWebView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.NO_GRAVITY));

        WebSettings webSettings = mWebView.getSettings();
        webSettings.setSupportZoom(false);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        mWebView.setWebViewClient(new JannaviWebViewClient());
        mWebView.setScrollbarFadingEnabled(false);
        mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        mJSInterface = new JSInterface();
        mWebView.addJavascriptInterface(mJSInterface, "UnityInterface");
        // Kept hidden until Unity asks for it and a page has finished loading; see checkVisibility
        // and updateWebView.
        mWebView.setVisibility(View.GONE);

        // The sync manager has to exist before openUrl and updateWebView call
        // CookieSyncManager.getInstance().sync().
        CookieSyncManager.createInstance(this);
        CookieSyncManager csm = CookieSyncManager.getInstance();
        csm.startSync();

        // Only API 30 and above asks at runtime for READ_PHONE_STATE, using request code 123;
        // older levels mark the request as already handled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 123);
            }
            else {
                PhoneInfo.requestedreadphonestate = true;
            }
        }
        else {
            PhoneInfo.requestedreadphonestate = true;
        }

        PhoneInfo.init(this);

        // Adjust is set up only when the connect_app_id resource is "1001"; onPause, onResume and
        // sendAdjustTrackEvent check the same condition.
        if (getString(R.string.connect_app_id).equals("1001")) {
            LogLevel adjustloglevel;
            String adjustenvironment;
            // When URLBase.urlBase is 2 the SDK uses the sandbox environment with verbose logging;
            // any other value uses production with logs suppressed.
            if(URLBase.urlBase == 2) {
                adjustenvironment = AdjustConfig.ENVIRONMENT_SANDBOX;
                adjustloglevel = LogLevel.VERBOSE;
            }
            else {
                adjustenvironment = AdjustConfig.ENVIRONMENT_PRODUCTION;
                adjustloglevel = LogLevel.SUPRESS;
            }
            AdjustConfig adjustconfig = new AdjustConfig(this, "YOUR_ADJUST_APP_TOKEN", adjustenvironment);
            adjustconfig.setLogLevel(adjustloglevel);
            Adjust.onCreate(adjustconfig);

            AdjustThirdPartySharing adjustthirdpartysharing = new AdjustThirdPartySharing(null);
            adjustthirdpartysharing.addGranularOption("google_dma", "eea", "0");
            Adjust.trackThirdPartySharing(adjustthirdpartysharing);
        }
        else {
            // For every other app id the SDK is switched off, so nothing is tracked.
            Adjust.setEnabled(false);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            setNotificationChannel();
        }

        // The login data is read and written only through loadLoginData and saveLoginData.
        m_settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // Runs last, after the preferences are open, and hands the purchase manager this activity.
        PointPurchaseManager.createInstance().setup(jannavi_);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code and grant results are not read: once READ_PHONE_STATE appears among the
        // answered permissions, the flag is set and the network type is refreshed if PhoneInfo
        // already exists.
        for(int i = 0; i < permissions.length; i++) {
            if (Manifest.permission.READ_PHONE_STATE.equals(permissions[i]))
            {
                PhoneInfo.requestedreadphonestate = true;
                if (PhoneInfo.getInstance() != null) {
                    PhoneInfo.getInstance().refreshNetWorkType();
                }
                break;
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        Intent intent = getIntent();
        PushID = intent.getStringExtra("push_id");
        ToTaku = intent.getStringExtra("toTaku");
        // Removing the extras means a later onStart on the same intent (for example after onStop)
        // reads null, so a push is handled only once.
        intent.removeExtra("push_id");
        intent.removeExtra("toTaku");

        Log.d("JannaviStartBase", "" + PushID);

        isStatus = true;

        DebugLog.d("jannavi", "onStart");
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with PhoneInfo start in onResume, so phone state is watched only while the
        // activity is in the foreground.
        PhoneInfo.getInstance().stop();

        if(dialog != null){
            dialog.dismiss();
            dialog = null;
        }

        if (getString(R.string.connect_app_id).equals("1001")) {
            Adjust.onPause();
        }

        DebugLog.d("jannavi", "onPause");
    }

    @Override
    public void onStop() {
        super.onStop();

        DebugLog.d("jannavi", "onStop");
    }

    @Override
    public void onRestart() {
        super.onRestart();

        DebugLog.d("jannavi", "onRestart");
    }

    @Override
    public void onResume() {
        super.onResume();

        PhoneInfo.getInstance().start();

        if (getString(R.string.connect_app_id).equals("1001")) {
            Adjust.onResume();
        }

        //intentからurlを取得
        try {
            // If reading the data throws, intentUri keeps its previous value.
            intentUri = getIntent().getDataString();
        }
        catch (Exception e){
        }

        // インテントが存在する場合はUnityに送信
        if (intentUri != null) {
            sendIntentUri();
            //インテントのリセット
            setIntent(new Intent());
        }

        DebugLog.d("jannavi", "onResumeNative");
    }

    @Override
    public void onDestroy() {
    	super.onDestroy();

        // PhoneInfo is released first; then the WebView is stopped, its clients detached and
        // destroyed, and the field is set to null.
        PhoneInfo.release();

        if (mWebView != null) {
            mWebView.stopLoading();
            mWebView.setWebChromeClient(null);
            mWebView.setWebViewClient(null);
            unregisterForContextMenu(mWebView);
            mWebView.destroy();
            mWebView = null;
        }

        DebugLog.d("jannavi", "onDestory");
     }

    /**
     * Keeps the overlay's state flags in step with page loads; Unity reads these flags through
     * isLoading, isPushLink and isErrorDestroy.
     */
    class JannaviWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // A load not started by BackWebView counts as a new link, which isPushLink reports
            // once; the flags then reset for the new page.
            if(!mIsBack) {
                mIsPushLink = true;
            }
            mIsBack = false;
            mIsLoadEnd = false;
            mIsDestroy = false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            mIsLoadEnd = true;
            checkVisibility();

            // Clearing runs before the about:blank check, so a blank page is not cleared itself;
            // the flag it sets makes the next finished page clear the history, which drops the
            // blank page from the back stack.
            if (mIsHistoryClear) {
                view.clearHistory();
                mIsHistoryClear = false;
            }

            if (url.contains("about:blank")) {
                mIsHistoryClear = true;
            }
            // Cached here because BackWebView returns this value without waiting for its own
            // goBack to run.
            canBack = view.canGoBack();
        }
        @Override
        public void onReceivedError(final WebView view, int errorCode, String description, String failingUrl) {
            // Shows a dialog that cannot be cancelled: Retry reloads the same view, and Back goes
            // back one page, or sets mIsDestroy when the last finished page had no history.
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(view.getContext());
            alertDialog.setTitle("通信エラー");
            alertDialog.setMessage("通信環境の良いところで再度お試しください。");
            alertDialog.setPositiveButton("リトライ", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    view.reload();
                }
            });
            alertDialog.setNegativeButton("戻る", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if(!BackWebView()) {
                        mIsDestroy = true;
                    }
                }
            });
            // Any progress dialog is dismissed first so it does not stay on screen over the error
            // dialog.
            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            }
            alertDialog.setCancelable(false).create().show();
        }
    }

    private class JSInterface {
        /**
         * A SynchronousQueue holds no elements: pushMessage blocks the JavaScript bridge thread in
         * put until pollWebViewMessage takes the value, and poll returns null while no such put is
         * waiting.
         */
        final SynchronousQueue<String> mMessageQueue = new SynchronousQueue<String>();

        @JavascriptInterface
        //JS ----> Java
        public void pushMessage(String message) {
            Log.d("WebView", message);

            try {
                mMessageQueue.put(message);
            } catch (InterruptedException e) {
                Log.d("WebView", "Queueing error - " + e.getMessage());
            }
        }
    }

    /**
     * Launches the connect browser activity at the given URL. The byte arrays are decoded with the
     * platform default charset, and any exception, such as a null url or session array, is logged
     * and swallowed, so no activity starts.
     */
    public void onBrowser(byte[] url, byte[] sessionID, byte[] loginTime, byte[] loginInfo, byte[] connectID, int setRotation, int[] displayOrder, String setPetitionVersion, String setLanguage){
        try {
            BrowserActivityBase.setPetitionVersion(setPetitionVersion);

            Log.i("jannavi", "onBrowser(byte[] data)");
            BrowserFooter.SetLanguage(setLanguage);
            BrowserFooter.SetDisplayOrder(displayOrder);
            String str_url = new String(url);
            String str_sessionID = new String(sessionID);
            String str_loginTime = new String(loginTime);
            String str_loginInfo = new String(loginInfo);
            // Unlike the overload without a URL, a null connectID is passed on as a null extra
            // rather than "".
            String str_connectID = null;
            if(connectID != null) {
            	str_connectID = new String(connectID);
            }
            Intent intent = new Intent(this, UnityAndroidConnect.class);
            intent.putExtra("URL", str_url);
            intent.putExtra("jannavi_sessionID", str_sessionID);
            intent.putExtra("jannavi_loginTime", str_loginTime);
            intent.putExtra("jannavi_loginInfo", str_loginInfo);
            intent.putExtra("jannavi_connectID", str_connectID);
            intent.putExtra("rotation", setRotation);
            startActivity(intent);
            // Zero resources turn off the transition animation for this launch.
            overridePendingTransition(0,0);
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Same launch without a URL extra; a null connectID becomes "", and the default transition
     * animation is kept.
     */
    public void onBrowser(byte[] sessionID, byte[] loginTime, byte[] loginInfo, byte[] connectID, int setRotation, int[] displayOrder, String setPetitionVersion, String setLanguage){
        try {
            BrowserActivityBase.setPetitionVersion(setPetitionVersion);

            Log.i("jannavi", "onBrowser()");
            BrowserFooter.SetLanguage(setLanguage);
            BrowserFooter.SetDisplayOrder(displayOrder);
            String str_sessionID = new String(sessionID);
            String str_loginTime = new String(loginTime);
            String str_loginInfo = new String(loginInfo);
            String str_connectID = "";
            if (connectID != null) {
                str_connectID = new String(connectID);
            }
            Intent intent = new Intent(this, UnityAndroidConnect.class);
            intent.putExtra("jannavi_sessionID", str_sessionID);
            intent.putExtra("jannavi_loginTime", str_loginTime);
            intent.putExtra("jannavi_loginInfo", str_loginInfo);
            intent.putExtra("jannavi_connectID", str_connectID);
            intent.putExtra("rotation", setRotation);
            startActivity(intent);
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Starts an asynchronous yes/no dialog. The texts are stored on the instance and the result is
     * reset to -1 before posting; Unity then polls _SelectViewResult, which stays -1 until a
     * button is pressed, then reads 0 for the positive button or 1 for the negative one.
     */
    public static void _SelectViewInit(String dlgTitle, String dlgMessage, String dlgYes, String dlgNo) {
        class popupAlertTmp implements Runnable {
            /**
             * These initializers run when clsTmp is constructed, after the assignments below, so
             * they capture the texts from this call.
             */
            final String m_dlgTitle = getInstance().dlgTitle;
            final String m_dlgMessage = getInstance().dlgMessage;
            final String m_dlgYes = getInstance().dlgYes;
            final String m_dlgNo = getInstance().dlgNo;

            @Override
            public void run() {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(getInstance());
                // A null or empty title or message is left out; a button is left out only when its
                // label is null, so "" still gives a button with no text.
                if (m_dlgTitle != null && !m_dlgTitle.equals("")) {
                    alertDialog.setTitle(m_dlgTitle);
                }
                if (m_dlgMessage != null && !m_dlgMessage.equals("")) {
                    alertDialog.setMessage(m_dlgMessage);
                }
                if (m_dlgYes != null) {
                    alertDialog.setPositiveButton(m_dlgYes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            getInstance().dlgResult = 0;
                        }
                    });
                }
                if (m_dlgNo != null) {
                    alertDialog.setNegativeButton(m_dlgNo, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            getInstance().dlgResult = 1;
                        }
                    });
                }
                alertDialog.create().show();
            }
        };
        getInstance().dlgResult = -1;
        getInstance().dlgTitle = dlgTitle;
        getInstance().dlgMessage = dlgMessage;
        getInstance().dlgYes = dlgYes;
        getInstance().dlgNo = dlgNo;
        popupAlertTmp clsTmp = new popupAlertTmp();
        jannavi_.m_handler.post(clsTmp);
    }

    /**
     * -1 while pending; a dialog dismissed without a button press also leaves -1.
     */
    public static int _SelectViewResult() {
        return getInstance().dlgResult;
    }

    /**
     * Sets the result to 0, the same value the positive button gives.
     */
    public static void _SelectViewDel() {
        getInstance().dlgResult = 0;
    }

	/**
	 * These status calls read PhoneInfo's singleton, which exists once onCreate has run
	 * PhoneInfo.init and until onDestroy releases it.
	 */
	public static int _getSignalBar() {
		return PhoneInfo.getInstance().getSignalBar();
	}
	
	public static boolean _isWifi() {
		return PhoneInfo.getInstance().isWifi();
	}
	
	public static boolean _isMobile() {
		return PhoneInfo.getInstance().isMobile();
	}

	public static boolean _isMobileLTE() {
		return PhoneInfo.getInstance().isMobileLTE();
	}
	
	public static int _getWifiSignalBar() {
		return PhoneInfo.getInstance().getWifiSignalBar();
	}
	
	public static int _getSimType() {
		return PhoneInfo.getInstance().getSimType();
	}
	
    /**
     * Registers filename+extension in the app's external files directory with MediaStore as a
     * JPEG. Below API 29 the entry points to the file by path; from API 29 a new Pictures entry is
     * created and filled with the file's bytes.
     */
    public static void MediaMounted(String filename, String extension)
    {
        File file = new File(
        		new File(Environment.getExternalStorageDirectory().toString() 
	                + "/Android/data/" 
	                + jannavi_.getPackageName() 
	                + "/files"), 
	        	filename + extension);
	      
        ContentResolver m_contentResolver = jannavi_.getContentResolver();
        // 7 is only the initial capacity; on API 29 and above an eighth value, RELATIVE_PATH, is
        // added.
        ContentValues m_ContentValues = new ContentValues(7);
        m_ContentValues.put(Media.TITLE, filename);
        m_ContentValues.put(Media.DISPLAY_NAME, filename + extension);
        m_ContentValues.put(Media.DATE_TAKEN, System.currentTimeMillis());
        m_ContentValues.put(Media.MIME_TYPE, "image/jpeg");
        m_ContentValues.put(Media.ORIENTATION, 0);
        // File.length() gives 0 when the file does not exist.
        m_ContentValues.put(Media.SIZE, file.length());
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            m_ContentValues.put(Media.DATA, file.getPath());
            m_contentResolver.insert(Media.EXTERNAL_CONTENT_URI, m_ContentValues);
            return;
        }
        // From API 29 MediaStore refuses a file path (DATA): the entry is made in Pictures and
        // the file's bytes are copied into it.
        m_ContentValues.put(Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
        Uri uri = m_contentResolver.insert(Media.EXTERNAL_CONTENT_URI, m_ContentValues);
        // If the insert returns null or the file is missing, nothing is copied; an IOException
        // during the copy is only printed.
        if (uri != null && file.exists()) {
            try (InputStream in = new FileInputStream(file);
                 OutputStream out = m_contentResolver.openOutputStream(uri)) {
                FileUtils.copy(in, out);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    
    public static void startMail(String sub, String text)
    {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        // The message/rfc822 type limits the chooser to mail apps; with no handler, startActivity
        // throws ActivityNotFoundException to the caller.
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_SUBJECT, sub);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        jannavi_.startActivity(intent);
    }
    
    /* 共通変数 */
    private final boolean mIsIndicator = false;
    /**
     * Dismissed and cleared in onPause and before the error dialog is shown.
     */
    private ProgressDialog dialog;
    private WebView mWebView;
    private JSInterface mJSInterface;
    private boolean mIsDestroy;
    /**
     * Margins last applied to the WebView; updateWebView compares against them so an unchanged
     * layout is not posted again.
     */
    private int mLeftMargin;
    private int mTopMargin;
    private int mRightMargin;
    private int mBottomMargin;
    private boolean mVisibility;
    /**
     * Set by BackWebView's goBack so the next onPageStarted does not count that page as a pushed
     * link.
     */
    private boolean mIsBack;
    private boolean canBack;
    private boolean mIsLoadEnd;
    /**
     * When true, the next onPageFinished clears the back history; set by openUrl with clearHistory
     * and after an about:blank page.
     */
    private boolean mIsHistoryClear;
    private boolean mIsPushLink;
    /**
     * Set once openUrl or updateWebView has posted a load; after that, updateWebView loads a URL
     * only when forceUrl is true.
     */
    private boolean mInitialLoad;
    /**
     * Dialog result polled by Unity: -1 pending, 0 positive, 1 negative.
     */
    private int dlgResult = -1;
    private String dlgTitle = "";
    private String dlgMessage = "";
    private String dlgYes = "";
    private String dlgNo = "";

    public static String loadLoginData() {
    	// Returns "" when no login data has been saved yet.
    	return jannavi_.m_settings.getString("logindata", "");
    }
    
    public static void saveLoginData(String logindata) {
        SharedPreferences.Editor edit = jannavi_.m_settings.edit();
        edit.putString("logindata", logindata);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a following loadLoginData already sees the new value.
        edit.apply();
    }  
    
	private static String getDomein(String url) {
		String ret = "";
		int urlLength = url.length();
		if (urlLength > 0) {
			// Without "//", indexOf returns -1, so i is 1 and the first character is dropped:
			// "abc/d" gives "bc".
			int i = url.indexOf("//") + 2;
			if (i < url.length()) {
				ret = url.substring(i);
			}
			i = ret.indexOf("/");
			if (i >= 0 && i < url.length()) {
				ret = ret.substring(0, i);
			}
		}
		return ret;
	}

    public static String getOSVer() {
        // The API level as a decimal string, such as "30" on API 30.
        return String.valueOf(Build.VERSION.SDK_INT);
    }

	public static int isLine() {
		int ret = 0;
		PackageManager pm = jannavi_.getPackageManager();
		try {
			// Returns 1 if the named package is installed and 0 when the lookup throws
			// NameNotFoundException.
			pm.getPackageInfo("jp.naver.line.android", PackageManager.GET_ACTIVITIES);
	        ret = 1;
		} catch (PackageManager.NameNotFoundException e) {
		}
        return ret;
	}
	
	public static void ToLine(String message) {
		try {
			Intent lineIntent;
			// The message is URL-encoded in UTF-8 (a space becomes "+") and appended to the scheme
			// URI; any failure, including no app to handle it, is swallowed.
			lineIntent = Intent.parseUri("line://msg/text/" + URLEncoder.encode(message,"UTF-8"), Intent.URI_INTENT_SCHEME);
			jannavi_.startActivity(lineIntent);
		} catch (Exception ex) {
		}
	}

    public static int isMockLocationAllowed() {
        int mock = 0;
        try
        {
            // Returns the setting's integer value, or 0 when the setting is not found.
            mock = Settings.Secure.getInt(jannavi_.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION);
        }
        catch (Settings.SettingNotFoundException e)
        {
            e.printStackTrace();
        }
        return mock;
    }

    public static String getIntentUri() {
        // Set on each onResume from the intent data; after a URI has been sent, the next resume
        // sets it to null.
        return intentUri;
    }

    public static void sendAdjustTrackEvent(String eventToken) {
        JannaviStartBase thisobj = JannaviStartBase.getInstance();
        if (thisobj == null) {
            DebugLog.d("jannavi", "sendAdjustTrackEvent failed.");
            return;
        }

        // Events are tracked under the same app id condition used when Adjust was configured in
        // onCreate.
        if (thisobj.getString(R.string.connect_app_id).equals("1001")) {
            AdjustEvent event = new AdjustEvent(eventToken);
            Adjust.trackEvent(event);
            DebugLog.d("jannavi", "sendAdjustTrackEvent eventToken=" + eventToken);
        }
        else {
            DebugLog.d("jannavi", "sendAdjustTrackEvent skipped.");
        }
    }

    private static void sendIntentUri() {
        // Delivers the URI to the OnOpenUrl method of the Unity object named UrlSchemeCallback.
        UnityPlayer.UnitySendMessage("UrlSchemeCallback", "OnOpenUrl", intentUri);
    }

    private boolean BackWebView() {
        // The goBack runs later on the UI thread, but canBack is returned now, so the result
        // describes the last finished page, not the page after going back.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mWebView.canGoBack()) {
                    mWebView.goBack();
                    mIsBack = true;
                }
            }
        });
        return canBack;
    }

    public void setMargin(int letf, int top, int right, int bottom) {
        mLeftMargin = letf;
        mTopMargin = top;
        mRightMargin = right;
        mBottomMargin = bottom;

        // The Runnable reads the margin fields when it runs, so if several calls are queued, each
        // applies the latest margins.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.NO_GRAVITY);
                layoutParams.setMargins(mLeftMargin, mTopMargin, mRightMargin, mBottomMargin);
                mWebView.setLayoutParams(layoutParams);
            }
        });
    }

    private void checkVisibility() {
        // The WebView changes only when the wanted state (mVisibility) differs from what is shown;
        // it becomes visible only once a page has finished loading, and onPageFinished calls this
        // again to show it then.
        boolean nowVisibility = (mWebView.getVisibility() == View.VISIBLE);
        if(mVisibility != nowVisibility) {
        	runOnUiThread(new Runnable() {
        		@Override
        		public void run() {
        			if (mVisibility && mIsLoadEnd) {
        				mWebView.setVisibility(View.VISIBLE);
        				mWebView.requestFocus();
        			} else {
        				mWebView.setVisibility(View.GONE);
        			}
        		}
        	});
        }
    }
    
    public void setVisibility(boolean visibility) {
        // Calls that repeat the current wanted state do nothing.
        if(mVisibility != visibility) {
        	mVisibility = visibility;
        	checkVisibility();
        }
    }

    public boolean isPushLink() {
        // Read-once: returns whether a non-back page load started since the last call, then clears
        // the flag.
        final boolean tmpIsPushLink = mIsPushLink;
        mIsPushLink = false;
        return tmpIsPushLink;
    }

    public boolean isLoading() {
        return !mIsLoadEnd;
    }

    public boolean isErrorDestroy() {
        // Read-once: true after the error dialog's Back found no history, then reset.
        final boolean tmpIsDestroy = mIsDestroy;
        mIsDestroy = false;
        return tmpIsDestroy;
    }

    public String pollWebViewMessage() {
        // Returns null unless a JavaScript pushMessage call is waiting to hand over a message;
        // each call takes at most one message.
        return mJSInterface.mMessageQueue.poll();
    }

    /**
     * Loads a non-empty URL on the UI thread; null or empty URLs are ignored. For URLs containing
     * "http" it first sets two cookies, the session id and the app id, for the URL's host with
     * path "/". clearHistory makes the next finished page clear the back history.
     */
    public void openUrl(final String lastRequestedUrl, final String userID, final boolean clearHistory) {
        if (lastRequestedUrl != null && lastRequestedUrl.length() > 0) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (clearHistory) {
                        mIsHistoryClear = true;
                    }
                    if (lastRequestedUrl.contains("http")) {
                        CookieManager cm = CookieManager.getInstance();
                        String domein = getDomein(lastRequestedUrl);
                        String path = "/";
                        String domein_path = "domain=" + domein + "; path=" + path;
                        // Each cookie string has the form "name=value; domain=host; path=/".
                        String cval = "connect_session_id=" + userID + "; " + domein_path;
                        cm.setCookie(lastRequestedUrl, cval);
                        cval = "connect_app_id=" + getString(R.string.connect_app_id) + "; " + domein_path;
                        cm.setCookie(lastRequestedUrl, cval);
                        CookieSyncManager.getInstance().sync();
                        cm.getCookie(lastRequestedUrl);
                    }
                    mWebView.loadUrl(lastRequestedUrl);
                }
            });
            // Set at once, not when the posted load runs, so an updateWebView in between already
            // sees a load as started.
            mInitialLoad = true;
        }
    }

    /**
     * Applies Unity's per-frame request for URL, margins and visibility, posting UI work only for
     * what differs from the current state. For example, once a load has been started, a call with
     * forceUrl false ignores the URL but still applies changed margins and visibility.
     */
    public void updateWebView(final String lastRequestedUrl,
                              final boolean forceUrl,
                              final boolean visibility,
                              final int leftMargin,
                              final int topMargin,
                              final int rightMargin,
                              final int bottomMargin,
                              final String userID) {
        // Unlike openUrl, this load never sets the history-clear flag.
        if (lastRequestedUrl != null && lastRequestedUrl.length() > 0 && (forceUrl || !mInitialLoad)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (lastRequestedUrl.contains("http")) {
                        CookieManager cm = CookieManager.getInstance();
                        String domein = getDomein(lastRequestedUrl);
                        String path = "/";
                        String domein_path = "domain=" + domein + "; path=" + path;
                        String cval = "connect_session_id=" + userID + "; " + domein_path;
                        cm.setCookie(lastRequestedUrl, cval);
                        cval = "connect_app_id=" + getString(R.string.connect_app_id) + "; " + domein_path;
                        cm.setCookie(lastRequestedUrl, cval);
                        CookieSyncManager.getInstance().sync();
                        cm.getCookie(lastRequestedUrl);
                    }
                    mWebView.loadUrl(lastRequestedUrl);
                }
            });
            mInitialLoad = true;
        }

        if(leftMargin != mLeftMargin ||
           topMargin != mTopMargin ||
           rightMargin != mRightMargin ||
           bottomMargin != mBottomMargin) {

            mLeftMargin = leftMargin;
            mTopMargin = topMargin;
            mRightMargin = rightMargin;
            mBottomMargin = bottomMargin;

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.NO_GRAVITY);
                    layoutParams.setMargins(mLeftMargin, mTopMargin, mRightMargin, mBottomMargin);
                    mWebView.setLayoutParams(layoutParams);
                }
            });
        }

        boolean nowVisibility = (mWebView.getVisibility() == View.VISIBLE);
        // Compares the requested visibility with the view's current state and does not update
        // mVisibility; as in checkVisibility, the view is shown only once a page has finished
        // loading.
        if(visibility != nowVisibility) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(visibility && mIsLoadEnd) {
                        mWebView.setVisibility(View.VISIBLE);
                        mWebView.requestFocus();
                    } else {
                        mWebView.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    private void setNotificationChannel()
    {
    }
}

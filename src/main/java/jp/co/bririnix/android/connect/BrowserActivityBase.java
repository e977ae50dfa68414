/*
 * Hosts the portal in a full-screen WebView and links its pages to the app. onCreate builds the
 * view, clients and layout. onResume uses lifecycle flags, intent extras and forceLoad to decide
 * whether to load currentUrl: when started from another app it POSTs that app's session id, and
 * otherwise it plants connect_session_id cookies and POSTs with the connect app id.
 * MyWebViewClient routes each navigation, hands special schemes to other activities, drives the
 * loading overlay and logo, and reads session, invite and auto-login cookies from each finished
 * page. Static flags are shared by every instance and carry state across restarts, and page script
 * reaches the app through the "android" bridge.
 */
package jp.co.bririnix.android.connect;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.adjust.sdk.Adjust;

import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.Key;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import jp.co.bririnix.android.connect.iconlink.IconLinkButton;
import jp.co.bririnix.android.connect.log.UseAppLogManager;
import jp.co.bririnix.android.connect.net.HttpHandler;
import jp.co.bririnix.android.connect.net.WebRequestor;
import jp.co.bririnix.android.connect.util.Base64;
import jp.co.bririnix.android.connect.util.CryptAes;
import jp.co.bririnix.android.connect.util.SDCardManager;
import jp.co.bririnix.android.connect.util.SharedDataManager;
import jp.co.bririnix.android.connect.util.Strage;

import org.json.JSONObject;

public class BrowserActivityBase extends Activity {

	//---------------------------------------------
	//              共通定義
	//---------------------------------------------
	public  WebView webView;                       // WebView
    /**
     * Static reference to the most recently created instance. getCurrentInstance hands it to
     * Strage and UseAppLogManager in onPageFinished.
     */
    static BrowserActivityBase currentInstance;
    
    /**
     * Filled from the intent on the first resume after onCreate. onPageFinished writes it as a
     * cookie once and then resets it to empty, so later pages do not write it again.
     */
    private String inviteIkeyValue="";			//招待コードの値を保存しておく
    /**
     * The code uses this to guard the app-info cookie. onPageStarted sets it true after its first
     * attempt, whether that attempt succeeds or fails, so the encrypted cookie is written at most
     * once per instance.
     */
    private boolean isFirstBrowser = false;		//User-Agent情報を設定したどうか
    
    /**
     * Consumed by the next onResume. That resume reloads the current page and skips reading the
     * launch extras, and the flag is cleared at once.
     */
    boolean isReturnPointPurchase = false;
    
    /**
     * Turned on only by setBase64encodedKeyForAppInfo. Without it, onPageStarted never builds the
     * app-info cookie. It is static, so once on it stays on for later instances in the same
     * process.
     */
    private static boolean isUseAppInfo = false;
    
	//Connectのパラメータ
    private static final String PREFIX_CONNECT_APP_ID = "connectappid";
    /**
     * Cookie name under which onPageStarted stores the app info after encrypting it, Base64
     * encoding it and URL-encoding it.
     */
    private static final String CONNECT_APP_INFO = "connectAppInfo";
    
	//遷移種別
	static final int CONNECT_REQUEST_B_TO_P_START = 0;
	static final int CONNECT_REQUEST_B_TO_A_START = 1;
	
    //---------------------------------------------
    //             onCreate
    //---------------------------------------------
    @Override public void onCreate(Bundle savedInstanceState) {
		DebugLog.d(this.getClass().getName(), "onCreate:" + this.getLocalClassName());

        super.onCreate(savedInstanceState);
        
		// These flags are static and shared by all instances. The next onResume treats isOnCreate
		// as "first resume after creation", and only that resume reads the launch extras;
		// onResume's finally block clears both flags.
		isOnCreate = true;
		isOnRestart = false;	// set by an earlier browser whose onRestart finished it
		
		// Must come before setContentView, because requesting a window feature after content has
		// been set throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE); // Without a title bar
		setContentView(R.layout.browser_layout);       // Load layout
		
		currentInstance = this;
		
		webView = this.findViewById(R.id.webview);
		webView.setVerticalScrollbarOverlay(true);
		// Kept in a field so that setJavascriptInterface can reuse the client's domain test.
		webViewClient = new MyWebViewClient();
		webView.setWebViewClient(webViewClient);
		// Registers the bridge before any page loads. setJavascriptInterface later adds or removes
		// it on each navigation.
		webView.addJavascriptInterface(this, "android");	//javascriptを有効にする
        webView.setBackgroundColor(0x182B08);
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        
    	// Defaults to empty, so the user agent is unchanged unless the SIM operator equals the
    	// single fixed code below. In that case "/nobioauth" is appended to the user agent.
    	String userAgentSimCodeSuffix = "";
		TelephonyManager telephonyManager = (TelephonyManager) BrowserActivityBase.this.getSystemService(Context.TELEPHONY_SERVICE);
		if(telephonyManager != null)
		{
			String sim = telephonyManager.getSimOperator();
			if(sim.equals("44010"))
			{
				userAgentSimCodeSuffix = "/nobioauth";	//生体認証API（SIMチェック）非対応
			}
		}

		//WebViewのUserAgentにSIM情報の接尾辞を付ける
		String userAgentString = webSettings.getUserAgentString();
		DebugLog.d("BrowserActivity onCreate", "before userAgentString:" + userAgentString);
		userAgentString = userAgentString + userAgentSimCodeSuffix;
		webSettings.setUserAgentString(userAgentString);
		DebugLog.d("BrowserActivity onCreate", "after userAgentString:" + webSettings.getUserAgentString());


        // Returning false leaves the long click unconsumed. If dispatching the synthetic shift key
        // fails, the exception is rethrown as an AssertionError, which is not caught anywhere in
        // this class.
        webView.setOnLongClickListener(new View.OnLongClickListener() {
        	public boolean onLongClick(View v) {
        		try {		//ロングクリックでコンテキストメニューが有効になってしまうのを無効にする
        	        	new KeyEvent(0L, 0L, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SHIFT_LEFT, 0, 0).dispatch(v);
        		} 
        		catch (Exception ex) {
        			throw new AssertionError(ex);
        		}

        		return false;
        	}
        });
        // ロード中のプログレス表示
		webView.setWebChromeClient(new WebChromeClient() {
			// Shows the progress strip while progress is below 100 and hides it at exactly 100.
			// The wrapper and bar are looked up again on every callback.
			public void onProgressChanged(WebView view, int newProgress) {
				View progressbarView   = BrowserActivityBase.this.findViewById(R.id.progress_bar_wrapper);   
				ProgressBar progresbar = BrowserActivityBase.this.findViewById(R.id.progress_bar);
	
				DebugLog.d("WebChromeClient_onProgressChanged", "newProgress=" + newProgress);
				progresbar.setMax(100);
				progresbar.setProgress(newProgress);
				
				if(newProgress == 100)
				{
					progressbarView.setVisibility(View.GONE);
				}
				else
				{
					progressbarView.setVisibility(View.VISIBLE);
				}
			}
		});
        
		// Starting page when no extra overrides it. forceLoad makes the first onResume load the
		// page even if the launch intent carried no extras.
		currentUrl = "https://portal.example/index.php?branchId=Login&leafId=LoginTop";
        forceLoad = true;
        sharedDataManager = new SharedDataManager(this);

        // Static and set again on every creation, so each new browser may save auto-login data
        // once. saveAutoLoginData clears the flag after its first real save.
        isSaveAutoLoginData = true;

	    // Cookieを保存する前にこれを呼ぶ必要あり
	    CookieSyncManager.createInstance(this);
	    // Sync runs from here until onResume stops it. onPause flushes cookies separately with
	    // sync().
	    CookieSyncManager.getInstance().startSync();

	    Bundle extras=getIntent().getExtras();
		if(extras!=null)
		{
			// When extras exist, the orientation extra is applied too. getInt returns 0 for a
			// missing key, and 0 is SCREEN_ORIENTATION_LANDSCAPE, so extras without that key lock
			// the screen to landscape.
			mPointPurchaseJumpNo=extras.getString(Params.CONNECT_B_TO_P_JUMP_NO);
		    
            //横固定設定処理
            setRequestedOrientation(extras.getInt(Params.JANNAVI_ORIENTATION));
		}
		
		DebugLog.d("BrowserActivity_onCreate", "mPointPurchaseJumpNo=" + mPointPurchaseJumpNo);
		
        // Must exist before OrientationSetting and setDispFooter below, because both use it.
        browserFooter = new BrowserFooter(this);
        
        m_LoadingView = findViewById(R.id.LoadingView);
        m_LoadingImage_01 = findViewById(R.id.LoadingImage_01);
        // 背景塊枠
        mBmp = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        // Fills a 1x1 bitmap with opaque black. It becomes the full-size overlay that covers the
        // page while it loads, and onDestroy recycles it.
        Canvas canvas = new Canvas(mBmp);
        canvas.drawColor(0xff000000);
        m_LoadingView.setImageBitmap(mBmp);
        // The animated logo's drawable is set as its background. onPageStarted, onPageFinished and
        // onReceivedError cast it to AnimationDrawable to start or stop it.
        m_LoadingImage_01.setBackgroundResource(R.drawable.loading_01_anim);
        
        // 初期表示非表示
        m_LoadingImage_01.setVisibility(ImageView.INVISIBLE);
        
        //背景layoutの処理
        m_BackGroundView = findViewById(R.id.BackGroundView);
       	m_BackGroundView.setVisibility(ImageView.VISIBLE);
        
       	//画面サイズ変更
    	Configuration config = getResources().getConfiguration(); 
       	// Runs before the footer is shown so the footer gets its scale rate. Views have not been
       	// measured yet, so the size-dependent margins are fixed on later calls from onResume and
       	// the page callbacks.
       	OrientationSetting(config);
       	
       	//フッター表示
        browserFooter.setDispFooter();
       	

        isFading = true;				//フェードアニメーションを抑制するためtrueにしてフェードイン
        m_LoadingView.setVisibility(ImageView.VISIBLE);

        Window win = getWindow();
        View decorView = win.getDecorView();
        // Hides the navigation and status bars until a page finishes; onPageFinished makes them
        // visible again.
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }


	@Override
	public void onRestart() {
		DebugLog.d("BrowserActivity_lifecycle", "onRestart");
		super.onRestart();
		
		isOnRestart = true;
		// If more than 30 minutes (1000*60*30 = 1,800,000 ms) have passed since onStop stamped
		// pauseTime, the app is relaunched through its scheme, which also finishes this browser.
		// Otherwise only isOnRestart is set, so onResume reloads currentUrl.
		if((System.currentTimeMillis()-pauseTime)>(1000*60*30))
		{
			startMyActivity(getConnectAppId());
		}
	}
	
    //---------------------------------------------
    //             onStart
    //---------------------------------------------
	@Override
	public void onStart()
	{
		super.onStart();
	    DebugLog.d(this.getClass().getName(), "onStart");
	}
    
    //---------------------------------------------
    //             onResume
    //---------------------------------------------
	private static boolean isOnRestart;
	/**
	 * isOnCreate is true from onCreate until the end of the next onResume. isOnRestart is true
	 * from onRestart until the end of the next onResume. Both are shared by every instance.
	 */
	private static boolean isOnCreate;
	@Override
	public void onResume() 
	{
		DebugLog.d("BrowserActivity_lifecycle", "onResume");		
		super.onResume();

    	Configuration config = getResources().getConfiguration(); 
       	// Recomputes the layout now that views may have been measured, then refreshes the footer
       	// for the page about to show.
       	OrientationSetting(config);

       	//フッター表示
        browserFooter.httpConnection(currentUrl);

		try
		{
			Intent intent = getIntent();
			DebugLog.d("BrowserActivity_onStart", "intent=" + intent);
			// Declared final so the request handler below can read it.
			final Bundle extras = intent.getExtras();
			DebugLog.d("BrowserActivity_onStart", "extras=" + extras);
			
			//ポイント購入からの場合を判定
			boolean isPointPurchase = isReturnPointPurchase;
			// Read once: the flag is cleared straight away, so only this resume sees it.
			isReturnPointPurchase = false;

			if(isPointPurchase)
			{
				webView.reload();
			}

			boolean load;
			// Stays null except on the first resume whose extras carry it. When it is null, the
			// own-launch branch below plants no cookies and loads nothing, so the current page
			// stays as it is.
			String strSessionID = null;
			// Any resume that is not the first after creation loads currentUrl. The first one
			// loads only when launch extras exist and this is not a return from point purchase.
			// forceLoad, set true by onCreate, still forces that first load.
			if(isOnRestart || !isOnCreate)
			{
				load = true;
			}
			else
			{
				DebugLog.d("BrowserActivity_onStart", "onResume flag check Restart and Pause");
				// インテントから解析
				if (extras != null && !isPointPurchase)
				{
					String strUrl = extras.getString(Params.CONNECT_A_TO_B_URL);
					String strStartApp = extras.getString(Params.CONNECT_A_TO_B_START_APP);
					strSessionID = extras.getString(Params.JANNAVI_SESSION_ID_KEY);
					// Static, so the login time and info survive for later resumes and for
					// instances created without these extras.
					Jannavi_Login_Time = extras.getString("jannavi_login_time");
					Jannavi_Login_Info = extras.getString("jannavi_login_info");
					
		    		DebugLog.d("BrowserActivity_onStart", "アプリからのurl="+strUrl+"");
		    		DebugLog.d("BrowserActivity_onStart", "strStartApp="+strStartApp+"");
		    		DebugLog.d("BrowserActivity_onStart", "appSessionID="+strSessionID+"");
		    		
		    		inviteIkeyValue = extras.getString(Params.CONNECT_A_TO_B_INVITE_KEY);
		    		DebugLog.d("BrowserActivity_onStart", "inviteIkeyValue=" + inviteIkeyValue);
		    		
			    	// Null and empty strings both count as no URL; currentUrl then keeps its
			    	// previous value.
			    	if(strUrl!=null)
			    	{
			    		if(!strUrl.equals(""))
			    		{
			    			currentUrl = strUrl;
			    		}
			    	}
			    	if(strStartApp!=null)
			    	{
			    		if(!strStartApp.equals(""))
						{
							// With startApp set, startActivity returns the session id through
							// setResult instead of launching another activity.
							startApp=true;
						}
			    	}
			    	load = true;
				}
				else
				{
					load = false;
				}
			}
				
	    	// Jannavi
	        Date now=new Date();
	        // Today as yyyyMMdd. The login time extra must use the same form, because its first
	        // eight characters are parsed as year, month and day.
	        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
	        String Jannavi_Check_Login_Time = sdf.format(now);
	        // ログイン時刻が無ければ再認証しない
	        String loginTime = Jannavi_Login_Time != null ? Jannavi_Login_Time : Jannavi_Check_Login_Time;

	        // Row 0 holds the login year, month and day; row 1 holds today's.
	        int[][] date = new int[2][3];
	        date[0][0]=Integer.parseInt(loginTime.substring(0, 4));
	        date[0][1]=Integer.parseInt(loginTime.substring(4, 6));
	        date[0][2]=Integer.parseInt(loginTime.substring(6, 8));
	        date[1][0]=Integer.parseInt(Jannavi_Check_Login_Time.substring(0, 4));
	        date[1][1]=Integer.parseInt(Jannavi_Check_Login_Time.substring(4, 6));
	        date[1][2]=Integer.parseInt(Jannavi_Check_Login_Time.substring(6, 8));
	        // 前回ログインから期間が空いていれば再認証する
	        if(date[1][0]-date[0][0]>0 || date[1][1]-date[0][1]>0 || date[1][2]-date[0][2]>1)
	        {
	        	// The check compares each field separately. A later year or month always
	        	// re-authenticates; within a month, a gap of two days or more does. Example: login
	        	// on day 10 and today day 12 gives 12-10=2>1, so re-auth; day 11 gives 1, so no
	        	// re-auth. A missing login time defaults to today and never re-authenticates.
	        	try
	        	{
		            // Login info is comma-separated URL-encoded fields. Index 1 is sent as
		            // account_id and index 2 as account_pw, so null info or fewer than three
		            // fields throws; the catch below only logs it and nothing is sent.
		            String[] temp=Jannavi_Login_Info.split(",");
		            for(int i=0;i<temp.length;i++)
		            {
		                temp[i]=URLDecoder.decode(temp[i], "UTF-8");
		            }
		            
			        // Copied into a final local because the anonymous handler may read only
			        // effectively final variables.
			        final boolean loadFlag = load;
		            // Http送信を行う
		            WebRequestor WebRequest = new WebRequestor("https://portal.example/ja/index.php?branchId=Relay&leafId=EncodeAuth","POST", new HttpHandler()
		            {
		                @Override
		                protected void onPostCompleted(String response)
		                {
		                    try
							{
		                        JSONObject o = new JSONObject(response);
		                        // Proceeds only when "result" parses as true, ignoring case;
		                        // Boolean.valueOf gives false for any other text. In that case the
		                        // handler only clears the lifecycle flags and stops sync.
		                        if(Boolean.valueOf(o.getString("result")))
		                        {
		                            // The server's session id is used here instead of the
		                            // intent's. The branches below repeat the load that follows
		                            // this request, with this id in the cookies.
		                            String SessionId = o.getString("sessionId");
		                            
		    				        DebugLog.d("BrowserActivity_onStart", "load=" + loadFlag);
			            	        if(forceLoad || loadFlag)
		    				        {
						    			// Same routing as the load after the request. A session id
						    			// from another app is POSTed as both sid and
						    			// connect_session_id; an own launch plants cookies and
						    			// loads instead.
						    			if(AppActivity.isStartedFromOtherApp())// 他のアプリから起動
						    			{
						    				DebugLog.d("BrowserActivity_onStart", "他のアプリから起動した");
			            					String appUrl = null;
			            					if (extras != null)
			            					{
			            						appUrl = extras.getString(Params.CONNECT_A_TO_B_URL);
			            					}
			            					
						    				String gametopUrl = AppActivity.getUrlGameTop();
					            			if(appUrl == null || appUrl.equals(""))//アプリ側からのURL指定なし
		            						{
		            							if(! gametopUrl.equals(""))
		            							{
		            								currentUrl = gametopUrl;
		            							}
		            						}		
						    				
							    			DebugLog.d("BrowserActivity_onStart", "currentUrl : " + currentUrl);
						    				
							    			//session IdをPOSTデータに仕込む
								    		String postData = "sid=" + AppActivity.getConnectSessionIdFromOtherApp() + "&connect_session_id=" + AppActivity.getConnectSessionIdFromOtherApp();
								    		DebugLog.d("BrowserActivity_onStart", "postData : " + postData);
								    		
								            //Connectｱﾌﾟﾘのユニークなコードを付加する
								            currentUrl = URLBase.addConnectAppId(currentUrl, getConnectAppId());
								    		
								    		//WebViewにデータを送信する
								    		webView.postUrl(currentUrl, URLBase.setWebPostData(postData));
						    			}
						    			else//アプリから独自起動
						    			{
						    				DebugLog.d("BrowserActivity_onStart", "アプリ単独起動");
							    			if(SessionId != null)
							    			{
							    	            CookieManager cookieManager = CookieManager.getInstance();
							    	            // Two cookies carry the same id: one for the portal
							    	            // domain set against its index page, and one for the
							    	            // games domain set against the URL that carries the
							    	            // app id.
							    	            String newCookie = "connect_session_id=" + SessionId + "; domain=portal.example; path=/";
							    	            DebugLog.d("autoLoginProcess", "added newCookie : " + newCookie);
							    	            cookieManager.setCookie("https://portal.example/index.php", newCookie);
							    	            DebugLog.d("autoLoginProcess", "cookieSendUrl : " + "https://portal.example/index.php");

							    		        String cookieSendUrl = URLBase.addConnectAppId(currentUrl, getConnectAppId());
							    	            CookieManager cookieManagerConnect = CookieManager.getInstance();    
							    	            String newCookieConnect = "connect_session_id=" + SessionId + "; domain=games.example; path=/";
							    	            DebugLog.d("autoLoginProcess", "added newCookie : " + newCookieConnect);
							    	            cookieManagerConnect.setCookie(cookieSendUrl, newCookieConnect);
							    	            DebugLog.d("autoLoginProcess", "cookieSendUrl : " + cookieSendUrl);			                        

							    	            DebugLog.d("BrowserActivity_onStart", "currentUrl : " + currentUrl);
											    
												loadUrlWithConnectAppId(currentUrl);
							    			}	
						    			}

			                            forceLoad = false;
									}
		                        }
		                    }
		                    catch (Exception e)
		                    {
		                        Log.e("JsonError", e.toString());
		                        // A parse failure returns before the flags are cleared and sync is
		                        // stopped here. onResume's finally block clears the flags anyway.
		                        return;
		                    }

	    	                isOnRestart = false;
                            isOnCreate = false;
        
                            CookieSyncManager.getInstance().stopSync();
		                }

		                @Override
		                protected void onPostFailed(String status_err)
		                {
		                    // 失敗時の処理
		                    Log.d("ConnectFailed", status_err);
		                }
		            });
		            WebRequest.setHeader("Connection", "Keep-Alive");
		            WebRequest.addPostParam("account_id", temp[1]);
		            WebRequest.addPostParam("account_pw", temp[2]);
		            
		            // This request is separate from the load below, which runs whatever the
		            // response is.
		            WebRequest.send();
	        	}
		        catch (Exception e)
		        {
			        DebugLog.d("BrowserActivity_onStart", e.toString());
		        }
	        }

	        DebugLog.d("BrowserActivity_onStart", "load=" + load);
        	// Either flag triggers the load. forceLoad is cleared afterwards, so only the first
        	// resume after onCreate is forced.
        	if(forceLoad || load)
	        {
    			// Chooses between POSTing a session id handed over by another app and planting the
    			// intent's session cookie.
    			if(AppActivity.isStartedFromOtherApp())// 他のアプリから起動
    			{
    				DebugLog.d("BrowserActivity_onStart", "他のアプリから起動した");
    				
    				String appUrl = null;
    				if (extras != null)
    				{
    					appUrl = extras.getString(Params.CONNECT_A_TO_B_URL);
    				}
    				
    				String gametopUrl = AppActivity.getUrlGameTop();
        			
    				// When the calling app gave no URL, the game top URL replaces currentUrl if it
    				// is non-empty; otherwise currentUrl stays as set earlier.
    				if(appUrl == null || appUrl.equals(""))//アプリ側からのURL指定なし
					{
						if(! gametopUrl.equals(""))
						{
							currentUrl = gametopUrl;
						}
					}		
    				
	    			DebugLog.d("BrowserActivity_onStart", "currentUrl : " + currentUrl);
    				
	    			//session IdをPOSTデータに仕込む
		    		String postData = "sid=" + AppActivity.getConnectSessionIdFromOtherApp() + "&connect_session_id=" + AppActivity.getConnectSessionIdFromOtherApp();
		    		DebugLog.d("BrowserActivity_onStart", "postData : " + postData);
		    		
		            //Connectｱﾌﾟﾘのユニークなコードを付加する
		            currentUrl = URLBase.addConnectAppId(currentUrl, getConnectAppId());
		    		
		    		//WebViewにデータを送信する
		    		webView.postUrl(currentUrl, URLBase.setWebPostData(postData));
    			}
    			else//アプリから独自起動
    			{
    				DebugLog.d("BrowserActivity_onStart", "アプリ単独起動");
	    			if(strSessionID != null)
	    			{
	    	            CookieManager cookieManager = CookieManager.getInstance();
	    	            String newCookie = "connect_session_id=" + strSessionID + "; domain=portal.example; path=/";
	    	            DebugLog.d("autoLoginProcess", "added newCookie : " + newCookie);
	    	            cookieManager.setCookie("https://portal.example/index.php", newCookie);
	    	            DebugLog.d("autoLoginProcess", "cookieSendUrl : " + "https://portal.example/index.php");

			            // The games-domain cookie is set against the URL with the app id added,
			            // which is the page about to load.
			            String cookieSendUrl = URLBase.addConnectAppId(currentUrl, getConnectAppId());
	    	            CookieManager cookieManagerConnect = CookieManager.getInstance();    
	    	            String newCookieConnect = "connect_session_id=" + strSessionID + "; domain=games.example; path=/";
	    	            DebugLog.d("autoLoginProcess", "added newCookie : " + newCookieConnect);
	    	            cookieManagerConnect.setCookie(cookieSendUrl, newCookieConnect);
	    	            DebugLog.d("autoLoginProcess", "cookieSendUrl : " + cookieSendUrl);			                        

	    	            DebugLog.d("BrowserActivity_onStart", "currentUrl : " + currentUrl);
						
						// Loads by POST with the app id. For Connect domains this also attaches
						// the JavaScript interface first.
						loadUrlWithConnectAppId(currentUrl);
	    			}
    			}

	    		forceLoad = false;
			}
		}
		catch (Exception e)
		{
			// Any failure here, including a login time too short or not numeric, skips the
			// remaining load steps, but the finally block still runs.
			e.printStackTrace();
			DebugLog.d("BrowserActivity_lifecycle", "onStart ERROR");
		}
		finally
		{
			// Adjust resume tracking runs only when the connect_app_id resource equals the fixed
			// id 1001. onPause applies the same test before Adjust.onPause.
			if (getString(R.string.connect_app_id).equals("1001"))
		    {
		    	Adjust.onResume();
		    }
			isOnRestart = false;
			isOnCreate = false;
		}
		
        // Ends the cookie sync that onCreate started.
        CookieSyncManager.getInstance().stopSync();
	}

    //---------------------------------------------
    //             onPause
    //---------------------------------------------
    @Override public void onPause() 
    {
    	DebugLog.d("BrowserActivity_lifecycle", "onPause");
    	super.onPause();
	    // クッキーを保存してくれる
	    CookieSyncManager.getInstance().sync();
	    
	    if (getString(R.string.connect_app_id).equals("1001"))
	    {
	    	Adjust.onPause();
	    }
    }

	@Override public void onStop() 
	{
		DebugLog.d("BrowserActivity_lifecycle", "onStop");
		DebugLog.d("ichi_DEBUG", "BrowserActivity onStop start");
		super.onStop();
		// Stamped at every stop; onRestart measures the 30-minute limit from this value.
		pauseTime=System.currentTimeMillis();
		DebugLog.d("DEBUG", "BrowserActivity onStop end");
	}

    //---------------------------------------------
    //             onDestroy
    //---------------------------------------------
    @Override public void onDestroy() 
    {
    	DebugLog.d("DEBUG", "BrowserActivity onDestroy");
        super.onDestroy();

		if (webView != null) 
		{
			DebugLog.d("BrowserActivity_lifecycle", "BrowserActivity_onDestroy:WebViewの終了処理");	//WebViewを処分する

        	// Detaches both clients and the context-menu registration before destroy, so no
        	// callback reaches this activity during teardown. clearCache(false) empties the memory
        	// cache but keeps files on disk.
        	webView.clearCache(false);
        	DebugLog.d("BrowserActivity_lifecycle", "onDestroy 1");	//WebViewを処分する
        	webView.stopLoading();
        	DebugLog.d("BrowserActivity_lifecycle", "onDestroy 2");	//WebViewを処分する
        	webView.setWebChromeClient(null);
        	DebugLog.d("BrowserActivity_lifecycle", "onDestroy 3");	//WebViewを処分する
        	webView.setWebViewClient(null);
        	DebugLog.d("BrowserActivity_lifecycle", "onDestroy 4");	//WebViewを処分する
			unregisterForContextMenu(webView);
        	DebugLog.d("BrowserActivity_lifecycle", "onDestroy 5");	//WebViewを処分する
			webView.destroy();
        	DebugLog.d("BrowserActivity_lifecycle", "onDestroy 6");	//WebViewを処分する
			webView = null;
        	DebugLog.d("BrowserActivity_lifecycle", "onDestroy 7");	//WebViewを処分する
		}
        // The overlay bitmap is recycled and the field set to null, so a repeated call skips it.
        if( mBmp != null)
        {
        	mBmp.recycle();
        	mBmp = null;
        }
    }

    /**
     * インスタンスのゲッター
     */
    private static BrowserActivityBase getCurrentInstance()
    {
    	return currentInstance;
    }
    
    /**
     * アプリ情報（Base64のKEY）のセッター
     */

    private static String base64EncodedKeyForAppInfo;
    /**
     * Stores the Base64 key statically and enables the app-info cookie for pages that start
     * loading afterwards, in any instance.
     */
    public static void setBase64encodedKeyForAppInfo(String base64EncodedKeyForAppInfo)
    {
    	BrowserActivityBase.base64EncodedKeyForAppInfo = base64EncodedKeyForAppInfo;
    	isUseAppInfo = true;
    }
    
    //---------------------------------------------
    //             パラメータ
    //---------------------------------------------
    public class Params {
        /**
         * Intent extra keys and cookie names. onCreate and onResume read the extras;
         * startActivity(String, String) writes the session id and boot parameter keys into result
         * or launch intents.
         */
        static final String CONNECT_A_TO_B_URL = "connectAtoBtUrl";
        static final String JANNAVI_SESSION_ID_KEY = "jannavi_session_id";
        static final String JANNAVI_CONNECT_ID = "jannavi_connect_id";
        static final String CONNECT_A_TO_B_INVITE_KEY = "connectAtoBIkey";
        static final String CONNECT_A_TO_B_START_APP = "connectAtoBStartApp";
        public static final String CONNECT_B_TO_A_SESSION_ID = "connectBtoASessionId";
        static final String CONNECT_B_TO_A_BOOT_PARAMS = "connectBtoABootParams";
        static final String COOKIE_NAME_INVITE_KEY = "connect_invite_key";
        static final String CONNECT_B_TO_P_JUMP_NO = "connectBtoPJumpNo";
        static final String STARTED_FROM_OTHER_APP = "startedFromOtherApp";
        static final String JANNAVI_LOGIN_TIME="jannavi_login_time";
        static final String JANNAVI_LOGIN_INFO="jannavi_login_info";
        
        //横固定設定処理
        static final String JANNAVI_ORIENTATION="jannavi_orientation";
    }
    
    //---------------------------------------------
    //             MyWebViewClientクラス
    //---------------------------------------------
    class MyWebViewClient extends WebViewClient {
		/**
		 * Defers to the default WebViewClient handling, which cancels the load on an SSL error.
		 */
		@Override public void onReceivedSslError (WebView view, SslErrorHandler handler, SslError error) {
			super.onReceivedSslError(view, handler, error);
		}

		//---------------------------------------------
		//             URL読み込み処理オーバーライド
		//---------------------------------------------
    	@Override public boolean shouldOverrideUrlLoading(WebView view, String sendUrl) 
    	{
			// zUrl is the value loaded at the end. Only the mailto branch rewrites it, and that
			// branch returns before the load is reached unless it throws.
			String zUrl = sendUrl;
    		
    		DebugLog.d("shouldOverrideUrlLoading", "start:" + sendUrl);

    		try
    		{
    	 		// Each special scheme is handed to another activity and returns true, so the
    	 		// WebView itself never loads it.
    	 		if (sendUrl.startsWith("jannavi://"))//jannaviの統一スキーマ
	    		{
	    		    Uri uri = Uri.parse(sendUrl);
	                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
	                // Names the stock browser component explicitly. If that component is absent,
	                // startActivity throws, and the catch below lets the URL fall through to
	                // normal loading.
	                intent.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
	                startActivity(intent);
	    			return true;
	    		}
	    		else if(sendUrl.startsWith("mailto:"))//メールをおくる為のスキーマ
	    		{
	    			//変数
	    			String depart     = "";
	    			String subject    = "";
	    			String body       = "";
	    		
	    			//mailto:を外す
	    			zUrl = sendUrl.replaceFirst("mailto:", "");
	    			//ﾄﾘﾐﾝｸﾞ
	    			zUrl = zUrl.trim();
	    		
	    			// Builds the send intent from the address part and optional subject and body
	    			// query fields. For example, recipient?subject=Hi%20there&body=Yo gives
	    			// subject "Hi there" and body "Yo" after decoding.
	    			Intent intent = new Intent(Intent.ACTION_SEND);
	    			intent.setType("plain/text");

	    			if(zUrl.contains("?"))//subjectとbodyがある時
	    			{
	    				// Only the first two pieces of the '?' split are used: the address and the
	    				// query.
	    				String[] param=zUrl.split("\\?");
	    			
	    				DebugLog.d("shouldOverrideUrlLoading", param[0]);
					    DebugLog.d("shouldOverrideUrlLoading", param[1]);
					   
					    if(param[0] != null)
					    {
					        depart = param[0];
					    }
					    
					    if(param[1] != null)
					    {
					    	if(param[1].contains("&"))//bodyとsubjectの両方あり
					    	{
					    		String[] ett = param[1].split("&");
					    		int len = ett.length;
					    		
					    		for(int i = 0;i < len;i++)
					    		{
					    			String temp = ett[i];
					    			if(temp.contains("="))
					    			{
								    	// Limit -1 keeps an empty value, so "subject=" gives an
								    	// empty subject instead of a one-element array. Only the
								    	// text between the first and second '=' is taken as the
								    	// value.
								    	String[] str    = temp.split("=", -1);
								    	
								    	String handle  = str[0];
								    	String content = str[1];
								    	
								    	if(handle.equals("subject"))//件名処理
								    	{
								    		subject = content;
								    	}
								    	else if(handle.equals("body"))//本文処理
								    	{
								    		body = content;
								    	}
					    			}
					    		}
					    	}
					    	else if(param[1].contains("="))//変数への代入が1つだけの場合に処理
					    	{
					    		String[] str    = param[1].split("=", -1);
					    		
					    		String handle  = str[0];
								String content = str[1];
								
								if(handle.equals("subject"))//件名処理
						    	{
						    		subject = content;
						    	}
						    	else if(handle.equals("body"))//本文処理
						    	{
						    		body = content;
						    	}
					    	}
					    }
	    			}
	    			else
	    			{
	    				depart = zUrl;
	    			}
					intent.putExtra(Intent.EXTRA_EMAIL,new String[]{depart});
					// The single-argument URLDecoder.decode uses the platform default charset and
					// also turns '+' into a space.
					intent.putExtra(Intent.EXTRA_SUBJECT, URLDecoder.decode(subject));
					intent.putExtra(Intent.EXTRA_TEXT, URLDecoder.decode(body));
	    			startActivity(intent);

	    			return true; 
	    		}
	    		else if (sendUrl.startsWith("market://")) //marketの場合
	    		{
	    			Intent intent = new Intent(Intent.ACTION_VIEW);
	    			intent.setData(Uri.parse(sendUrl));
	    			startActivity(intent);
	    			
	    			return true;
	    		}
	    		else if (sendUrl.startsWith("http://www.youtube.com/")) 
	    		{
	    			// レイアウトから動画再生
	    			Intent intent = new Intent(Intent.ACTION_VIEW);
	    			intent.setData(Uri.parse(sendUrl));
	    			startActivity(intent);
	    			
	    			return true;
	    		}
	    		// BROWSER LAUNCH処理
	    		else if (sendUrl.contains("BrowserLauncher=ON"))
	    		{
	    			int mark = sendUrl.indexOf("BrowserLauncher=ON") - 1;	// the '&' or '?' before it
	    			// Example: for page?BrowserLauncher=ON&a=1, mark falls on the '?', so
	    			// launchUrl starts as "page". The remainder &a=1 has its '&' swapped for '?',
	    			// giving page?a=1. For page?x=1&BrowserLauncher=ON nothing follows the marker,
	    			// so launchUrl is page?x=1.
	    			String launchUrl = sendUrl.substring(0, mark);
	    		    int url_len = sendUrl.length();
	    		    int next_u_str_num;
                    // The index just past the marker; when it equals the length, the marker ends
                    // the URL and nothing is appended.
                    next_u_str_num = mark + "&BrowserLauncher=ON".length();
	    			if(url_len != next_u_str_num)
                    {
	    				// as the first parameter, its '?' goes before the next one
	    				launchUrl = launchUrl + sendUrl.substring(next_u_str_num, url_len).replaceFirst("^&", sendUrl.charAt(mark) == '?' ? "?" : "&");
                    }
	    			
	    			DebugLog.tojo("BrowserLauncher","url = "+ launchUrl);
	        	
	        		Uri uri = Uri.parse(launchUrl);
	                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
	    			// Opens in whichever app handles the cleaned URL, outside this WebView.
	    			startActivity(intent);
	
	    			return true;
	    			
	    		}
	    		else if(sendUrl.contains("tel:")) // 電話
	    		{
	    			// "tel:" and "geo:" are matched anywhere in the URL, not only as a prefix.
	    			// ACTION_DIAL opens the dialer with the number filled in but does not place
	    			// the call.
	    			Intent intent = new Intent(
	    			        Intent.ACTION_DIAL,
	    			        Uri.parse(sendUrl)
	    			        );
	    			startActivity(intent);
	    			return true;
	    		}
	    		else if(sendUrl.contains("geo:")) //GoogleMap
	    		{
	    			Intent intent = new Intent(
	    			        Intent.ACTION_VIEW,
	    			        Uri.parse(sendUrl)
	    			        );
	    			startActivity(intent);
	    			return true;
	    		}
	    		else if(sendUrl.startsWith("control-auoneidsetting://") || sendUrl.startsWith("ast-servicestart://") || sendUrl.startsWith("auonemkt://"))		//生体認証画面
	    		{
		            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(sendUrl));
		            view.getContext().startActivity(intent);
		            
		            return true;
	    		}
    		}
    		catch (Exception e)
    		{
    			// On any failure, such as no activity to handle an intent, the URL falls through
    			// to the normal loading below.
    			DebugLog.d("shouldOverrideUrlLoading", e.toString());
    		}

    		// Connect domains load by POST with the app id and keep the bridge; other domains lose
    		// the bridge and load by GET. Both paths return true, so the WebView never loads a URL
    		// on its own.
    		if(globalInfo_checkDomain(zUrl))// Connectのドメインの場合
    		{
    			loadUrlWithConnectAppId(zUrl);
    		}
			else // それ以外のドメインの場合
			{
				setJavascriptInterface(zUrl);
	            browserFooter.setCookie(zUrl);
	            
				view.loadUrl(zUrl);
			}
			return true;
    	}

		/**
		 * A URL matches when its host part contains any comma-separated entry from either the base
		 * or the service domain resource. The test is a substring check: for example, host
		 * sub.games.example matches the entry games.example.
		 */
		private boolean globalInfo_checkDomain(String urls)
		{
			boolean result = false;
			
			String baseDomains = getString(R.string.ConnectBaseDomain);
			String serviceDomains = getString(R.string.ConnectServiceDomain);
			String domain = globalInfo_getUrlDomain(urls);
			
			if(globalInfo_checkDomain(domain, baseDomains.split(",")))
			{
				result = true;
			}
			if(globalInfo_checkDomain(domain, serviceDomains.split(",")))
			{
				result = true;
			}
			
			return result;
		}

		private String globalInfo_getUrlDomain(String urls)
		{
			String result = "";
			
			String[] splits = urls.split("://");
			if(splits.length > 1)
			{
				String[] splits2 = splits[1].split("/");
				if(splits2.length > 0)
				{
					result = splits2[0];
				}
			}
			
			return result;
		}
		
		/**
		 * Keeps scanning after a match; the result is true if any entry is a substring of the
		 * domain.
		 */
		private boolean globalInfo_checkDomain(String domain, String[] domains)
		{
			boolean result = false;
			
			for(String str : domains)
			{
				if(domain.contains(str))
				{
					result = true;
				}
			}
			
			return result;
		}

        @Override
        public void onPageStarted(WebView view, String sendUrl, Bitmap favicon) {
        	DebugLog.tojo("cBrowserActivity_onPageStarted","url:" +  sendUrl);
        	DebugLog.d("■■■cBrowserActivity_onPageStarted","url=" +  sendUrl);

            // Lays out again on each navigation, so margins that depend on measured view sizes
            // pick up real values.
            Configuration config = getResources().getConfiguration(); 
        	OrientationSetting(config);   
        	
        	// Set while the overlay is showing, so the fade-in does not restart; this also covers
        	// the overlay shown directly by onCreate.
        	if(!isFading)
        	{
				AlphaAnimation outAnimation = new AlphaAnimation(0.0f, 1.0f);
				outAnimation.setDuration(125);
				m_LoadingView.startAnimation(outAnimation);
				m_LoadingView.setVisibility(ImageView.VISIBLE);
            	isFading = true;
        	}

            // Both delayed runnables check isLoading: this one and the 200 ms one in
            // onPageFinished.
            isLoading = true;
            
        	// 2秒後にロゴ表示(Handlerを使用)
            Handler progressHandler = new Handler(Looper.getMainLooper());
            // After 2000 ms the animated logo appears only if a load is still running and the logo
            // is hidden, so pages that finish quickly never show it.
            progressHandler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					if(isLoading && m_LoadingImage_01.getVisibility() == ImageView.INVISIBLE)
					{
		            	((AnimationDrawable)m_LoadingImage_01.getBackground()).start();
						m_LoadingImage_01.setVisibility(ImageView.VISIBLE);
						AlphaAnimation outAnimation = new AlphaAnimation(0.0f, 1.0f);
						outAnimation.setDuration(125);
						m_LoadingImage_01.startAnimation(outAnimation);
						m_LoadingImage_01.setVisibility(ImageView.VISIBLE);
					}
				}
			}, 2000);
            
			//拡張用のCookie情報を設定する
			if(!isFirstBrowser && isUseAppInfo)
			{
        		// The app info is JSON with the app id and the current timestamp. It is
        		// AES-encrypted with the key from setBase64encodedKeyForAppInfo, Base64 encoded,
        		// then URL-encoded before it becomes a cookie on the starting URL.
        		String appInfo = getAppInfo();
        		DebugLog.d("BrowserActivity_onPageStarted", "appInfo=" + appInfo);
        		
        		try
        		{
        			CookieManager cookieManager;
        			
                	Key converKey = CryptAes.converKey(base64EncodedKeyForAppInfo);
                	byte[] data = CryptAes.encode(appInfo.getBytes(), converKey);
                	
                	String base64 = Base64.encodeBytes(data);
                	DebugLog.d("BrowserActivity_onPageStarted", "cookieAppInfo=" + base64);
                	
                	// URL-encoding turns the Base64 characters '+', '/' and '=' into percent
                	// escapes, so the value cannot break the cookie syntax.
                	String cookieAppInfo = URLEncoder.encode(base64);
                	DebugLog.d("BrowserActivity_onPageStarted", "URLEncoder cookieAppInfo=" + cookieAppInfo);
                	
                	cookieManager = CookieManager.getInstance();
                	String newCookie = CONNECT_APP_INFO + "=" + cookieAppInfo + "; path=/";
                	DebugLog.d("BrowserActivity_onPageStarted", "added newCookie:" + newCookie);
                	cookieManager.setCookie(sendUrl, newCookie);
                	
                	// The version cookies go out with the app info, using the values from the
                	// static setters, which default to "0" and 0.
                	cookieManager.setCookie(sendUrl, "petition_version=" + m_petition_version + "; path=/");
                	cookieManager.setCookie(sendUrl, "app_version=" + m_version + "; path=/");
        		}
        		catch(Exception e)
        		{
        			// Failures are only logged. isFirstBrowser is still set below, so later pages
        			// do not try again.
        			DebugLog.d("BrowserActivity_onPageStarted", "e=" + e.toString());
        		}
        		isFirstBrowser = true;
			}
    		
        }
    	
        // エラー発生時に呼ばれます
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

        	DebugLog.d("BrowserActivity_onReceivedError", "errorCode=" + errorCode);
        	DebugLog.d("BrowserActivity_onReceivedError", "description=" + description);
        	DebugLog.d("BrowserActivity_onReceivedError", "failingUrl=" + failingUrl);

			// A cache miss reported as ERROR_UNKNOWN reloads the failing URL. In every case the
			// overlay and logo then fade out and both load flags are reset.
			if(errorCode == ERROR_UNKNOWN && description.contains("net::ERR_CACHE_MISS") && failingUrl != null)
			{
				view.loadUrl(failingUrl);
			}

    		AlphaAnimation outAnimation = new AlphaAnimation(1.0f, 0.0f);
    		outAnimation.setDuration(125);
    		m_LoadingView.startAnimation(outAnimation);
    		
        	((AnimationDrawable)m_LoadingImage_01.getBackground()).stop(); 
			AlphaAnimation outAnimation2 = new AlphaAnimation(1.0f, 0.0f);
			outAnimation2.setDuration(125);
			m_LoadingImage_01.startAnimation(outAnimation2);
       		m_LoadingImage_01.setVisibility(ImageView.INVISIBLE);
       		isFading = false;
       		isLoading = false;
			m_LoadingView.setVisibility(ImageView.INVISIBLE);
        }
        

        @Override
        public void onPageFinished(WebView view, String url) {
        	DebugLog.d("BrowserActivity_onPageFinished", "url=" + url);

        	// currentUrl follows every finished page, so onResume and the footer work from the
        	// latest page.
        	currentUrl = url;
        	
        	isLoading = false;
            Handler progressHandler = new Handler(Looper.getMainLooper());
            // Waits 200 ms and hides the overlay only if no new load started meanwhile, so a
            // redirect that starts another load keeps the overlay up.
            progressHandler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					if(! isLoading)
					{
			    		AlphaAnimation outAnimation = new AlphaAnimation(1.0f, 0.0f);
			    		outAnimation.setDuration(125);
			    		m_LoadingView.startAnimation(outAnimation);
			        	
			        	((AnimationDrawable)m_LoadingImage_01.getBackground()).stop(); 
						
						if(m_LoadingImage_01.getVisibility() == ImageView.VISIBLE)
						{
							AlphaAnimation outAnimation2 = new AlphaAnimation(1.0f, 0.0f);
							outAnimation2.setDuration(125);
							m_LoadingImage_01.startAnimation(outAnimation2);
				       		m_LoadingImage_01.setVisibility(ImageView.INVISIBLE);
						}
						m_LoadingView.setVisibility(ImageView.INVISIBLE);	

			        	isFading = false;
					}
				}
			}, 200);
            
            //フッター表示
            browserFooter.httpConnection(view.getUrl());
        	
        	Configuration config = getResources().getConfiguration(); 
        	OrientationSetting(config);
        	browserFooter.setDispFooter();
		       
            CookieManager cookieManager = CookieManager.getInstance();
            // This page's cookie string feeds both the session-id parser and the auto-login parser
            // below. It can be null when the page has no cookies.
            String cookie = cookieManager.getCookie(url);
            DebugLog.d("BrowserActivity_onPageFinished", "cookie=" + cookie);
            
            ConnectSessionIdManager connectSessionIdManager = ConnectSessionIdManager.getInstance();
            
            connectSessionIdManager.parseCookie(cookie);
            boolean hasConnectSessionId = connectSessionIdManager.hasSessionId();
            DebugLog.d("BrowserActivity_onPageFinished", "hasSessionId=" + hasConnectSessionId);
            DebugLog.d("BrowserActivity_onPageFinished", "sessionId=   " + connectSessionIdManager.getSessionId());
            
            DebugLog.d("BrowserActivity_onPageFinished", "inviteIkeyValue=" + inviteIkeyValue);
            // Null or empty means no invite code is waiting to be written.
            if(inviteIkeyValue != null && ! inviteIkeyValue.equals(""))// 招待コードをCookieに設定
            {
            	DebugLog.d("BrowserActivity_onPageFinished", "インバイトにクッキーを設定");
	            String newCookie = Params.COOKIE_NAME_INVITE_KEY + "=" + inviteIkeyValue + "; path=/";
	            DebugLog.d("BrowserActivity_onPageFinished", "added newCookie:" + newCookie);
	            cookieManager.setCookie(url, newCookie);
	            inviteIkeyValue = "";
            }
            
            //クッキー値をパースする
            parseAutoLoginCookie(cookie);
            
            //クッキーにIDとPWが存在すると自動ログインデータ保存する
            if(! cookieAutoLoginId.equals("") && ! cookieAutoLoginPw.equals(""))
            {
            	// Saved as "1,id,pw", the same comma layout whose fields 1 and 2 onResume sends as
            	// account_id and account_pw. The parsed values are always cleared, but
            	// saveAutoLoginData writes only while isSaveAutoLoginData is true.
            	String autoLoginData;

            	autoLoginData = String.valueOf(1) + "," + cookieAutoLoginId + "," + cookieAutoLoginPw;
            	
            	saveAutoLoginData(autoLoginData);
            	
            	cookieAutoLoginId = "";
            	cookieAutoLoginPw = "";
            }
            
            //初めてのユーザー登録の場合は自動的に登録する
            if(! isResisterUseAppliLog && hasConnectSessionId)
            {

				// Runs once per process, after the first page with a session id, because the
				// static flag is set below. It sends the log only when the stored flag marks the
				// user as new.
				boolean newPlayer = true;

	            //Strageクラスを生成
	            final Strage strg = new Strage();
	            //Strage初期化
	            strg.init("useAppli.bin");
	            
	            strg.setContext(getCurrentInstance());
	            
	            //ロード
	            if (strg.load() == false)
	            {
	                // First run: the file does not load, a false flag is written and newPlayer
	                // stays true, so the log is sent. Later runs load that false and skip the log.
	                if (strg.getState() == Strage.WLSTRAGE_STATE_READY) {
	                    //新規作成
	                    strg.pushBoolean(false);
	                    if (strg.save()) {
	                        DebugLog.e("BrowserActivity_onPageFinished", "sendUseAppliLog:strage_save_err");
	                    }
	                }
	            }
	            else
	            {
	            	newPlayer = strg.popBoolean();
	            }
	            
	            //解放
	            strg.release();
            	
            	if(newPlayer)// 新規ユーザーの場合
            	{
	    		    // Sent on a separate thread with the current session id and this app's id.
	    		    Thread logThread = new Thread(new UseAppLogManager(connectSessionIdManager.getSessionId(),
	    		    		getConnectAppId(), BrowserActivityBase.getCurrentInstance()));
	    		    logThread.start();
            	}

            	isResisterUseAppliLog = true;
            }
            
            if(getString(R.string.connect_app_id).equals("1001"))
        	{
                if(currentUrl.contains("bid=PointCharge"))
                {
                	if(currentUrl.contains("lid=PointChargeList"))
                	{
                		
                	}
                }
        	}
           
            Window win = getWindow();
            View decorView = win.getDecorView();
            // Shows the system bars again that onCreate hid.
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }
    }
    

    //---------------------------------------------
    //            メニュー設定
    //---------------------------------------------
    private static final int MENU_ID_WEB_BACK = 2;
    private static final int MENU_ID_WEB_GAME_TOP = 3;
    private static final int MENU_ID_WEB_RELOAD = 4;
    private static final int MENU_ID_APACHE_LICENSE2 = 5;

    private static final int MENU_ID_DEBUG_POINT_PURCHASE = 6;
    private static final int MENU_ID_DEBUG_START_APP = 7;

    /**
     * Adds only three entries: back, game top (when its URL is non-empty) and the license dialog.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
    	menu.add(0, MENU_ID_WEB_BACK    , 0, getString(R.string.menu_back));
    	final String gametopUrl = AppActivity.getUrlGameTop();
    	if(gametopUrl != null && ! gametopUrl.equals(""))
    	{
    		menu.add(0, MENU_ID_WEB_GAME_TOP, 0, getString(R.string.menu_game_top));
    	}
        menu.add(0, MENU_ID_APACHE_LICENSE2    , 0, getString(R.string.menu_apache2_licenese));
        
        return super.onCreateOptionsMenu(menu);
    }
    
    //オプションメニュー選択時の処理
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		switch (item.getItemId()) 
		{
		case MENU_ID_WEB_BACK://戻る
		{
			// Moves back only when history exists; on the first page the item does nothing.
			if(BrowserActivityBase.this.canGoBack())
			{
				BrowserActivityBase.this.goBack();
			}
			break;
		}
		case MENU_ID_WEB_GAME_TOP:
		{
			final String gametopUrl = AppActivity.getUrlGameTop();
			if(gametopUrl != null && ! gametopUrl.equals(""))
			{
				// Updates currentUrl before loading, so a later resume reloads the game top.
				currentUrl = gametopUrl;
				loadUrlWithConnectAppId(gametopUrl);
			}
			break;
		}
		case MENU_ID_WEB_RELOAD:
		{
			webView.reload();
			break;
		}
		case MENU_ID_APACHE_LICENSE2:
		{
			// showDialog calls onCreateDialog on first use and reuses the dialog afterwards.
			showDialog(DIALOG_APACHE_LICENSE2_ID);
			break;
		}
		case MENU_ID_DEBUG_POINT_PURCHASE:
		{
			try
			{
	    		DebugLog.d("BrowserActivy_onOptionsItemSelected", "connectAppid=" + getConnectAppId());
			}
			catch(Exception e)
			{
				DebugLog.e("BrowserActivy_onOptionsItemSelected",e.toString());
			}
			break;
		}
		case MENU_ID_DEBUG_START_APP:
		{
			startMyActivity(getConnectAppId());
			break;
		}
		default:
		{
			return super.onOptionsItemSelected(item);
		}
		}
		
		return true;
	}
	
	/**
	 * Builds the JSON by string concatenation. The timestamp is yyyy/MM/dd HH:mm:ss in local time,
	 * with MONTH+1 because Calendar months start at 0; month index 0 prints as 01.
	 */
	private String getAppInfo()
	{
		String ret = null;
		String timestamp = null;
		Calendar cal = Calendar.getInstance();
		
		timestamp = 
				cal.get(Calendar.YEAR)+"/"+
				String.format(Locale.getDefault(), "%1$02d", cal.get(Calendar.MONTH) + 1)+"/"+
				String.format(Locale.getDefault(), "%1$02d", cal.get(Calendar.DATE))+" "+
				String.format(Locale.getDefault(), "%1$02d", cal.get(Calendar.HOUR_OF_DAY))+":"+
				String.format(Locale.getDefault(), "%1$02d", cal.get(Calendar.MINUTE))+":"+
				String.format(Locale.getDefault(), "%1$02d", cal.get(Calendar.SECOND));
		
		ret = "{\"connectAppId\":\"" + getConnectAppId() + "\",\"timestamp\":\"" + timestamp + "\"}";
		
		return ret;
	}
	
	//---------------------------------------------
    //             ダイアログ定義
    //---------------------------------------------
	private static final int DIALOG_APACHE_LICENSE2_ID = 1;
	
	//ダイアログ作成処理
	@Override
	protected Dialog onCreateDialog(int id) 
	{
		// Only the license id builds a dialog; any other id returns null.
		Dialog dialog = null;
		
	    StringBuilder sb;
		switch (id)
		{
		case  DIALOG_APACHE_LICENSE2_ID://Apache License2ダイアログ
		{
			String title = getString(R.string.dialog_apache_license2_title);
			
			sb = new StringBuilder();
			String sapache = getString(R.string.dialog_apache_license2_explain);
			sb.append(sapache);
			sapache = getString(R.string.dialog_apache_license2_libraries);
			sb.append(sapache);
			sapache = getString(R.string.dialog_apache_license2);
			sb.append(sapache);
			String message = sb.toString();
			
			dialog = createDialog(title, message);
			break;
		}
		}
		
		return dialog;
	}
    //ダイアログ生成処理
	public Dialog createDialog(String title, String message) 
	{
		// Not cancelable, so the OK button is the only way to close it; with no listener, it just
		// dismisses.
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog
		.setTitle(title)
		.setMessage(message)
		.setCancelable(false)
		.setPositiveButton(android.R.string.ok, null);
		
		return alertDialog.create();
	}

    private boolean canGoBack() {
        return webView.canGoBack();
    }

    /**
     * Sets the bridge for the previous history entry before going back, so the page shown next
     * gets the right interface. Callers check canGoBack first, so an earlier entry exists.
     */
    private void goBack() {
        WebBackForwardList history = webView.copyBackForwardList();
        setJavascriptInterface(history.getItemAtIndex(history.getCurrentIndex() - 1).getUrl());
        webView.goBack();
    }

    //---------------------------------------------
    //             View変数
    //---------------------------------------------
    private String currentUrl;
    /**
     * Set by onCreate and cleared after the first load in onResume.
     */
    private boolean forceLoad;
    private MyWebViewClient webViewClient;

    // 戻るキーでWebViewの履歴を戻る
    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
    	
        // The back key walks WebView history. On the first page it falls through to the default
        // handling, which closes the activity.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && canGoBack()) {
            goBack();
            return true;
        }
        
        return super.onKeyDown(keyCode, event);
    }

    //---------------------------------------------
    //             Finishing Instance
    //---------------------------------------------
	@Override
	public void finish() {
		super.finish();
        // Zero animations suppress the closing transition. This call must follow super.finish() to
        // take effect.
        overridePendingTransition (0, 0);
	}
    
    //---------------------------------------------
    //             startMyActivity
    //---------------------------------------------
	@JavascriptInterface
	public void startMyActivity(String connectAppId) {
		DebugLog.d("AppActivity_startMyActivity", "");
    	// Script-callable shortcut with empty boot parameters; onRestart also calls it with this
    	// app's id.
    	startMyActivityWithParams(connectAppId, "");
    }
	
	@JavascriptInterface
	public void startMyActivityWithParams(String connectAppId, String bootParams) {
		try	{
			DebugLog.d("AppActivity_startMyActivityWithParams", "connectAppId=" + connectAppId + "  params=" + bootParams);

			// The launch scheme and the log both use this app's own id from resources; the
			// connectAppId argument is only logged.
			String selfConnectAppId = getConnectAppId();
			String connectSessionId = ConnectSessionIdManager.getInstance().getSessionId();
			DebugLog.d("sendStartedAppLog", "connectAppId:" + selfConnectAppId);
			DebugLog.d("sendStartedAppLog", "connectSessionId:" + connectSessionId);			
			// アプリ起動ログ送信
			sendStartedAppLog(selfConnectAppId,connectSessionId);

	    	// The scheme is "connectappid" + id + ":"; for example, id 7 gives connectappid7:.
	    	startActivity(PREFIX_CONNECT_APP_ID + selfConnectAppId + ":", bootParams);
			DebugLog.d("DEBUG", "call BrowserActivity finish");
			// Finishes only after the launch succeeds. If anything throws, the exception is
			// printed and the browser stays open.
			BrowserActivityBase.this.finish();
		} catch (Exception e) {
			e.printStackTrace();
		}
    }

	public String getConnectAppId() {
		String id = getString(R.string.connect_app_id);
		return id;
	}
	
	/**
	 * Overloads Activity.startActivity by signature. With startApp set, the session id and boot
	 * parameters go back to the caller through setResult and are delivered by the finish that
	 * follows. Otherwise the scheme is parsed as an intent and launched with the same extras.
	 * Parse and not-found errors are logged and rethrown.
	 */
	private void startActivity(String url, String params)
            throws URISyntaxException, ActivityNotFoundException {
            
            DebugLog.d("BrowserActivity_startActivity", "scheme=" + url);
            DebugLog.d("BrowserActivity_startActivity", "startApp=" + startApp);
            DebugLog.d("BrowserActivity_startActivity", "params=" + params);
            
            if(startApp)
            {
            	Intent intent = new Intent();
                
            	ConnectSessionIdManager csidm_inst = ConnectSessionIdManager.getInstance();
            	intent.putExtra(Params.CONNECT_B_TO_A_SESSION_ID, csidm_inst.getSessionId());
               intent.putExtra(Params.CONNECT_B_TO_A_BOOT_PARAMS, params);
               
               setResult( RESULT_OK, intent );
               
               DebugLog.d("BrowserActivity_startActivity", "finish");
            }
            else
            {
            	try
            	{
					// The component is cleared after parsing, so any explicit component in the URI
					// is ignored; together with CATEGORY_BROWSABLE, resolution then goes by
					// scheme.
					Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
					
					ConnectSessionIdManager csidm_inst = ConnectSessionIdManager.getInstance();
					
	                intent.addCategory(Intent.CATEGORY_BROWSABLE);
	                intent.setComponent(null);
					intent.putExtra(Params.CONNECT_B_TO_A_SESSION_ID, csidm_inst.getSessionId());
					intent.putExtra(Params.CONNECT_B_TO_A_BOOT_PARAMS, params);
					startActivity(intent);
            	}
            	catch (URISyntaxException ex)
            	{
                    DebugLog.d("BrowserActivity_startActivity", "Bad scheme " + url + "=" + ex.toString());
                    throw ex;
                }
                catch(ActivityNotFoundException ex2)
                {
                    DebugLog.d("BrowserActivity_startActivity", ex2.toString());
                    throw ex2;
                }
            }
	}
	/**
	 * Set in onResume when the launch extras carry a non-empty start-app value, and stays true for
	 * the rest of this instance.
	 */
	private boolean startApp;
	
	private SharedDataManager sharedDataManager;
	
	// pause時間の記録
	private long pauseTime;
	
	//Jannavi認証情報
	private static String Jannavi_Login_Time;
	/**
	 * Static, so the values from the last launch intent remain for later resumes and instances.
	 */
	private static String Jannavi_Login_Info;

	private static final boolean isAutoLogin = true;					//自動ログインを有効(true)にするのか判定する
	private static final String AUTO_LOGIN_FILE_NAME = "AutoLoginData";		//自動ログインするためのデータを保存

	private static boolean isSaveAutoLoginData;			//自動ログインデータを保存するのかを判定する

	private final boolean isDrawWebProgressDialog = false;		//WebProgressDialogの描写を行うのか判定
	private DialogEx webProgressDialog = null;					//WebView更新処理時にProgressDialogを出す
	/**
	 * Turned on by setStartedAppLog and cleared after the first successful send, so the start log
	 * goes out once until it is turned on again.
	 */
	private static boolean isStartedAppLog;			//アプリ起動ログを送信するのかを判定する
	/**
	 * Written as cookies by onPageStarted; set only through the static setters below.
	 */
	private static String m_petition_version = "0";
	private static int m_version = 0;
	private BrowserFooter browserFooter = null;
	
	private String cookieAutoLoginId = "";
	private String cookieAutoLoginPw = "";
	
	/**
	 * Shared across the process: after the first page with a session id, the new-user check is not
	 * repeated.
	 */
	private static boolean isResisterUseAppliLog = false;

	private String mPointPurchaseJumpNo="";
	private Bitmap mBmp = null;
	private ImageView m_LoadingView;
	private ImageView m_LoadingImage_01;
	private ImageView m_BackGroundView;
	private final boolean isWebFade = true;
    /**
     * isFading is true while the overlay is showing; isLoading is true from page start until the
     * page finishes or fails.
     */
    private boolean isFading = false;
    private boolean isLoading = false;
	
    private static final String LOG_API_CONNECT_APP_ID = "connect_app_id";
    private static final String LOG_API_CONNECT_SES_ID = "connect_session_id";

	//初回Googleアカウントの確認時の各種パラメータ
	String googleAccountAutoLoginId="";
	String googleAccountAutoLoginPw="";
	String googleAccountAutoLoginToken="";
    boolean isAccountActivityFinished = false;

    /**
     * アプリ起動ログを送信する
     */
    private void sendStartedAppLog(String connectAppId, String connectSessionId)
    {
    	DebugLog.d("sendStartedAppLog", "sendStartedAppLog(" + connectAppId + "," + connectSessionId + ")");
    	DebugLog.d("sendStartedAppLog", "isStartedAppLog:" + isStartedAppLog);
    	// Does nothing unless the log is turned on. The GET carries the app id and session id as
    	// query parameters. Only a non-null response clears the flag, so a failed send is tried
    	// again on the next start.
    	if(isStartedAppLog)
    	{
    		String sUrlApi = "https://api1.portal.example/index_api.php?branchId=PaymentApi&leafId=RecordLoginLog&" + LOG_API_CONNECT_APP_ID + "=" + connectAppId;
    		sUrlApi = sUrlApi + "&" + LOG_API_CONNECT_SES_ID + "=" + connectSessionId;
    		DebugLog.d("sendStartedAppLog", "sUrlApi:" + sUrlApi);
    		
    		// 送信に成功したら以降は送信しない
    		if(doGet(sUrlApi) != null)
    		{
    			isStartedAppLog = false;
    		}
    	}
    }

    public static void setStartedAppLog(boolean isStartedAppLog)
    {
    	DebugLog.d("sendStartedAppLog", "setStartedAppLog(" + isStartedAppLog + ")");
    	BrowserActivityBase.isStartedAppLog = isStartedAppLog;
    }

    public static void setPetitionVersion(String m_petition_version)
    {
    	BrowserActivityBase.m_petition_version = m_petition_version;
    }

    public static void setAppVersion(int m_version)
    {
    	BrowserActivityBase.m_version = m_version;
    }

    private String doGet(String url)
    {
    	DebugLog.d("sendStartedAppLog", "doGet(" + url + ")");
    	try
    	{
    		// Reads the outcome from the Message that send returns. A false success flag or any
    		// exception gives null.
    		Message message = new WebRequestor(url, "GET", null, null).send();
    		if(message.getData().getBoolean("http_post_success"))
    		{
    			return message.getData().getString("http_response");
    		}
    	}
    	catch(Exception e)
    	{
    		// 失敗時はnullを返す
    	}
    	return null;
    }

    public void loadUrlWithConnectAppId(String url)
    {
    	DebugLog.d("BrowserActivity_loadUrlWithConnectAppId", "url=" + url);
    	// Attaches or removes the bridge before the POST, so the new page starts with the right
    	// interface. The footer cookie is set for the bare URL, while the request goes to the URL
    	// with the app id added.
    	setJavascriptInterface(url);
    	browserFooter.setCookie(url);
    	String sendUrl = URLBase.addConnectAppId(url, getConnectAppId());
    	webView.postUrl(sendUrl, URLBase.setWebPostData(null));
    }
    
    // 次に読み込むページがConnectのドメインの場合だけ、JavaScriptからアプリを呼べるようにする
    private void setJavascriptInterface(String url)
    {
    	if(webViewClient.globalInfo_checkDomain(url))
    	{
    		webView.addJavascriptInterface(this, "android");
    	}
    	else
    	{
    		webView.removeJavascriptInterface("android");
    	}
    }

    private void saveAutoLoginData(String autoData)
    {
        // Only the first non-empty save after onCreate takes effect. A null or empty value returns
        // early and leaves the flag set.
        if(isSaveAutoLoginData)
        {
            DebugLog.d("saveAutoLoginData", "saveData : " + autoData);

            if(autoData == null || autoData.equals(""))
            {
            	return;
            }
            
            // リトライしない
            boolean isSD = SDCardManager.writeSDCardData(autoData, AUTO_LOGIN_FILE_NAME);
            
            // Writes to the SD card first and falls back to shared preferences only when the SD
            // write reports failure.
            if(! isSD)// SDカード書き込みに失敗した場合
            {
                sharedDataManager.writePreferencesData(autoData, AUTO_LOGIN_FILE_NAME);
            }
            isSaveAutoLoginData = false;									//自動ログインデータ保存フラグをfalseにセット
        }
    }
    
	/**
     * クッキーからログインIDとパスワードのパース
     * @param cookie
     */
    private void parseAutoLoginCookie(String cookie) {

        if(cookie != null)
        {
	        // Each ';'-separated pair must split into exactly two parts on '=', so a value
	        // containing '=' is skipped. For example, trans_data_id=abc; trans_data_pw=x=y sets
	        // only the id. A later pair overwrites an earlier one with the same name.
	        String token1[] = cookie.split(";");
	        for(int i=0;i<token1.length;i++) {
	        	token1[i]=token1[i].trim();
	        	DebugLog.d("parseCookie","i="+i+"   " + token1[i]);
		        String token2[] = token1[i].split("=");
		        if(token2.length==2)
		        {
			        if(token2[0].equals("trans_data_id"))
			        {
			        	cookieAutoLoginId = token2[1];
			        }
			        if(token2[0].equals("trans_data_pw"))
			        {
			        	cookieAutoLoginPw = token2[1];
			        }
		        }
	        }
        }
    }
    
    //画面サイズ変更
    public void onConfigurationChanged(Configuration config) {
    	super.onConfigurationChanged(config);
    	// Lays out the views again for the new orientation.
    	OrientationSetting(config);
    }
    
   	/**
   	 * Sizes everything against a 480-pixel reference. The rate is screen height/480 in landscape
   	 * and width/480 in portrait, and it scales the logo (30), icon bar (80), icon panel (230),
   	 * buttons (75) and paddings (2). Example: 1080 pixels gives rate 2.25, so a button is
   	 * (int)(75*2.25)=168 pixels.
   	 */
   	private void OrientationSetting(Configuration config) {
   		FrameLayout IconLinkBase = findViewById(R.id.layout_iconlink_base);
   		FrameLayout IconLink = findViewById(R.id.layout_iconlink);
		
   	    LinearLayout  footerBaseLine = findViewById(R.id.footerBaseLine);
   	    LinearLayout footerLine1 = findViewById(R.id.footerLine_1);
   	    LinearLayout footerLine2 = findViewById(R.id.footerLine_2);
   	    LinearLayout footerLine3 = findViewById(R.id.footerLine_3);
		
		// All 24 footer buttons get the same square size, 75*rate, in both orientations.
		int IconId[] = new int[]{R.id.footerButton1, R.id.footerButton2, R.id.footerButton3, R.id.footerButton4, R.id.footerButton5, 
				R.id.footerButton6, R.id.footerButton7, R.id.footerButton8, R.id.footerButton9, R.id.footerButton10, 
				R.id.footerButton11, R.id.footerButton12, R.id.footerButton13, R.id.footerButton14, R.id.footerButton15, 
				R.id.footerButton16, R.id.footerButton17, R.id.footerButton18, R.id.footerButton19, R.id.footerButton20, 
				R.id.footerButton21, R.id.footerButton22, R.id.footerButton23, R.id.footerButton24};

        WindowManager windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
        if (windowManager != null)
        {
        	Display disp = windowManager.getDefaultDisplay();
            
            int width = disp.getWidth();
            int height = disp.getHeight();
            
            // Stays 1.0 when the orientation is neither landscape nor portrait; only the
            // background is changed then, and the footer scales at 1.
            float rate = 1.0f;
            
            //背景設定
        	FrameLayout.LayoutParams outLpBG = new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);
            // The background keeps a fixed 255-pixel bottom margin in every orientation.
            outLpBG.setMargins(0, 0, 0, 255);
            m_BackGroundView.setLayoutParams(outLpBG);
            
	        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE)
	        {
	        	DebugLog.tojo("BrowserActivity", "OrientationSetting_landscape");
	        	// In landscape the page is pillarboxed, with width/6 on each side; for example,
	        	// 1920 wide gives 320 pixels.
	        	int padding = width/6;
	        	
	        	rate = ((float)height / (float)480);
	        	
	        	Bitmap bitmap_GapLeft = BitmapFactory.decodeResource( getResources(), R.drawable.bg_side01);
	        	// The side images are scaled to the display height, keeping their aspect ratio. A
	        	// margin of padding-bmpWidth puts each image's inner edge against the web view.
	        	float bmpRate = (float)(disp.getHeight())/bitmap_GapLeft.getHeight();
	        	int bmpWidth=(int)(bitmap_GapLeft.getWidth()*bmpRate);

	        	FrameLayout.LayoutParams outLp3 = new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT,Gravity.NO_GRAVITY);
	            outLp3.setMargins(padding,0,padding,0);
	            webView.setLayoutParams(outLp3);
	            m_LoadingView.setLayoutParams(outLp3);
	            
	            FrameLayout.LayoutParams outLp_Loading = new FrameLayout.LayoutParams((int)(30 * rate),(int)(30 * rate),Gravity.BOTTOM);
	            // Uses the measured web view and logo sizes, which are 0 before the first layout
	            // pass. The logo lands 12 pixels in from the web view's corner only once those
	            // sizes are known.
	            outLp_Loading.setMargins(webView.getWidth() + padding - m_LoadingImage_01.getWidth()-12 , 0, 0, 12);
	            m_LoadingImage_01.setLayoutParams(outLp_Loading);
	        	
	        	ImageView gap = findViewById(R.id.GapLeft);
	        	gap.setVisibility(View.VISIBLE);
	            FrameLayout.LayoutParams outLpL = new FrameLayout.LayoutParams(bmpWidth, disp.getHeight(), Gravity.START);
	            outLpL.setMargins(padding-bmpWidth,0,0,0);
	            gap.setLayoutParams(outLpL);

	        	gap = findViewById(R.id.GapRight);
	        	gap.setVisibility(View.VISIBLE);
	            FrameLayout.LayoutParams outLpR = new FrameLayout.LayoutParams(bmpWidth, disp.getHeight(), Gravity.END);
	            outLpR.setMargins(0,0,padding-bmpWidth,0);
	            gap.setLayoutParams(outLpR);
	        	
	        	// In landscape the icon bar is a right-hand column 80*rate wide, with the footer
	        	// lines stacked vertically.
	        	FrameLayout.LayoutParams outLp = new FrameLayout.LayoutParams((int)(80 * rate),LayoutParams.FILL_PARENT,Gravity.END);
	        	IconLinkBase.setLayoutParams(outLp);
	    		IconLinkBase.setBackgroundResource(R.drawable.iconlink_bg_ls);
	    		
	    		//フッターのパディング調整
		   	    footerBaseLine.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT));
		        footerBaseLine.setPadding((int)(2 * rate),0,0,0);
		        footerBaseLine.setOrientation(LinearLayout.VERTICAL);
		        
		        FrameLayout.LayoutParams linkLp = new FrameLayout.LayoutParams((int)(230 * rate),LayoutParams.FILL_PARENT,Gravity.END);
		        IconLink.setLayoutParams(linkLp);
		        IconLink.setBackgroundResource(R.drawable.iconlink_bg_ls);
	    		

		   	    footerLine1.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.FILL_PARENT,Gravity.START));
		   	    footerLine1.setGravity(Gravity.START);
		   	    footerLine1.setPadding((int)(2 * rate),0,0,0);
		   	    footerLine1.setOrientation(LinearLayout.VERTICAL);
	    		
		   	    footerLine2.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.FILL_PARENT,Gravity.CENTER));
		   	    footerLine2.setGravity(Gravity.CENTER);
		   	    footerLine2.setPadding(0,0,0,0);
		   	    footerLine2.setOrientation(LinearLayout.VERTICAL);
	    	    
		   	    footerLine3.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT, Gravity.END));
		   	    footerLine3.setGravity(Gravity.END);
		   	    footerLine3.setPadding(0,0,(int)(2 * rate),0);
		   	    footerLine3.setOrientation(LinearLayout.VERTICAL);
		   	    
		   	    
	            for(int i=0;i < IconId.length;i++)
	    		{
	    			IconLinkButton iconLinkButton = findViewById(IconId[i]);
	    			//relativeLayoutは縦サイズ指定
	    			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int)(75 * rate), (int)(75 * rate));
	    			iconLinkButton.setLayoutParams(params);
	    		}
	        }
	        else if (config.orientation == Configuration.ORIENTATION_PORTRAIT)
	        {
	        	DebugLog.tojo("BrowserActivity", "OrientationSetting_portrait");

	        	rate = ((float)width / (float)480);
	        	
	        	FrameLayout.LayoutParams outLp = new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT,Gravity.NO_GRAVITY);
	            // Portrait reserves 80*rate pixels at the bottom for the footer bar; for example,
	            // 180 pixels at 1080 wide.
	            outLp.setMargins(0, 0, 0, (int)(80 * rate));
	            webView.setLayoutParams(outLp);
	            m_LoadingView.setLayoutParams(outLp);
	            
	            outLp = new FrameLayout.LayoutParams((int)(30 * rate),(int)(30 * rate),Gravity.END);
	            // Same measured-size dependence as in landscape: the logo's top margin is right
	            // only after the web view has a height.
	            outLp.setMargins(0, webView.getHeight() - m_LoadingImage_01.getHeight()-12,12, 0);
	            m_LoadingImage_01.setLayoutParams(outLp);
	            

	        	ImageView gap = findViewById(R.id.GapLeft);
	        	// The side images are shown only in landscape.
	        	gap.setVisibility(View.INVISIBLE);
	        	
	        	gap = findViewById(R.id.GapRight);
	        	gap.setVisibility(View.INVISIBLE);
	            
	            outLp = new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT,(int)(80 * rate), Gravity.BOTTOM);
	            IconLinkBase.setLayoutParams(outLp);
	    		IconLinkBase.setBackgroundResource(R.drawable.iconlink_bg);
	    		
	    		//フッターのパディング調整
		   	    footerBaseLine.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT));
		        footerBaseLine.setPadding(0,(int)(2 * rate),0,0);
		        footerBaseLine.setOrientation(LinearLayout.HORIZONTAL);
		        
		        outLp = new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT,(int)(230 * rate), Gravity.BOTTOM);
		        IconLink.setLayoutParams(outLp);
		        IconLink.setBackgroundResource(R.drawable.iconlink_bg);

		   	    footerLine1.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT,Gravity.TOP));
		   	    footerLine1.setGravity(Gravity.TOP);
		   	    footerLine1.setPadding(0,(int)(2 * rate),0,0);
		   	    footerLine1.setOrientation(LinearLayout.HORIZONTAL);
	    		
		   	    footerLine2.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT,Gravity.CENTER));
		   	    footerLine2.setGravity(Gravity.CENTER);
		   	    footerLine2.setPadding(0,0,0,0);
		   	    footerLine2.setOrientation(LinearLayout.HORIZONTAL);
	    	    
		   	    footerLine3.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
		   	    footerLine3.setGravity(Gravity.BOTTOM);
		   	    footerLine3.setPadding(0,0,0,(int)(2 * rate));
		   	    footerLine3.setOrientation(LinearLayout.HORIZONTAL);
		   	    
		   	    
	    		for(int i=0;i < IconId.length;i++)
	    		{
	    			IconLinkButton iconLinkButton = findViewById(IconId[i]);
	    			//relativeLayoutは横サイズ指定が普通
	    			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int)(75 * rate), (int)(75 * rate));
	    			iconLinkButton.setLayoutParams(params);
	    		}
	        }
	        // Passes the scale to the footer before it rebuilds, so setFooter uses the new rate.
	        browserFooter.m_footerRate = rate;
	        browserFooter.setFooter();
    	}
    }
	
	// -----------------------------------------------------------------------
	// アプリ固有処理
	// -----------------------------------------------------------------------
	@JavascriptInterface
	public void startPayment(String connectAppId) 
	{
	}
	
	@JavascriptInterface
	public void startSubScriptionPayment(String connectAppId) 
	{
	}
	
	@JavascriptInterface
	public void startRestore() 
	{
	}
	
	@JavascriptInterface
	public void startSubScriptionRestore() 
	{
	}
}

/*
 * Runs point and subscription purchases through the Play Billing library and a backend HTTP API as
 * a singleton state machine on the main thread. Each entry point sets the purchase context, marks
 * the manager busy and posts SCENE_STATUS ordinals to a Handler that calls one step method per
 * scene; billing and HTTP callbacks then post or call the next step. continueFuncs stores one-shot
 * follow-up scenes, so the same item-list fetch can lead to ordering a payment ID or to a restore.
 * restorePurchases feeds the server restore step, and purchases feeds crediting, consuming or
 * acknowledging, each drained head first. setup must come before any entry point, and clear makes
 * later callbacks return early.
 */
package jp.co.bririnix.jannavi.pointpurchase_v3;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.webkit.WebView;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.co.bririnix.android.connect.DebugLog;
import jp.co.bririnix.android.connect.R;
import jp.co.bririnix.android.connect.net.HttpHandler;
import jp.co.bririnix.android.connect.net.JSONParam;
import jp.co.bririnix.android.connect.net.WebRequestor;
import jp.co.bririnix.android.connect.util.Base64;
import jp.co.bririnix.jannavi.ApiUrlString;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PointPurchaseManager {
    // コンティニューファンクション
    private final Integer _CONTINUE_QUERYSKUDETAILS = 0;
    private final Integer _CONTINUE_CONNECTGETITEMLIST = 1;
    /**
     * Each key maps to the scene to post once that asynchronous step succeeds. doContinueFunc
     * removes the entry before posting, so an entry fires at most once, and finish and clear empty
     * the whole map between runs.
     */
    private HashMap<Integer, SCENE_STATUS> continueFuncs = new HashMap<Integer, SCENE_STATUS>();

    // リクエストコード
    public static final int REQUEST_CODE = 1001;

    // Manager 用定数類
    private static final String REPLACE_APP_NAME = "%app_name";

    // アプリ側定数類
    private static final String ITEM_TYPE_INAPP = "inapp";
    private static final String ITEM_TYPE_SUBS = "subs";
    /**
     * Product type IDs sent to the backend as productTypeId. connectAddPoint also compares them
     * with the productTypeId in the credit reply to choose the success message.
     */
    private static final String PRODUCT_TYPE_INAPP = "2";
    private static final String PRODUCT_TYPE_SUBS = "9";

    // 状態
    private enum SCENE_STATUS {
        CONNECT_SEND_KPI,
        AGREEMENT_FOR_USE,
        CHECK_RESTORE_POINT,
        CONNECT_RESTORE_POINT,
        CONNECT_GET_ITEM_LIST,
        CONNECT_GET_PURCHASE_HISTORY,
        WAIT_SELECT_ITEM,
        CONNECT_ORDER_PAYMENT_ID,
        GOOGLE_GET_BUY_INTENT,
        CONNECT_ADD_POINT,
        CHECK_SUBSCRIPTION,
        CHECK_PROCESSING,
        FINISH,
    }

    // シングルトン対応
    private static PointPurchaseManager instance = null;
    /**
     * Builds the single instance lazily on the first call. getInstance returns null until then and
     * again after clearInstance.
     */
    public static PointPurchaseManager createInstance() {
        if ( instance == null ) {
            instance = new PointPurchaseManager();
        }
        return instance;
    }
    public static PointPurchaseManager getInstance() {
        return instance;
    }
    /**
     * True only when an instance exists and getUseable holds, meaning setup is done, not cleared,
     * the app ID matches, no run is in progress and the billing connection reported OK.
     */
    public static boolean canUseNow() {
        return ( instance != null && instance.getUseable() );
    }
    /**
     * Releases the instance's resources before dropping the reference, so a later createInstance
     * builds a fresh manager that needs setup again.
     */
    public static void clearInstance() {
        if ( instance != null ) {
            instance.clear();
            instance = null;
        }
    }
    /**
     * The Listener is created once per manager and handed to every BillingClient that
     * createBillingClient builds, as both the purchases listener and the connection state
     * listener.
     */
    private PointPurchaseManager() {
        listener = new Listener(this);
    }

    // 設定関係
    private Activity activity = null;
    private WebView webView = null;
    private String appId = null;
    private Resources resources = null;
    /**
     * setuped becomes true only after setup has read an app ID and built the Handler. cleared is
     * set by clear and checked at the start of the callbacks, so work stops after teardown.
     */
    private boolean setuped = false;
    private boolean cleared = false;
    /**
     * True from an entry point until finish. While it is true, resetActivity ignores new
     * activities and getUseable rejects new entry points.
     */
    private boolean processing = false;
    private Listener listener = null;

    // 購入システム関係
    private String connectSessionId = null;
    private CustomProgressDialog customProgressDialog = null;
    private AlertDialog alertDialog = null;
    /**
     * Main-looper Handler built by createHandler that runs each scene step.
     */
    private Handler handler = null;
    private BillingClient billingClient = null;
    /**
     * Set by Listener.onBillingSetupFinished on an OK result and reset whenever onResetActivity
     * starts building a new client.
     */
    private boolean billingClientSetuped = false;
    private final String pointPurchaseJumpNo = null;

    /**
     * The product ID being bought, or "" during restores. skuDetails holds the matching store
     * details that launchBillingFlow needs, and paymentId comes from the NewInitBuyHistory reply.
     */
    private String sku = null;
    private SkuDetails skuDetails = null;
    private String paymentId = null;
    private String itemType = ITEM_TYPE_INAPP;          // SKUタイプ (inapp or subs)
    private String productType = PRODUCT_TYPE_INAPP;    // product type (2 or 9)
    /**
     * Product count from the last item-list reply. pointList holds three strings per product: type
     * ID, product code and name.
     */
    private int pointListRespArrayLen = 0;
    private String[] pointList = null;

    /**
     * purchases holds purchases waiting to be credited (in-app) or acknowledged (subscriptions).
     * restorePurchases holds store purchases waiting for the restore endpoint.
     */
    private LinkedList<Purchase> purchases = new LinkedList<Purchase>();
    private LinkedList<Purchase> restorePurchases = new LinkedList<Purchase>();

    // アクセサ
    public boolean getUseable() {
        // All four checks must pass. The billing checks matter because createBillingClient runs
        // asynchronously and the connection only counts as ready after onBillingSetupFinished
        // reports OK.
        return ( getValid() && !getProcessing() && billingClient != null && billingClientSetuped );
    }
    public boolean getValid() {
        // The order matters: setuped and !cleared are checked first, so getAppIDValid only runs
        // while appId holds the value that setup read. clear sets appId to null.
        return ( setuped && !cleared && getAppIDValid() );
    }
    public boolean getAppIDValid() {
        // True only when appId equals the literal "1001". Otherwise onResetActivity builds no
        // billing client, so getUseable stays false and no entry point runs.
        return ( appId.equals( "1001" ) );
    }
    public boolean getProcessing() {
        return processing;
    }
    public void setConnectSessionId( String sessionId ) {
        connectSessionId = sessionId;
    }
    public void setWebView( WebView view ) {
        webView = view;
    }
    private void setProcessing( boolean processing ) {
        // Posts CHECK_PROCESSING only on an actual change, so repeated setProcessing(false) calls
        // from several end paths do not touch the dialog again.
        if ( this.processing != processing ) {
            this.processing = processing;
            handler.sendEmptyMessage(SCENE_STATUS.CHECK_PROCESSING.ordinal());
        }
    }

    /**
     * Runs through CHECK_PROCESSING on the main-looper Handler so the dialog is only touched on
     * the UI thread. customProgressDialog must already exist, which onResetActivity ensures.
     */
    private void checkProcessing() {
        if ( processing ) {
            customProgressDialog.show();
        } else {
            customProgressDialog.hide();
        }
    }

    // 設定
    public void setup( Activity setActivity ) {
        // Runs only once. A null activity or a null app ID leaves setuped false, so a later call
        // can try again.
        if ( !setuped ) {
            if ( setActivity != null ) {
                appId =  setActivity.getString(R.string.connect_app_id);
                if ( appId == null ) {
                    return;
                }
                resetActivity(setActivity);
                createHandler();
                setuped = true;
            }
        }
    }

    /**
     * Ignored for a null or unchanged activity and while a run is in progress, so dialogs and the
     * billing flow keep the same activity until finish.
     */
    public void resetActivity( Activity setActivity ) {
        if ( setActivity != null && activity != setActivity ) {
            if ( !getProcessing() ) {
                activity = setActivity;
                resources = activity.getResources();
                onResetActivity();
            }
        }
    }

    /**
     * Marks the client not ready at once. Then, on the main thread, it rebuilds the progress
     * dialog and the billing client for the new activity, because both are created with the
     * activity they belong to.
     */
    private void onResetActivity() {
        billingClientSetuped = false;

        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // clear may run before this posted task does, in which case nothing is rebuilt.
                if ( cleared ) {
                    return;
                }
                if ( customProgressDialog != null ) {
                    customProgressDialog.dismiss();
                }
                customProgressDialog = new CustomProgressDialog( activity );
                customProgressDialog.setCancelable( false );

                // Without a matching app ID no BillingClient exists, and billingClientSetuped
                // stays false.
                if ( getAppIDValid() ) {
                    createBillingClient();
                }
            }
        });
    }

    // billing client系
    private void createBillingClient() {
        // Ends any earlier connection first so only one client is live. skuDetails is dropped
        // because it was obtained through the old client. The result of startConnection arrives in
        // Listener.onBillingSetupFinished.
        clearBillingClient();
        skuDetails = null;

        // BillingClient生成
        billingClient = BillingClient.newBuilder( activity )
                .setListener( listener )
                .enablePendingPurchases()
                .build();

        // クライアント起動
        billingClient.startConnection( listener );
        DebugLog.d("BillingLibrary", "BillingClient startConnection");

    }

    private void clearBillingClient() {
        if ( billingClient != null ) {
            billingClient.endConnection();
            billingClient = null;
        }
    }

    /**
     * Precondition: index must be registered, because get would return null and ordinal() would
     * throw. The entry is removed before posting, so a duplicate reply cannot post the scene
     * twice.
     */
    private void doContinueFunc( Integer index ) {
        int nextSceneNumber = continueFuncs.get( index ).ordinal();
        continueFuncs.remove( index );
        handler.sendEmptyMessage( nextSceneNumber );
    }
    /**
     * Unlike doContinueFunc, this accepts a key that is not present.
     */
    private void removeContinueFunc( Integer index ) {
        if ( continueFuncs.containsKey( index ) ) {
            continueFuncs.remove( index );
        }
    }

    /**
     * Every condition must hold: a connected client and a non-null, non-empty SKU, item type and
     * payment ID. Restore runs set sku to "", so they can never reach the billing flow through
     * this check.
     */
    private boolean canBilling(String skuID, String itemType, String paymentId ) {
        return ( billingClient.isReady() && skuID != null && !skuID.equals("")
                && itemType != null && !itemType.equals("") && paymentId != null
                && !paymentId.equals(""));
    }

    /******* スレッドの生成 *******/
    @SuppressLint("HandlerLeak")
    private void createHandler() {
        // Every scene runs on the main looper in posting order, so steps triggered from billing or
        // HTTP callback threads are serialized here.
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage( Message msg ) {
                // After clear, messages that were already queued are dropped here.
                if ( cleared ) {
                    return;
                }
                SCENE_STATUS scene = SCENE_STATUS.values()[msg.what];
                DebugLog.d("PointPurchaseManager", "handleMessage " + scene);

                // 不正端末対応
                if ( scene != SCENE_STATUS.FINISH ) {
                    if ( checkTerminalIllegal() ) {
                        popupTerminalIllegalDialog();
                        return;
                    }
                }

                switch ( scene ) {
                    case CONNECT_SEND_KPI:
                        // KPI送信
                        connectSendKPI();
                        break;
                    case AGREEMENT_FOR_USE:
                        // 利用承諾画面
                        popupAgreementDialog();
                        break;
                    case CHECK_RESTORE_POINT:
                        // 未処理の決済がないかの確認処理
                        checkRestorePoint();
                        break;
                    case CONNECT_RESTORE_POINT:
                        // 未処理の決済がないかの確認処理
                        connectRestorePoint();
                        break;
                    case CONNECT_GET_ITEM_LIST:
                        // ポイントリスト取得
                        connectGetItemList();
                        break;
                    case CONNECT_GET_PURCHASE_HISTORY:
                        // 履歴参照処理
                        connectGetPurchaseHistory();
                        break;
                    case CONNECT_ORDER_PAYMENT_ID:
                        // ペイメントID取得
                        connectOrderPaymentId();
                        break;
                    case GOOGLE_GET_BUY_INTENT:
                        // GetBuyIntent
                        startInAppBilling();
                        break;
                    case CONNECT_ADD_POINT:
                        // ポイント加算
                        connectAddPoint();
                        break;
                    case CHECK_SUBSCRIPTION:
                        // 購読
                        checkSubscription();
                        break;
                    case CHECK_PROCESSING:
                        // processing時の画面表示用
                        checkProcessing();
                        break;
                    case FINISH:
                        // 終了処理
                        finish();
                        break;
                    default:
                        break;
                }
            }
        };
    }

    // SKUに対するDetailを取得する
    private void querySkuDetails(SCENE_STATUS scene) {

        // Records which scene to post once the matching SkuDetails arrive. Both purchase entry
        // points pass CONNECT_GET_ITEM_LIST.
        continueFuncs.put( _CONTINUE_QUERYSKUDETAILS, scene );

        // SKUリストを作成
        List<String> skuLists = new ArrayList<>();
        // Only the current sku is queried, and Listener.onSkuDetailsResponse looks for exactly
        // that ID in the reply.
        skuLists.add(sku);

        // SKU Details作成(結合ライブラリから)
        SkuDetailsParams.Builder skuDetailsParams = SkuDetailsParams.newBuilder();
        // Any itemType other than the in-app constant queries subscription details. The reply goes
        // to the shared Listener rather than to a local callback.
        if ( itemType == ITEM_TYPE_INAPP ) {
            skuDetailsParams.setSkusList(skuLists).setType( BillingClient.SkuType.INAPP );
        } else {
            skuDetailsParams.setSkusList(skuLists).setType( BillingClient.SkuType.SUBS );
        }

        // リクエスト
        billingClient.querySkuDetailsAsync( skuDetailsParams.build(), listener );
    }

    /******* 通信を行う *******/
    private void connectGetItemList() {
        // Fetches the product list from the backend for the current product type. A successful
        // reply resumes whichever scene the entry point registered under
        // _CONTINUE_CONNECTGETITEMLIST.
        String postUrl = ApiUrlString.getPrefixApiUrl() + "GetItemList";
        DebugLog.d("PointPurchaseManager", "postUrl : " + postUrl);
        Log.d("BillingLibrary", "postUrl: " + postUrl);

        // httpパラメータ作成
        Map<String, String> nameValuePairs = new HashMap<String, String>();

        // 共通：アプリID
        nameValuePairs.put("connectAppId", appId);

        // 詳細：ロケール
        nameValuePairs.put("locale", Locale.getDefault().toString());

        // 購入：課金アイテムタイプ
        nameValuePairs.put("productTypeId", productType);

        // 購入：決済区分
        nameValuePairs.put("paymentType", "googlePlay");

        HttpHandler handler = new HttpHandler() {
            // 正常終了時.
            public void onPostCompleted(String response) {
                if ( cleared ) {
                    return;
                }
                DebugLog.d("PointPurchaseManager", "postCompleted response : " + response);
                Log.d("BillingLibrary", "onPostCompleted: " + response);
                // An empty or null body counts as a network error, not as an empty list.
                if (response != null && !response.equals("")) {

                    // 受信
                    String respondFlag;
                    JSONParam jsonParam = new JSONParam(response);
                    respondFlag = jsonParam.getResponseData("respondFlag");
                    // respondFlag "1" means success. Any other flag ends the run through finish
                    // without a dialog.
                    if ( respondFlag.equals("1") ) {
                        // 結果を文字列配列にして格納する
                        // 配列インデックスの規約
                        // list[ 3 * n + 0 ] : 商品タイプID
                        // list[ 3 * n + 1 ] : 商品コード
                        // list[ 3 * n + 2 ] : 商品名
                        int respArrayLen = jsonParam.getResponseArrayLength("productData");

                        // ポイントリスト配列を再生成
                        pointListRespArrayLen = respArrayLen;
                        pointList = new String[ respArrayLen * 3 ];
                        for ( int i = 0; i < respArrayLen; ++i ) {
                            pointList[ i * 3 + 0 ] = jsonParam.getResponseData("productData", i, "productTypeId");
                            pointList[ i * 3 + 1 ] = jsonParam.getResponseData("productData", i, "productCode");
                            pointList[ i * 3 + 2 ] = jsonParam.getResponseData("productData", i, "productName");
                            DebugLog.d("PointPurchaseManager", "ITEMLIST JSON Product Data Check " + i + "->" + pointList[ i * 3 + 0 ] + ":" + pointList[ i * 3 + 1 ] + ":" + pointList[ i * 3 + 2 ] );
                        }
                        // Posts CONNECT_ORDER_PAYMENT_ID for purchase runs or CHECK_RESTORE_POINT
                        // for restore runs, as registered by the entry point.
                        doContinueFunc(_CONTINUE_CONNECTGETITEMLIST);
                    } else {
                        // 利用不可の場合
                        finish();
                        return;
                    }
                } else {
                    // 通信エラー
                    popupNetErrorDialog(SCENE_STATUS.CONNECT_GET_ITEM_LIST);
                }
            }

            // 異常終了時.
            public void onPostFailed(String response) {
                if ( cleared ) {
                    return;
                }
                DebugLog.d("PointPurchaseManager", "postFailed response : " + response);
                popupNetErrorDialog(SCENE_STATUS.CONNECT_GET_ITEM_LIST);
            }
        };
        WebRequestor.request(postUrl, "POST", nameValuePairs, handler);
    }

    /**
     * Asks the store for purchases it still holds for the current item type and queues them for
     * server restore.
     */
    private void checkRestorePoint() {
        // 未処理の決済がないか確認する
        String skuType = BillingClient.SkuType.INAPP;
        // itemType is compared by reference with the constants. A value matching neither leaves
        // skuType null.
        if ( itemType == ITEM_TYPE_INAPP ) {
            skuType = BillingClient.SkuType.INAPP;
        } else if ( itemType == ITEM_TYPE_SUBS ) {
            skuType = BillingClient.SkuType.SUBS;
        } else {
            skuType = null;
        }

        PurchasesResponseListener responseListener = new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                if ( cleared ) {
                    return;
                }
                int resultCode = billingResult.getResponseCode();
                Log.d("BillingLibrary", "onQueryPurchasesResponse: " + resultCode );
                // On a failed query or a null list, the dialog's OK posts
                // CONNECT_GET_PURCHASE_HISTORY, which ends the run after the history request.
                if ( resultCode != BillingClient.BillingResponseCode.OK || purchases == null ) {
                    popupAlertDialog("決済履歴の確認が出来ませんでした。\n電波の良い所で再度お試し下さい。",
                            resources.getString(R.string.PointPurchase_dialog_end_WLpointAdd_button_OK),
                            null, SCENE_STATUS.CONNECT_GET_PURCHASE_HISTORY, null);
                    return;
                }
                // 状態を消去しておく
                restorePurchases.clear();
                restorePurchases.addAll( purchases );
                PointPurchaseManager.this.purchases.clear();
                // No store purchases: the user is told so, and OK leads to the history request and
                // then finish.
                if ( restorePurchases.isEmpty() ) {
                    popupAlertDialog("未処理の決済はありませんでした",
                            resources.getString(R.string.PointPurchase_dialog_end_WLpointAdd_button_OK),
                            null, SCENE_STATUS.CONNECT_GET_PURCHASE_HISTORY, null );
                    return;
                } else {
                    handler.sendEmptyMessage(SCENE_STATUS.CONNECT_RESTORE_POINT.ordinal());
                }
            }
        };

        billingClient.queryPurchasesAsync( skuType, responseListener );

    }

    /**
     * Registers the intended purchase with the backend to obtain paymentId. On success it calls
     * startInAppBilling directly rather than posting a scene.
     */
    private void connectOrderPaymentId() {
        String postUrl = ApiUrlString.getPrefixApiUrl() + "NewInitBuyHistory";
        DebugLog.d("PointPurchaseManager", "postUrl : " + postUrl);
        Log.d("BillingLibrary", "postUrl: " + postUrl);

        // httpパラメータ作成
        Map<String, String> nameValuePairs = new HashMap<String, String>();

        // 共通：セッションID・アプリID
        String nonSafetySku;
        // A null sku is sent as an empty productCode.
        if ( sku == null ) {
            nonSafetySku = "";
        } else {
            nonSafetySku = sku;
        }
        nameValuePairs.put("connectSessionId", connectSessionId);
        nameValuePairs.put("connectAppId", appId);
        nameValuePairs.put( "productTypeId", productType );
        nameValuePairs.put( "productCode", nonSafetySku );

        // 詳細：ロケール
        nameValuePairs.put("locale", Locale.getDefault().toString());

        // 購入：決済区分
        nameValuePairs.put("paymentType", "googlePlay");

        HttpHandler handler = new HttpHandler() {
            // 正常終了時.
            public void onPostCompleted(String response) {
                if ( cleared ) {
                    return;
                }
                DebugLog.d("PointPurchaseManager", "postCompleted response : " + response);
                Log.d("BillingLibrary", "onPostCompleted: " + response);
                if (response != null && !response.equals("")) {
                    try {
                        // 詳細データ取り出し
                        JSONObject jsonObject = new JSONObject(response);

                        // 応答の最初にあるべきフラグ
                        String respondFlag = jsonObject.getString("respondFlag");
                        if (respondFlag.equals("1")) {
                            // getString throws JSONException when nonce or paymentId is missing,
                            // which leads to the retry dialog. The nonce is only logged.
                            String nonce = jsonObject.getString("nonce");
                            DebugLog.d("PointPurchaseManager", "NONCE 00-> " + nonce);
                            paymentId = jsonObject.getString("paymentId");
                        } else {
                            // A non-"1" flag offers Retry, which re-posts CONNECT_ORDER_PAYMENT_ID
                            // and requests a fresh payment ID.
                            popupNetErrorDialog(SCENE_STATUS.CONNECT_ORDER_PAYMENT_ID);
                            return;
                        }
                    } catch (JSONException e) {
                        DebugLog.e("PointPurchaseManager", "exception in analyzing json str" + e);
                        popupNetErrorDialog(SCENE_STATUS.CONNECT_ORDER_PAYMENT_ID);
                        return;
                    }

                    // 成功した場合のみ
                    startInAppBilling();
                } else {
                    // 通信エラー
                    popupNetErrorDialog(SCENE_STATUS.CONNECT_ORDER_PAYMENT_ID);
                }
            }

            // 異常終了時.
            public void onPostFailed(String response) {
                if ( cleared ) {
                    return;
                }
                DebugLog.d("AccountActivity", "postFailed response : " + response);
                popupNetErrorDialog(SCENE_STATUS.CONNECT_ORDER_PAYMENT_ID);
            }
        };
        WebRequestor.request(postUrl, "POST", nameValuePairs, handler);
    }

    private void startInAppBilling() {
        // Ends the run instead of launching when skuDetails is missing or canBilling fails.
        // Otherwise it attaches paymentId as the account identifier and opens the store purchase
        // screen. The outcome arrives in Listener.onPurchasesUpdated.
        if ( skuDetails == null || !canBilling(sku, itemType, paymentId) ) {
            DebugLog.e("PointPurchaseManager", "Can't start Billing. mSku = " + sku
                    + " mItemType = " + itemType + " mPaymentId = "
                    + paymentId);
            finish();
            return;
        }

        // 購入リクエストの生成
        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setObfuscatedAccountId( paymentId )
                .setSkuDetails( skuDetails )
                .build();

        // 購入フロー起動
        billingClient.launchBillingFlow(activity, billingFlowParams);
    }

    // [0] : JSON形式の購入データ
    // [1] : 署名データ
    // [2] : productId (取り出せなかった場合は空文字)
    private String[] createPurchaseData(Purchase purchase) {
        // Example: a purchase whose JSON has no productId yields [json, signature, ""]. Every
        // caller ends the run when slot 2 is empty.
        String[] arrayData = new String[3];

        // JSON形式のデータ
        arrayData[0] = purchase.getOriginalJson();

        // 署名データ base64形式
        arrayData[1] = purchase.getSignature();

        // productId 抜き出し (失敗しても落ちないようにする)
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject( arrayData[0] );
            // optString gives "" for a missing key, and any parse exception also yields "", so
            // this method never throws on bad JSON.
            arrayData[2] = jsonObject.optString("productId", "");
        } catch ( Exception e ) {
            arrayData[2] = "";
        }

        return arrayData;
    }

    // 消費する
    // 消費完了後に ackHandler へ通知する
    private void consumePurchase(Purchase purchase, Handler ackHandler) {

        // Consumes a purchase by its token so the in-app item can be bought again. ackHandler is
        // the step to continue with.
        ConsumeParams.Builder consumeParams = ConsumeParams.newBuilder();
        ConsumeResponseListener consumeListener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String s) {
                if ( cleared ) {
                    return;
                }

                Log.d("BillingLibrary", "onConsumeResponse: " + billingResult.getResponseCode());
                // ackHandler is notified for any response code, so crediting continues to the
                // result dialog whether or not consumption succeeded. No notification is sent
                // after clear.
                ackHandler.sendEmptyMessage(0);
            }
        };
        consumeParams.setPurchaseToken( purchase.getPurchaseToken() );
        billingClient.consumeAsync( consumeParams.build(), consumeListener );
    }

    /**
     * Credits the head of purchases on the backend, consumes it, and shows the result. The result
     * dialog's OK posts CONNECT_ADD_POINT again, so this repeats once per queued purchase. When
     * the queue is empty, it requests the purchase history, which ends the run.
     */
    private void connectAddPoint() {
        if ( purchases.isEmpty() ) {
            // 全部処理が終わったとき
            connectGetPurchaseHistory();
            return;
        }

        // データ取り出し
        // 先頭のデータを処理する
        Purchase purchase = purchases.get(0);
        String[] sendPurchaseData = createPurchaseData(purchase);
        // An empty productId abandons the run. finish also clears any purchases still queued
        // behind this one.
        if ( sendPurchaseData[2] == "" ) {
            // productIdが取り出せなかったので、この処理は打ち切る。製品IDは決定しようが無い。
            finish();
            return;
        }

        String postUrl = ApiUrlString.getPrefixApiUrl() + "InAppBillingForGoogleVer3";
        DebugLog.d("PointPurchaseManager", "postUrl : " + postUrl);
        Log.d("BillingLibrary", "postUrl : " + postUrl);

        // httpパラメータ作成
        Map<String, String> nameValuePairs = new HashMap<String, String>();

        // 購入データ・署名
        String encodedData = encodeBase64andURL( sendPurchaseData[0] , true );
        // The purchase JSON is Base64-encoded, while the signature passes through unchanged
        // because the flag is false. A null or empty signature is replaced by "dummy", so the
        // parameter is always non-empty.
        String encodedSignature = encodeBase64andURL( sendPurchaseData[1], false );
        if ( encodedSignature == null || encodedSignature.equals( "" ) ) {
            // 署名が無い場合はダミーを送る
            encodedSignature = "dummy";
        }
        DebugLog.d("PointPurchaseManager", "check SignedData -> " + sendPurchaseData[0] );
        DebugLog.d("PointPurchaseManager", "                 -> " + encodedData );
        DebugLog.d("PointPurchaseManager", "check Signature -> " + sendPurchaseData[1] );
        DebugLog.d("PointPurchaseManager", "                -> " + encodedSignature );
        nameValuePairs.put("data", encodedData );
        nameValuePairs.put("signature", encodedSignature );
        nameValuePairs.put("connectAppId", appId);
        nameValuePairs.put("connectSessionId", connectSessionId);
        // 詳細：ロケール
        nameValuePairs.put("locale", Locale.getDefault().toString());

        HttpHandler handler = new HttpHandler() {
            // 正常終了時.
            public void onPostCompleted(String response) {
                if ( cleared ) {
                    return;
                }
                DebugLog.d("PointPurchaseManager", "postCompleted response : " + response);
                Log.d("BillingLibrary", "onPostCompleted: " + response);
                if (response != null && !response.equals("")) {

                    // 応答受信処理
                    String respondFlag;
                    String productTypeId;
                    String productId;

                    try {
                        // 詳細データ取り出し
                        JSONObject jsonObject = new JSONObject(response);

                        // 応答の最初にあるべきフラグ
                        respondFlag = jsonObject.getString("respondFlag");
                        if (respondFlag.equals("1")) {
                            productTypeId = jsonObject.getString("productTypeId");
                            productId = jsonObject.getString("productId");
                        } else {
                            // A non-"1" reply shows the end-only dialog, which tells the user to
                            // run the restore later. The purchase has not been consumed at this
                            // point, so a later store query still returns it.
                            popupNetErrorDoRestoreDialog();
                            return;
                        }
                    } catch (JSONException e) {
                        DebugLog.e("PointPurchaseManager", "exception in analyzing json str" + e);
                        popupNetErrorDoRestoreDialog();
                        return;
                    }

                    // InApp or Subscription で状態変化
                    final String dialogMessage;
                    // The template is chosen by the productTypeId the server returns, not by the
                    // local productType. An unknown ID falls back to the generic item message.
                    if ( productTypeId.equals(PRODUCT_TYPE_INAPP) ) {
                        // 一回完了の場合
                        dialogMessage = resources.getString(R.string.PointPurchase_purchase_success_inapp_v3);
                    } else if ( productTypeId.equals(PRODUCT_TYPE_SUBS) ) {
                        // 購読の場合
                        dialogMessage = resources.getString(R.string.PointPurchase_purchase_success_subs_v3);
                    } else {
                        // 未知　商品タイプ
                        dialogMessage = resources.getString(R.string.PointPurchase_purchase_success_item_v3);
                    }

                    // 成功した場合のみ
                    // メッセージ中の %s を商品名に置き換える
                    final String dialogMessageFin;
                    String pointLabel = null;
                    // Example: pointList ["2","p100","100pt","2","p500","500pt"] and productId
                    // "p500". At i = 0, slot 1 does not match; at i = 1, slot 4 matches and
                    // "500pt" replaces %s.
                    if ( pointList != null ) {
                        // The loop runs while i * 3 + 2 < length, which keeps each read within a
                        // whole triplet even if the array length were not a multiple of three.
                        for ( int i = 0; i * 3 + 2 < pointList.length; ++i ) {
                            if ( productId.equals( pointList[ i * 3 + 1 ] ) ) {
                                // 見つかったのでラベルをもらう
                                pointLabel = pointList[ i * 3 + 2 ];
                                break;
                            }
                        }
                    }
                    // With no match, the template is shown unchanged, %s included.
                    if ( pointLabel != null ) {
                        dialogMessageFin = dialogMessage.replace( "%s", pointLabel );
                    } else {
                        dialogMessageFin = dialogMessage;
                    }

                    // 消費処理
                    startThreadSendKPI(sendPurchaseData[2]);    // array[2] = productId KPI計測用なので、問題があってもそのまま処理を継続する
                    // The head is removed before consuming, so the next CONNECT_ADD_POINT sees the
                    // following purchase. The success dialog only appears after the consume
                    // callback.
                    purchases.remove(0);
                    consumePurchase( purchase, new Handler() {
                        @Override
                        public void handleMessage( Message msg ) {
                            // 消費が終わったら呼び出される
                            popupAlertDialog( dialogMessageFin,
                                    resources.getString( R.string.PointPurchase_dialog_end_WLpointAdd_button_OK ),
                                    null, SCENE_STATUS.CONNECT_ADD_POINT, null );
                        }
                    });
                } else {
                    // 通信エラー
                    popupNetErrorDoRestoreDialog();
                }
            }

            // 異常終了時.
            public void onPostFailed(String response) {
                if ( cleared ) {
                    return;
                }
                DebugLog.d("AccountActivity", "postFailed response : " + response);
                popupNetErrorDoRestoreDialog();
            }
        };
        WebRequestor.request(postUrl, "POST", nameValuePairs, handler);
    }

    /**
     * Acknowledges a subscription purchase by its token and notifies ackHandler for any response
     * code. Nothing is sent after clear.
     */
    private void acknowledgePurchase(Purchase purchase, Handler ackHandler ) {
        AcknowledgePurchaseParams.Builder acknowledgeParams = AcknowledgePurchaseParams.newBuilder();
        AcknowledgePurchaseResponseListener acknowledgeListener = new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                if ( cleared ) {
                    return;
                }
                Log.d("BillingLibrary", "onAcknowledgePurchaseResponse: " + billingResult.getResponseCode());
                ackHandler.sendEmptyMessage(0);
            }
        };
        acknowledgeParams.setPurchaseToken( purchase.getPurchaseToken() );
        billingClient.acknowledgePurchase( acknowledgeParams.build(), acknowledgeListener );
    }

    /**
     * Walks purchases head first. A purchased subscription that is not yet acknowledged gets a KPI
     * thread and an acknowledgement, and the walk resumes from the acknowledgement callback.
     * Pending or already acknowledged entries are dropped at once. When the queue is empty, it
     * requests the history, which ends the run.
     */
    private void checkSubscription() {

        if ( purchases.isEmpty() ) {
            // 全部処理が終わったときのみここに来る
            connectGetPurchaseHistory();
            return;
        }

        // データ取り出し
        // 先頭のデータを処理する
        Purchase purchase = purchases.get(0);
        // Both conditions are needed. A pending purchase cannot be acknowledged yet, and
        // acknowledging one that is already acknowledged would repeat the KPI send.
        if ( purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged() ) {
            String[] sendPurchaseData = createPurchaseData(purchase);
            // An empty productId abandons the walk through finish, which also clears the rest of
            // the queue.
            if ( sendPurchaseData[2] == "" ) {
                // productIdが取り出せなかったので、この処理は打ち切る。製品IDは決定しようが無い。
                finish();
                return;
            }
            // ここでKPI送信
            startThreadSendKPI(sendPurchaseData[2]);    // array[2] = productId KPI計測用なので、問題があってもそのまま処理を継続する
            acknowledgePurchase(purchase, new Handler() {
                @Override
                public void handleMessage(Message mag) {
                    // 承認が終わったら呼び出される
                    if ( cleared ) {
                        return;
                    }
                    purchases.remove(0);
                    checkSubscription();
                }
            });
        } else {
            // acknowledge済みは何もしない
            purchases.remove(0);
            checkSubscription();
        }
    }

    /**
     * Sends the head of restorePurchases to the restore endpoint and moves it into purchases only
     * when the server accepts it. It recurses from the HTTP callback until restorePurchases is
     * empty, then hands the accepted purchases to crediting or acknowledging.
     */
    private void connectRestorePoint() {

        // When nothing was accepted, the user is told there was nothing pending and OK leads to
        // the history request. Otherwise in-app purchases go to connectAddPoint and subscriptions
        // go to checkSubscription.
        if ( restorePurchases.isEmpty() ) {
            if ( purchases.isEmpty() ) {
                popupAlertDialog("未処理の決済はありませんでした",
                        resources.getString(R.string.PointPurchase_dialog_end_WLpointAdd_button_OK),
                        null, SCENE_STATUS.CONNECT_GET_PURCHASE_HISTORY, null);
            } else {
                if ( itemType == ITEM_TYPE_INAPP) {
                    connectAddPoint();
                } else {
                    checkSubscription();
                }
            }
            return;
        }

        // データ取り出し
        // 先頭のデータを処理する
        Purchase purchase = restorePurchases.get(0);
        String[] sendPurchaseData = createPurchaseData(purchase);
        // An empty productId abandons the whole restore through finish instead of skipping this
        // one purchase.
        if ( sendPurchaseData[2] == "" ) {
            // productIdが取り出せなかったので、この処理は打ち切る。製品IDは決定しようが無い。
            finish();
            return;
        }
        String postUrl = ApiUrlString.getPrefixApiUrl() + "restoreForGoogleVer3";
        DebugLog.d("PointPurchaseManager", "postUrl : " + postUrl);
        Log.d("BillingLibrary", "postUrl: " + postUrl);

        // httpパラメータ作成
        Map<String, String> nameValuePairs = new HashMap<String, String>();

        // 購入データ・署名
        String encodedData = encodeBase64andURL(sendPurchaseData[0], true);
        // Same encoding as in connectAddPoint: Base64 for the JSON, the raw signature, and "dummy"
        // when the signature is empty.
        String encodedSignature = encodeBase64andURL( sendPurchaseData[1], false );
        if ( encodedSignature == null || encodedSignature.equals( "" ) ) {
            encodedSignature = "dummy";
        }
        DebugLog.d("PointPurchaseManager", "check SignedData -> " + sendPurchaseData[0] );
        DebugLog.d("PointPurchaseManager", "                 -> " + encodedData );
        DebugLog.d("PointPurchaseManager", "check Signature -> " + sendPurchaseData[1] );
        DebugLog.d("PointPurchaseManager", "                -> " + encodedSignature );
        nameValuePairs.put("data", encodedData);
        nameValuePairs.put("signature", encodedSignature);
        nameValuePairs.put("connectAppId", appId);
        nameValuePairs.put("connectSessionId", connectSessionId);
        // 詳細：ロケール
        nameValuePairs.put("locale", Locale.getDefault().toString());

        HttpHandler handler = new HttpHandler() {
            // 正常終了時.
            public void onPostCompleted(String response) {
                if ( cleared ) {
                    return;
                }
                DebugLog.d("PointPurchaseManager", "postCompleted response : " + response);
                Log.d("BillingLibrary", "onPostCompleted: " + response);
                if (response != null && !response.equals("")) {

                    // 成功した場合のみ加算対象リストに追加する
                    // 応答受信処理
                    String respondFlag;
                    JSONParam jsonParam;
                    jsonParam = new JSONParam(response);
                    respondFlag = jsonParam.getResponseData("respondFlag");
                    // Only a "1" reply queues the purchase for crediting. Any other flag, an empty
                    // body or a failed request drops it and moves on, so one rejected purchase
                    // does not stop the rest.
                    if ( respondFlag.equals("1") ) {
                        purchases.add(purchase);
                    }

                    // 次のrestoreへ
                    restorePurchases.remove(0);
                    connectRestorePoint();
                } else {
                    // 通信エラーが起こった場合は、処理を継続するが、成功データを入れない
                    DebugLog.d("PointPurchaseManager", "restore failed.. response=" + response );
                    restorePurchases.remove(0);
                    connectRestorePoint();
                }
            }

            // 異常終了時.
            public void onPostFailed(String response) {
                // やはり通信エラーが起こった場合は、処理を継続するが、成功データを入れない
                if ( cleared ) {
                    return;
                }
                DebugLog.d("PointPurchaseManager", "postFailed response : " + response);
                restorePurchases.remove(0);
                connectRestorePoint();
            }
        };
        WebRequestor.request(postUrl, "POST", nameValuePairs, handler);
    }

    /**
     * Requests the five newest history entries (num 5, offset 0) for the current product type. A
     * "1" reply only logs paymentData and then ends the run through finish.
     */
    private void connectGetPurchaseHistory() {

        String postUrl = ApiUrlString.getPrefixApiUrl() + "GetBuyHistryList";
        DebugLog.d("PointPurchaseManager", "postUrl : " + postUrl);
        Log.d("BillingLibrary", "postUrl: " + postUrl);

        // httpパラメータ作成
        Map<String, String> nameValuePairs = new HashMap<String, String>();

        // 詳細：ロケール
        nameValuePairs.put("locale", Locale.getDefault().toString());
        nameValuePairs.put("connectSessionId", connectSessionId);
        nameValuePairs.put("connectAppId", appId);
        nameValuePairs.put( "num", "5" );
        nameValuePairs.put( "offset", "0" );
        nameValuePairs.put( "productTypeId", productType );

        HttpHandler handler = new HttpHandler() {
            // 正常終了時.
            public void onPostCompleted(String response) {
                if ( cleared ) {
                    return;
                }
                DebugLog.d("PointPurchaseManager", "postCompleted response : " + response);
                Log.d("BillingLibrary", "onPostCompleted: " + response);
                if (response != null && !response.equals("")) {
                    JSONObject jsonObject;

                    // 通信成功時
                    try {
                        // 詳細データ取り出し
                        jsonObject = new JSONObject(response);

                        // 応答の最初にあるべきフラグ
                        String respondFlag = jsonObject.getString("respondFlag");
                        if (respondFlag.equals("1")) {

                            // getJSONArray throws when paymentData is missing, which leads to the
                            // retry dialog instead of finish.
                            JSONArray jsonArray = jsonObject.getJSONArray("paymentData");
                            DebugLog.d("PointPurchaseActivity_run",
                                    "after jsonArray:" + jsonArray);

                            finish();
                            return;
                        } else {
                            // Failures offer Retry, which re-posts CONNECT_GET_PURCHASE_HISTORY,
                            // or End, which posts FINISH.
                            popupNetErrorDialog(SCENE_STATUS.CONNECT_GET_PURCHASE_HISTORY );
                            return;
                        }
                    } catch (JSONException e) {
                        DebugLog.e("PointPurchaseActivity_run",
                                "json purseError" + e);
                        popupNetErrorDialog(SCENE_STATUS.CONNECT_GET_PURCHASE_HISTORY );
                        return;
                    }
                } else {
                    // 通信エラー
                    popupNetErrorDialog(SCENE_STATUS.CONNECT_GET_PURCHASE_HISTORY );
                }
            }

            // 異常終了時.
            public void onPostFailed(String response) {
                if ( cleared ) {
                    return;
                }
                DebugLog.d("AccountActivity", "postFailed response : " + response);
                popupNetErrorDialog(SCENE_STATUS.CONNECT_GET_PURCHASE_HISTORY );
            }
        };
        WebRequestor.request(postUrl, "POST", nameValuePairs, handler);
    }

    /**
     * Resets the per-run state so the next entry point starts from empty queues and no
     * continuations.
     */
    private void finish() {
        // 終了処理
        purchases.clear();
        restorePurchases.clear();
        // Posts CHECK_PROCESSING, which hides the progress dialog. Because processing is now
        // false, getUseable accepts a new entry point.
        setProcessing(false);
        continueFuncs.clear();

        // WebView リロード
        if ( webView != null ) {
            // The reload of the current URL is posted to the WebView. webView is checked again
            // inside because clear may have set it to null before the task runs.
            webView.post(new Runnable() {
                @Override
                public void run() {
                    if ( webView == null ) {
                        return;
                    }
                    webView.loadUrl( webView.getUrl() );
                }
            });
        }

    }

    /******* ユーザアクションの入口 *******/
    public synchronized void start( String sku ) {
        DebugLog.d("PointPurchaseManager", "call start()");
        // Rejected calls leave all state untouched, including during a run that is already in
        // progress.
        if ( !getUseable() ) {
            DebugLog.w("PointPurchaseManager", "Purchase can't use");
            return;
        }

        // この時点に始まるScene処理 (SceneFlow依存注意)
        setProcessing(true);

        // パラメータセット
        this.sku = sku;
        itemType = ITEM_TYPE_INAPP;
        // Purchase path: querySkuDetails, then onSkuDetailsResponse posts CONNECT_GET_ITEM_LIST,
        // the item-list reply posts CONNECT_ORDER_PAYMENT_ID, the paymentId reply launches
        // billing, and onPurchasesUpdated queues the purchases for CONNECT_ADD_POINT.
        productType = PRODUCT_TYPE_INAPP;

        // コールバック設定
        continueFuncs.put( _CONTINUE_CONNECTGETITEMLIST, SCENE_STATUS.CONNECT_ORDER_PAYMENT_ID );

        // ここから
        querySkuDetails(SCENE_STATUS.CONNECT_GET_ITEM_LIST);

    }

    public synchronized void startSubScription( String sku ) {
        DebugLog.d("PointPurchaseManager", "call startSubScription()");
        if ( !getUseable() ) {
            DebugLog.w("PointPurchaseManager", "Purchase can't use");
            return;
        }

        // この時点に始まるScene処理 (SceneFlow依存注意)
        setProcessing(true);

        // パラメータセット
        this.sku = sku;
        itemType = ITEM_TYPE_SUBS;
        // Same path as start, but with subscription types. After a successful purchase,
        // onPurchasesUpdated goes to CHECK_RESTORE_POINT, so the purchase is restored and then
        // acknowledged rather than credited and consumed.
        productType = PRODUCT_TYPE_SUBS;

        // コールバック設定
        continueFuncs.put( _CONTINUE_CONNECTGETITEMLIST, SCENE_STATUS.CONNECT_ORDER_PAYMENT_ID );

        // ここから
        querySkuDetails(SCENE_STATUS.CONNECT_GET_ITEM_LIST);
    }

    /**
     * Restore skips querySkuDetails. It fetches the item list so that result messages can show
     * product names, and then checks the store for in-app purchases still held.
     */
    public synchronized void startRestore() {
        DebugLog.d("PointPurchaseManager", "call startRestore()");
        if ( !getUseable() ) {
            DebugLog.w("PointPurchaseManager", "Purchase can't use");
            return;
        }

        // この時点に始まるScene処理 (SceneFlow依存注意)
        setProcessing(true);

        // パラメータセット
        sku = "";
        itemType = ITEM_TYPE_INAPP;
        productType = PRODUCT_TYPE_INAPP;

        // コールバック設定
        // リスト取得後に未処理決済の確認へ進む
        continueFuncs.put( _CONTINUE_CONNECTGETITEMLIST, SCENE_STATUS.CHECK_RESTORE_POINT );

        // ここから
        handler.sendEmptyMessage( SCENE_STATUS.CONNECT_GET_ITEM_LIST.ordinal() );
    }

    /**
     * Subscription variant of startRestore. Accepted purchases end in checkSubscription and are
     * acknowledged, not consumed.
     */
    public synchronized void startSubScriptionRestore() {
        DebugLog.d("PointPurchaseManager", "call startSubScriptionRestore()");
        if ( !getUseable() ) {
            DebugLog.w("PointPurchaseManager", "Purchase can't use");
            return;
        }

        // この時点に始まるScene処理 (SceneFlow依存注意)
        setProcessing(true);

        // パラメータセット
        sku = "";
        itemType = ITEM_TYPE_SUBS;
        productType = PRODUCT_TYPE_SUBS;

        // コールバック設定
        continueFuncs.put( _CONTINUE_CONNECTGETITEMLIST, SCENE_STATUS.CHECK_RESTORE_POINT );

        // ここから
        handler.sendEmptyMessage( SCENE_STATUS.CONNECT_GET_ITEM_LIST.ordinal() );
    }

    /*******************************************************
     * アラートダイアログ
     *******************************************************/
    @SuppressLint("DefaultLocale")
    private void popupAlertDialog(
            final String message, final String positiveButtonStr,
            final String negativeButtonStr, final SCENE_STATUS positiveButtonNextScene,
            final SCENE_STATUS negativeButtonNextScene ) {

        // Posted to the main looper because the dialog may be requested from billing or HTTP
        // callback threads.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                if ( cleared ) {
                    return;
                }

                // ダイアログが開いていれば閉じておく
                if (alertDialog != null) {
                    alertDialog.dismiss();
                    alertDialog = null;
                }

                // 変数チェック
                final String title = null;
                DebugLog.d("PointPurchaseManager_popupAlertDialog",String.format("%s=%s","title",title));
                DebugLog.d("PointPurchaseManager_popupAlertDialog", String.format("%s=%s","message",message));
                DebugLog.d("PointPurchaseManager_popupAlertDialog", String.format("%s=%s","positiveButtonStr",positiveButtonStr));
                DebugLog.d("PointPurchaseManager_popupAlertDialog", String.format("%s=%s","positiveButtonNextScene",String.valueOf(positiveButtonNextScene)));
                DebugLog.d("PointPurchaseManager_popupAlertDialog", String.format("%s=%s","negativeButtonNextScene",String.valueOf(negativeButtonNextScene)));

                AlertDialog.Builder alertDialog_builder = new AlertDialog.Builder(activity);
                alertDialog_builder.setTitle(title);
                alertDialog_builder.setMessage(message);
                // Not cancelable, so the user must press a button, and each button posts the next
                // scene. This keeps a run from stopping with processing still true.
                alertDialog_builder.setCancelable(false);

                DialogInterface.OnClickListener on_positive_clicked = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 選択時のアクションをハンドラで飛ばす
                        PointPurchaseManager.this.handler.sendEmptyMessage(positiveButtonNextScene.ordinal());
                    }
                };

                DialogInterface.OnClickListener on_negative_clicked = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 選択時のアクションをハンドラで飛ばす
                        PointPurchaseManager.this.handler.sendEmptyMessage(negativeButtonNextScene.ordinal());
                    }
                };

                // Yesボタン設定
                alertDialog_builder.setPositiveButton(positiveButtonStr, on_positive_clicked);

                // Noボタン設定
                if (negativeButtonStr != null) {
                    alertDialog_builder.setNegativeButton(negativeButtonStr, on_negative_clicked);
                }

                alertDialog = alertDialog_builder.create();
                alertDialog.show();
            }
        });
    }

    /**
     * Retry posts nextScene so the failed step runs again, and End posts FINISH.
     */
    private void popupNetErrorDialog(SCENE_STATUS nextScene) {
        // エラー時のアラート(Retryか終了の選択)
        popupAlertDialog(resources.getString(R.string.PointPurchase_dialog_netError_CommonMessage),
                resources.getString(R.string.PointPurchase_dialog_button_Retry),
                resources.getString(R.string.PointPurchase_dialog_button_end), nextScene, SCENE_STATUS.FINISH );
    }

    /**
     * Offers only End, which posts FINISH. Used when crediting fails and retrying could repeat a
     * credit.
     */
    private void popupNetErrorDoRestoreDialog() {
        // エラー時のアラート(終了のみ)
        popupAlertDialog("通信失敗しました。\n通信の良いところでポイントショップの「未処理の決済が無いか確認」を行ってください。",
                resources.getString(R.string.PointPurchase_dialog_button_end), null, SCENE_STATUS.FINISH, null );
    }

    /**
     * Offers only End. FINISH is the one scene that skips the device check, so the run can still
     * end.
     */
    private void popupTerminalIllegalDialog() {
        // 不正端末時のアラート(終了のみ)
        popupAlertDialog( resources.getString( R.string.PointPurchase_dialog_terminal_illegal ),
                resources.getString( R.string.PointPurchase_dialog_button_end ),
                null, SCENE_STATUS.FINISH, null );
    }

    /**
     * Agree posts CHECK_RESTORE_POINT and Disagree posts FINISH. replaceAll takes REPLACE_APP_NAME
     * as a regular expression, whose characters are all literal.
     */
    private void popupAgreementDialog() {
        // 承諾ダイアログの発動
        popupAlertDialog(resources.getString(R.string.PointPurchase_dialog_agreement_for_use).
                        replaceAll(REPLACE_APP_NAME, resources.getString(R.string.app_name)),
                resources.getString(R.string.dialog_button_Agree),
                resources.getString(R.string.dialog_button_Disagree),
                SCENE_STATUS.CHECK_RESTORE_POINT, SCENE_STATUS.FINISH);
    }


    /*******************************************************
     * KPI接続
     *******************************************************/

    // KPI送信連携用 (別スレッドで実行)
    private void startThreadSendKPI(final String sku) {
        // Runs on a new thread so the caller goes on at once. The cleared check skips the work if
        // teardown happened first.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                if ( cleared ) {
                    return;
                }
                sendKPI(sku);
            }
        });
        thread.start();
    }

    // 商品の価格情報を取得する
    private void sendKPI(final String sku) {

        DebugLog.d("PointPurchaseManager", "sendKPI start");

        // アイテムIDを確認
        List<String> skuList = new ArrayList<> ();
        skuList.add ( sku );
        SkuDetailsParams.Builder skuDetailsParams = SkuDetailsParams.newBuilder();

        try {
            skuDetailsParams.setSkusList(skuList).setType( BillingClient.SkuType.INAPP );
            billingClient.querySkuDetailsAsync(skuDetailsParams.build(), new SkuDetailsResponseListener() {
                @Override
                public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                    if ( cleared ) {
                        return;
                    }

                    Log.d("BillingLibrary", "onSkuDetailsResponse: " + billingResult.getResponseCode());

                    // Process the result
                    for ( SkuDetails ski : skuDetailsList ) {
                        if ( ski.getSku().equals( sku ) ) {
                            final String currencyCode;
                            final int price;
                            currencyCode = ski.getPriceCurrencyCode();
                            // Example: priceAmountMicros 1200000000 divided by 1000000.f gives
                            // 1200.0, and Math.round returns 1200.
                            price = Math.round( Long.valueOf( ski.getPriceAmountMicros() ) / 1000000.f );
                            break;
                        }
                    }
                }
            });
        } catch ( Exception e ) {
            DebugLog.d("PointPurchaseManager", "sendKPI err " + e.toString() );
        }
        try {
            // The same builder is reused; setType replaces INAPP with SUBS for this second query.
            skuDetailsParams.setSkusList(skuList).setType( BillingClient.SkuType.SUBS );
            billingClient.querySkuDetailsAsync(skuDetailsParams.build(), new SkuDetailsResponseListener() {
                @Override
                public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                    if ( cleared ) {
                        return;
                    }
                    Log.d("BillingLibrary", "onSkuDetailsResponse: " + billingResult.getResponseCode());

                    // Process the result
                    for ( SkuDetails ski : skuDetailsList ) {
                        if ( ski.getSku().equals( sku ) ) {
                            final String currencyCode;
                            final int price;
                            currencyCode = ski.getPriceCurrencyCode();
                            price = Math.round( Long.valueOf( ski.getPriceAmountMicros() ) / 1000000.f );
                            break;
                        }
                    }
                }
            });
        } catch ( Exception e ) {
            DebugLog.d("PointPurchaseManager", "sendKPI err " + e.toString() );
        }
    }

    // KPI送信 (完了後は承諾ダイアログへ)
    private void connectSendKPI() {
        // Posts an access stamp with the app ID, jump number and session ID. Success, a non-"1"
        // flag, an empty reply and failure all continue to the agreement dialog, so this step
        // never stops the flow.
        String postUrl = ApiUrlString.getPrefixApiUrl() + "AccessStamp";
        DebugLog.d("PointPurchaseManager", "postUrl : " + postUrl);

        // httpパラメータ作成 start
        Map<String, String> nameValuePairs = new HashMap<String, String>();

        // アプリID
        nameValuePairs.put("connectAppId", appId);

        // ジャンプNo
        nameValuePairs.put("jump_no", pointPurchaseJumpNo);

        // セッションID
        nameValuePairs.put("connectSessionId", connectSessionId);
        // httpパラメータ作成 end

        HttpHandler handler = new HttpHandler() {
            // 正常終了時.
            public void onPostCompleted(String response) {
                if ( cleared ) {
                    return;
                }
                DebugLog.d("PointPurchaseManager", "postCompleted response : " + response);
                if ( response != null && !response.equals("") ) {

                    // 応答受信処理
                    String respondFlag;
                    JSONParam jsonParam;
                    jsonParam = new JSONParam( response );
                    respondFlag = jsonParam.getResponseData("respondFlag");
                    if ( respondFlag.equals("1") ) {
                        DebugLog.d("PointPurchaseManager", "send KPI  Success! " );
                    } else {
                        DebugLog.d("PointPurchaseManager", "send KPI  Failed... " );
                    }
                }

                // 結果に関わらず許諾ダイアログに移行する
                popupAgreementDialog();
            }

            // 異常終了時.
            public void onPostFailed(String response) {
                if ( cleared ) {
                    return;
                }
                DebugLog.d("PointPurchaseManager", "postFailed response : " + response);
                popupAgreementDialog();
            }
        };
        WebRequestor.request(postUrl, "POST", nameValuePairs, handler);

    }

    /**
     * Receives the BillingClient's purchase updates, setup result, disconnects and SkuDetails
     * replies. Its own cleared flag is separate from the manager's and is set by clear. As an
     * inner class, it reads the manager's fields directly as well as through manager.
     */
    public class Listener implements PurchasesUpdatedListener, BillingClientStateListener, SkuDetailsResponseListener {
        private boolean cleared = false;
        private PointPurchaseManager manager;
        public Listener(PointPurchaseManager parentManager) {
            manager = parentManager;
        }

        // 決済イベント
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
            if ( cleared ) {
                return;
            }
            int resultCode = billingResult.getResponseCode();
            Log.d("BillingLibrary", "onPurchasesUpdated: " + resultCode );
            switch ( resultCode ) {
                case BillingClient.BillingResponseCode.OK:
                    // 購入成功
                    purchases.clear();
                    // In-app purchases are credited straight from this list. Subscriptions are
                    // re-queried from the store through CHECK_RESTORE_POINT so the restore
                    // endpoint registers them before they are acknowledged.
                    if ( itemType == ITEM_TYPE_INAPP ) {
                        purchases.addAll(list);
                        handler.sendEmptyMessage(SCENE_STATUS.CONNECT_ADD_POINT.ordinal());
                    } else {
                        // 購読の場合は未処理決済の確認へ
                        handler.sendEmptyMessage(SCENE_STATUS.CHECK_RESTORE_POINT.ordinal());
                    }
                    return;
                // An item that is already owned takes the restore path after the user confirms, so
                // the existing purchase gets credited.
                case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                    // すでに購入済み ⇒ Restoreを呼び出したような動作に移行
                    popupAlertDialog("未処理の決済がありました。\n購入履歴確認処理を行います。",
                            resources.getString(R.string.PointPurchase_dialog_end_WLpointAdd_button_OK),
                            null, SCENE_STATUS.CHECK_RESTORE_POINT, null );
                    break;
                default:
                    // ユーザキャンセル等、他全部まとめて一旦終了
                    handler.sendEmptyMessage(SCENE_STATUS.FINISH.ordinal());
                    break;
            }
        }

        // Billingライブラリ準備完了
        @Override
        public void onBillingSetupFinished(BillingResult billingResult) {
            if ( cleared ) {
                return;
            }
            int resultCode = billingResult.getResponseCode();
            Log.d("BillingLibrary", "onBillingSetupFinished: " + resultCode );
            // Only an OK result marks the client ready. On failure getUseable stays false, and
            // only a new activity through resetActivity starts another connection.
            if ( resultCode == BillingClient.BillingResponseCode.OK ) {
                // 準備完了したのでFlagを建てる
                billingClientSetuped = true;
                Log.d("BillingLibrary", "onBillingSetupFinished succeeded");
            } else {
                Log.d("BillingLibrary", "onBillingSetupFinished failed");
            }
        }

        // サービス接続切断処理
        @Override
        public void onBillingServiceDisconnected() {
            // 何もしない
        }

        // SKUに紐づいたSKUDETAILリストを取り出す
        @Override
        public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
            if ( cleared ) {
                return;
            }
            int resultCode = billingResult.getResponseCode();
            Log.d("BillingLibrary", "onSkuDetailsResponse: " + resultCode );
            if ( resultCode == BillingClient.BillingResponseCode.OK ) {
                Log.d("BillingLibrary", "onSkuDetailsResponse succeeded");
                for ( SkuDetails sdt : list ) {
                    // Only the detail whose ID equals the current sku is kept. Other entries in
                    // the list are ignored.
                    if ( sdt.getSku().equals(sku) ) {
                        Log.d("BillingLibrary", "SkuDetail: " + sdt);

                        // 指定のSKUであればコンテキスト保持
                        skuDetails = sdt;
                        // Guarded because a reply may arrive after finish has emptied
                        // continueFuncs. In that case the details are only stored.
                        if (manager.continueFuncs.containsKey(_CONTINUE_QUERYSKUDETAILS)) {
                            manager.doContinueFunc(_CONTINUE_QUERYSKUDETAILS);
                        }
                        Log.d("BillingLibrary", "querySkuDetailsAsync finished");
                        return;
                    }
                }
            }

            // 失敗、もしくは、一致するSkuDetailsがなかった
            Log.d("BillingLibrary", "onSkuDetailsResponse failed or no skuDetails");
            Log.d("BillingLibrary", "querySkuDetailsAsync finished");
            // No OK result or no matching SKU: the pending continuation is dropped so it cannot
            // fire later, and the run ends.
            manager.removeContinueFunc(_CONTINUE_QUERYSKUDETAILS);
            manager.handler.sendEmptyMessage(SCENE_STATUS.FINISH.ordinal());
        }

        /**
         * After this, every callback in this Listener returns at its cleared check.
         */
        public void clear() {
            manager = null;
            cleared = true;
        }
    }

    // 不正端末チェック
    private static boolean checkTerminalIllegal() {

        // Each byte of the literal is decremented by one to form a file path, and the second
        // literal is handled the same way. Each file is opened and closed at once; any exception
        // counts as the file being absent.
        byte[] b0 = "0tztufn0ycjo0tv".getBytes();
        for ( int i = 0; i < b0.length; ++i ) {
            b0[i] -= 1;
        }
        boolean path01;
        File file01 = new File( new String(b0) );
        try {
            FileInputStream fInputStream01 = new FileInputStream( file01 );
            fInputStream01.close();
            path01 = true;
        } catch ( Exception e ) {
            DebugLog.e( "", e.toString() );
            path01 = false;
        }

        byte[] b1 = "0tztufn0cjo0tv".getBytes();
        for ( int i = 0; i < b1.length; ++i ) {
            b1[i] -= 1;
        }
        boolean path02;
        File file02 = new File( new String(b1) );
        try {
            FileInputStream fInputStream02 = new FileInputStream( file02 );
            fInputStream02.close();
            path02 = true;
        } catch ( Exception e ) {
            DebugLog.e( "", e.toString() );
            path02 = false;
        }

        // True when either path could be opened. handleMessage then shows the end-only dialog
        // instead of running the scene.
        return ( path01 || path02 );
    }

    // 送信用に Base64 エンコードを行う (EncodeFlag が false の場合はそのまま返す)
    private String encodeBase64andURL( String target, boolean EncodeFlag ) {
        // Base64 Encode
        String tgt = target;
        // Performs only Base64 over the UTF-8 bytes; there is no URL encoding. With the flag
        // false, the input is returned unchanged, null included. UTF-8 is a charset every Java
        // platform must support, and if encoding failed the raw text would be returned.
        if ( EncodeFlag ) {
            try {
                tgt = Base64.encodeBytes(tgt.getBytes("utf-8"));
            } catch (UnsupportedEncodingException e) {
                DebugLog.e("", e.toString());
            }
        }

        return tgt;
    }


    // 後始末
    public void clear() {
        // A second call returns at once, so the nulling below runs only once.
        if ( cleared ) {
            return;
        }

        continueFuncs.clear();

        // 各属性の内部RELEASE等
        clearBillingClient();

        purchases.clear();
        restorePurchases.clear();
        purchases = null;
        restorePurchases = null;
        resources = null;
        // Messages already queued on the old Handler still arrive, but handleMessage returns at
        // the cleared check.
        handler = null;

        // Requires the dialog that onResetActivity creates; if clear runs before that posted task,
        // customProgressDialog is still null.
        customProgressDialog.dismiss();
        customProgressDialog = null;
        activity = null;
        appId = null;
        webView = null;
        if ( pointList != null ) {
            for ( int i = 0; i < pointList.length; ++i ) {
                pointList[i] = null;
            }
            pointList = null;
        }
        // Makes Listener callbacks that arrive after endConnection return early.
        listener.clear();
        listener = null;
        continueFuncs = null;

        // Set last; the posted tasks and callbacks that check this flag stop from here on.
        cleared = true;
    }
}

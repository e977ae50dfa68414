package jp.co.bririnix.android.connect;

import android.webkit.JavascriptInterface;

import jp.co.bririnix.jannavi.pointpurchase_v3.PointPurchaseManager;

public class BrowserActivity extends BrowserActivityBase {
	@Override
	public void onResume() {
		super.onResume();
		// 前面に来たときにポイント購入をこの画面に引き継ぐ
		PointPurchaseManager manager = PointPurchaseManager.getInstance();
		manager.resetActivity(this);
		manager.setWebView(webView);
	}

	private PointPurchaseManager getPointPurchaseManager() {
		PointPurchaseManager manager = PointPurchaseManager.getInstance();
		manager.setConnectSessionId(ConnectSessionIdManager.getInstance().getSessionId());
		return manager;
	}

	@Override
	@JavascriptInterface
	public void startPayment(String sku) {
		getPointPurchaseManager().start(sku);
	}

	@Override
	@JavascriptInterface
	public void startSubScriptionPayment(String sku) {
		getPointPurchaseManager().startSubScription(sku);
	}

	@Override
	@JavascriptInterface
	public void startRestore() {
		getPointPurchaseManager().startRestore();
	}

	@Override
	@JavascriptInterface
	public void startSubScriptionRestore() {
		getPointPurchaseManager().startSubScriptionRestore();
	}
}

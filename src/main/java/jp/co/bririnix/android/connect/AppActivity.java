package jp.co.bririnix.android.connect;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import jp.co.bririnix.android.connect.BrowserActivityBase.Params;

/**
 * Starts the portal browser for a result and keeps the boot params it hands back.
 */
public class AppActivity extends Activity {
	private static AppActivity current = null;
	private static String urlGameTop = "";
	private String bootParams = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		current = this;
	}

	public void startBrowserActivity(String url, String sessionId, String loginTime, String loginInfo, String connectId, int orientation) {
		Intent intent = new Intent(this, BrowserActivity.class);
		intent.putExtra(Params.CONNECT_A_TO_B_URL, url);
		intent.putExtra(Params.JANNAVI_SESSION_ID_KEY, sessionId);
		intent.putExtra(Params.JANNAVI_LOGIN_TIME, loginTime);
		intent.putExtra(Params.JANNAVI_LOGIN_INFO, loginInfo);
		intent.putExtra(Params.JANNAVI_CONNECT_ID, connectId);
		intent.putExtra(Params.JANNAVI_ORIENTATION, orientation);
		// ブラウザは結果をsetResultで返す
		intent.putExtra(Params.CONNECT_A_TO_B_START_APP, "1");
		startActivityForResult(intent, BrowserActivityBase.CONNECT_REQUEST_B_TO_A_START);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (data != null) {
			bootParams = data.getStringExtra(Params.CONNECT_B_TO_A_BOOT_PARAMS);
		}
	}

	public String getBootParams() {
		return bootParams;
	}

	public void clearBootParams() {
		bootParams = null;
	}

	public void setUrlGameTop() {
		urlGameTop = getString(R.string.url_game_top);
	}

	public static String getUrlGameTop() {
		return urlGameTop;
	}

	public static boolean isStartedFromOtherApp() {
		return current != null && current.getIntent().getBooleanExtra(Params.STARTED_FROM_OTHER_APP, false);
	}

	public static String getConnectSessionIdFromOtherApp() {
		return (current != null) ? current.getIntent().getStringExtra(Params.CONNECT_B_TO_A_SESSION_ID) : null;
	}
}

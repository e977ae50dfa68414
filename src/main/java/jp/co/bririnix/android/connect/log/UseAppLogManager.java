package jp.co.bririnix.android.connect.log;

import android.app.Activity;

import jp.co.bririnix.android.connect.DebugLog;
import jp.co.bririnix.android.connect.net.WebRequestor;

/**
 * Sends the new-user log (RecordUseAppliLog) once, as a GET, on the thread that runs it.
 */
public class UseAppLogManager implements Runnable {
	private static final String URL_API = "https://api1.portal.example/index_api.php?branchId=PaymentApi&leafId=RecordUseAppliLog";

	private final String sessionId;
	private final String connectAppId;

	public UseAppLogManager(String sessionId, String connectAppId, Activity activity) {
		this.sessionId = sessionId;
		this.connectAppId = connectAppId;
	}

	@Override
	public void run() {
		String url = URL_API + "&connect_app_id=" + connectAppId + "&connect_session_id=" + sessionId;
		DebugLog.d("UseAppLogManager", "send " + url);
		new WebRequestor(url, "GET", null, null).send();
	}
}

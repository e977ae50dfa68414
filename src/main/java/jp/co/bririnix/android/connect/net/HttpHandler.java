package jp.co.bririnix.android.connect.net;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Receives the result Message of a WebRequestor on the main thread.
 */
public class HttpHandler extends Handler {
	public HttpHandler() {
		super(Looper.getMainLooper());
	}

	@Override
	public void handleMessage(Message msg) {
		Bundle data = msg.getData();
		if (data.getBoolean(WebRequestor.KEY_SUCCESS)) {
			onPostCompleted(data.getString(WebRequestor.KEY_RESPONSE));
		} else {
			onPostFailed(data.getString(WebRequestor.KEY_STATUS));
		}
	}

	// 正常終了時 (HTTP 200)
	protected void onPostCompleted(String response) {
	}

	// 異常終了時
	protected void onPostFailed(String status) {
	}
}

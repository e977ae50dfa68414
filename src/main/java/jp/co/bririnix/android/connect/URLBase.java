package jp.co.bririnix.android.connect;

import java.nio.charset.StandardCharsets;

public class URLBase {
	// 0: 本番, 2: サンドボックス
	public static int urlBase = 0;

	// URLにConnectアプリのIDを付加する
	public static String addConnectAppId(String url, String connectAppId) {
		String separator = url.contains("?") ? "&" : "?";
		return url + separator + "connect_app_id=" + connectAppId;
	}

	// WebView.postUrlに渡すPOSTデータ
	public static byte[] setWebPostData(String postData) {
		if (postData == null) {
			return new byte[0];
		}
		return postData.getBytes(StandardCharsets.UTF_8);
	}
}

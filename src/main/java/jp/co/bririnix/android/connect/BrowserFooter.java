package jp.co.bririnix.android.connect;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;

/**
 * The icon-link footer of browser_layout. Unity's language and button order are kept for the
 * next browser.
 */
public class BrowserFooter {
	private static final int[] BUTTON_IDS = new int[]{R.id.footerButton1, R.id.footerButton2, R.id.footerButton3,
			R.id.footerButton4, R.id.footerButton5, R.id.footerButton6, R.id.footerButton7, R.id.footerButton8,
			R.id.footerButton9, R.id.footerButton10, R.id.footerButton11, R.id.footerButton12, R.id.footerButton13,
			R.id.footerButton14, R.id.footerButton15, R.id.footerButton16, R.id.footerButton17, R.id.footerButton18,
			R.id.footerButton19, R.id.footerButton20, R.id.footerButton21, R.id.footerButton22, R.id.footerButton23,
			R.id.footerButton24};
	private static final int BUTTON_SIZE = 75;

	private static String language = null;
	private static int[] displayOrder = null;

	public float m_footerRate = 1.0f;
	private final Activity activity;
	private String url = null;

	public static void SetLanguage(String setLanguage) {
		language = setLanguage;
	}

	public static void SetDisplayOrder(int[] setDisplayOrder) {
		displayOrder = setDisplayOrder;
	}

	public BrowserFooter(Activity activity) {
		this.activity = activity;
	}

	// 表示順にあるボタン(番号は1から)だけを倍率に合わせた大きさで表示する
	public void setFooter() {
		int size = (int) (BUTTON_SIZE * m_footerRate);
		for (int i = 0; i < BUTTON_IDS.length; i++) {
			View button = activity.findViewById(BUTTON_IDS[i]);
			boolean listed = false;
			if (displayOrder != null) {
				for (int number : displayOrder) {
					listed |= (number == i + 1);
				}
			}
			ViewGroup.LayoutParams params = button.getLayoutParams();
			params.width = size;
			params.height = size;
			button.setLayoutParams(params);
			button.setVisibility(listed ? View.VISIBLE : View.GONE);
		}
	}

	// フッターを表示する (http(s)以外のページでは隠す)
	public void setDispFooter() {
		boolean isHttp = url == null || url.startsWith("http://") || url.startsWith("https://");
		activity.findViewById(R.id.layout_iconlink_base).setVisibility(isHttp ? View.VISIBLE : View.GONE);
	}

	public void httpConnection(String url) {
		this.url = url;
		setDispFooter();
	}

	// 言語の指定があればCookieに設定する
	public void setCookie(String url) {
		if (language != null && !language.equals("")) {
			CookieManager.getInstance().setCookie(url, "language=" + language + "; path=/");
		}
	}
}

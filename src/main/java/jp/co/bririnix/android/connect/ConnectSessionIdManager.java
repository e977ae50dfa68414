package jp.co.bririnix.android.connect;

public class ConnectSessionIdManager {
	private static final String COOKIE_NAME_SESSION_ID = "connect_session_id";
	private static ConnectSessionIdManager instance = null;
	private String sessionId = null;

	public static synchronized ConnectSessionIdManager getInstance() {
		if (instance == null) {
			instance = new ConnectSessionIdManager();
		}
		return instance;
	}

	// CookieManager.getCookieの文字列からセッションIDを取り出す (無ければセッション無し)
	public void parseCookie(String cookie) {
		sessionId = null;
		if (cookie == null) {
			return;
		}
		for (String token : cookie.split(";")) {
			String[] pair = token.trim().split("=", 2);
			if (pair.length == 2 && pair[0].equals(COOKIE_NAME_SESSION_ID)) {
				sessionId = pair[1];
			}
		}
	}

	public boolean hasSessionId() {
		return sessionId != null && !sessionId.equals("");
	}

	public String getSessionId() {
		return sessionId;
	}
}

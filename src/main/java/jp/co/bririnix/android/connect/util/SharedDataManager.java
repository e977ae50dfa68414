package jp.co.bririnix.android.connect.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedDataManager {
	private static final String PREFS_NAME = "CONNECT_SHARED_DATA";
	private final SharedPreferences preferences;

	public SharedDataManager(Context context) {
		preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public void writePreferencesData(String data, String key) {
		preferences.edit().putString(key, data).apply();
	}
}

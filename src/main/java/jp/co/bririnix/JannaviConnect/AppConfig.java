package jp.co.bririnix.JannaviConnect;

import android.content.Context;

import jp.co.bririnix.android.connect.URLBase;
import jp.co.bririnix.jannavi.BuildConfig;

public class AppConfig {
    /**
     * Picks the server environment: 2 (sandbox) for a debug build, else 0 (production).
     */
    public static void init(Context context) {
        URLBase.urlBase = BuildConfig.DEBUG ? 2 : 0;
    }
}

/*
 * Launches a browser activity from the extras it was started with, then relays the outcome and
 * closes. onCreate reads a URL, session, login and connect strings and a rotation code, turns the
 * code into a screen orientation, sets BrowserActivity's static options, and calls
 * startBrowserActivity. The app version passed to BrowserActivity comes from PhoneInfo only if
 * PhoneInfo was initialized. When a result arrives, onActivityResult marks JannaviStart's status,
 * passes boot params on and finishes. onPause and onResume forward to Adjust only when the
 * connect_app_id resource matches one fixed ID.
 */
package jp.co.bririnix.JannaviConnect;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.adjust.sdk.Adjust;

import jp.co.bririnix.android.connect.AppActivity;
import jp.co.bririnix.android.connect.BrowserActivity;
import jp.co.bririnix.android.connect.DebugLog;
import jp.co.bririnix.jannavi.R;

public class UnityAndroidConnect extends AppActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DebugLog.d("UnityAndroidConnect", "onCreate");
        // Only ActivityNotFoundException is caught here. Any other exception from this block
        // leaves onCreate.
        try {
            Bundle b = getIntent().getExtras();
            String urlString;
            String jannaviSessionID;
            String jannaviLoginTime;
            String jannaviLoginInfo;
            String jannaviConnectID;
            int rotation;
            if (b != null) {
                // Missing string keys give null, which is passed to startBrowserActivity
                // unchanged.
                urlString = b.getString("URL");
                jannaviSessionID = b.getString("jannavi_sessionID");
                jannaviLoginTime = b.getString("jannavi_loginTime");
                jannaviLoginInfo = b.getString("jannavi_loginInfo");
                jannaviConnectID = b.getString("jannavi_connectID");
                // getInt returns 0 for a missing key, which maps to SCREEN_ORIENTATION_USER, the
                // same as when there are no extras at all.
                rotation = b.getInt("rotation");
            } else {
                urlString = null;
                jannaviSessionID = null;
                jannaviLoginTime = null;
                jannaviLoginInfo = null;
                jannaviConnectID = null;
                // 5 is outside the mapped codes, so it falls to the final else and gives
                // SCREEN_ORIENTATION_USER.
                rotation = 5;
            }
            // Map the requested rotation to an ActivityInfo screen orientation value
            int orientation;
            // Codes 1 to 4 select portrait, reverse portrait, landscape and reverse landscape. 0
            // and every other value give USER, so rotation 3 gives SCREEN_ORIENTATION_LANDSCAPE
            // and 7 gives USER.
            if (rotation == 0) {
                orientation = ActivityInfo.SCREEN_ORIENTATION_USER;
            } else if (rotation == 1) {
                orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            } else if (rotation == 2) {
                orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
            } else if (rotation == 3) {
                orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            } else if (rotation == 4) {
                orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
            } else {
                orientation = ActivityInfo.SCREEN_ORIENTATION_USER;
            }
            setRequestedOrientation(orientation);
            setUrlGameTop();
            BrowserActivity.setBase64encodedKeyForAppInfo("YOUR_BASE64_APP_INFO_KEY");
            BrowserActivity.setStartedAppLog(true);
            PhoneInfo phoneInfo = PhoneInfo.getInstance();
            // getInstance is null before PhoneInfo.init, so the version is then left unset.
            if (phoneInfo != null) {
                BrowserActivity.setAppVersion(phoneInfo.version);
            }
            // The status is false while the browser activity runs, and onActivityResult sets it to
            // true.
            JannaviStartBase.setStatus(false);
            startBrowserActivity(urlString, jannaviSessionID, jannaviLoginTime, jannaviLoginInfo, jannaviConnectID, orientation);
        } catch (ActivityNotFoundException e) {
            DebugLog.d("UnityAndroidConnect", "onCreate err" + e.toString());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        DebugLog.d("UnityAndroidConnect", "onStart");
    }

    @Override
    public void onPause() {
        super.onPause();

        // The resource is re-read on every pause and resume.
        if(getString(R.string.connect_app_id).equals("1001"))
            Adjust.onPause();
        DebugLog.d("UnityAndroidConnect", "onPause");
    }

    @Override
    public void onStop() {
        super.onStop();
        DebugLog.d("UnityAndroidConnect", "onStop");
    }

    @Override
    public void onRestart() {
        super.onRestart();
        DebugLog.d("UnityAndroidConnect", "onRestart");
    }

    @Override
    public void onResume() {
        super.onResume();

        if(getString(R.string.connect_app_id).equals("1001"))
            Adjust.onResume();
        DebugLog.d("UnityAndroidConnect", "onResume");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        DebugLog.d("UnityAndroidConnect", "onActivityResult");
        JannaviStart.setStatus(true);
        // Boot params are cleared before the superclass handles the result and read after it. The
        // activity then finishes whatever the requestCode or resultCode.
        clearBootParams();
        super.onActivityResult(requestCode, resultCode, data);
        JannaviStart.setBootParam(getBootParams());
        finish();
    }
}

/*
 * Stand-in for the Adjust SDK (not served here). It keeps its state (enabled, started, paused,
 * tracked events) and sends nothing: each call is logged under the tag "Adjust" instead.
 */
package com.adjust.sdk;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class Adjust {
    private static final String TAG = "Adjust";
    private static boolean enabled = true;
    private static AdjustConfig config = null;
    private static boolean paused = true;
    private static final List<String> events = new ArrayList<String>();

    public static void onCreate(AdjustConfig adjustConfig) {
        config = adjustConfig;
        Log.i(TAG, "onCreate token=" + config.appToken + " environment=" + config.environment + " logLevel=" + config.logLevel);
    }

    public static void onResume() {
        paused = false;
        Log.i(TAG, "onResume");
    }

    public static void onPause() {
        paused = true;
        Log.i(TAG, "onPause");
    }

    public static void setEnabled(boolean isEnabled) {
        enabled = isEnabled;
        Log.i(TAG, "setEnabled " + enabled);
    }

    public static void trackEvent(AdjustEvent event) {
        if (!enabled || config == null) {
            Log.i(TAG, "trackEvent dropped " + event.eventToken);
            return;
        }
        // Only the event's token is kept, in memory, whereas the Adjust SDK queues the whole event
        // to send.
        events.add(event.eventToken);
        Log.i(TAG, "trackEvent " + event.eventToken + (paused ? " (paused)" : ""));
    }

    public static void trackThirdPartySharing(AdjustThirdPartySharing sharing) {
        Log.i(TAG, "trackThirdPartySharing enabled=" + sharing.enabled + " " + sharing.granularOptions);
    }
}

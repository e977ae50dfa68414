/*
 * Stand-in for Unity's UnityPlayer (the Unity engine is not here): UnitySendMessage logs, under
 * the tag "Unity", the call that Unity's scene would receive.
 */
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + "(" + message + ")");
    }
}

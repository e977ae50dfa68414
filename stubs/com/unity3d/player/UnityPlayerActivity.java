/*
 * Stand-in for Unity's UnityPlayerActivity (the Unity engine is not here): a plain Activity, so
 * that the launcher can start and run its own code.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}

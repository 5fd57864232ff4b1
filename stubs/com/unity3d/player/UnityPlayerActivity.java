/*
 * Stand-in for Unity's player activity, the app's launcher, which can't be had here: a plain
 * Activity with nothing added, so the plugin has an activity to hand around and to open.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}

// Stand-in for the Unity engine's launcher activity: it only hands itself to
// UnityPlayer.currentActivity, which the plug-in's static calls read.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
    }
}

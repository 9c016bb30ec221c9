// Stand-in for the Unity engine's UnityPlayer, for building and running the plug-in under
// Robolectric. The game's real engine provides this class on a device.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static final String TAG = "UnityPlayer";

    public static Activity currentActivity;

    /** No engine is here to receive the message, so it is logged for the reader. */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i(TAG, gameObject + "." + method + "(" + message + ")");
    }
}

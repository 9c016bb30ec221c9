// Stand-in for the web-view plug-in's activity, which the game's activity extends.
package com.onevcat.uniwebview;

import com.unity3d.player.UnityPlayerActivity;

public class AndroidPlugin extends UnityPlayerActivity {
}

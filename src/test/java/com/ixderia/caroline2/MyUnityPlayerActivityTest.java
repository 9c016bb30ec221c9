/*
 * Checks how the activity reports the link it was opened with: a VIEW intent's URI comes back from
 * GetLaunchURL, a MAIN launch gives null, and a link delivered later through newIntent replaces
 * the first one.
 */
package com.ixderia.caroline2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Intent;
import android.net.Uri;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MyUnityPlayerActivityTest {
    /**
     * Builds a VIEW intent carrying the given URI, as a tapped link would.
     */
    private static Intent link(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }

    @Test public void launchByLinkReportsItsUri() {
        MyUnityPlayerActivity activity = Robolectric.buildActivity(MyUnityPlayerActivity.class,
                link("caroline2://open?room=1")).setup().get();
        // Setting up the activity makes it UnityPlayer.currentActivity.
        assertSame(activity, UnityPlayer.currentActivity);
        assertEquals("caroline2://open?room=1", activity.GetLaunchURL());
    }

    @Test public void plainLaunchHasNoUrl() {
        assertNull(Robolectric.buildActivity(MyUnityPlayerActivity.class,
                new Intent(Intent.ACTION_MAIN)).setup().get().GetLaunchURL());
    }

    @Test public void laterLinkReplacesTheLaunchLink() {
        ActivityController<MyUnityPlayerActivity> controller = Robolectric.buildActivity(
                MyUnityPlayerActivity.class, link("caroline2://open?room=1")).setup();
        // Pause, newIntent and resume deliver a link the way one arrives while the activity is
        // already running.
        controller.pause().newIntent(link("caroline2://open?room=2")).resume();
        assertEquals("caroline2://open?room=2", controller.get().GetLaunchURL());
    }
}

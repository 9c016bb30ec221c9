/*
 * Checks PermissionGranter's two paths. grantPermission answers through UnitySendMessage with the
 * request code, positive when granted and negated when denied, and opens the system dialog only
 * when the permission is not held yet. checkSystemWritePermission reports whether writing system
 * settings is allowed and opens the settings screen only when told to. Messages are read back from
 * the log under UnityPlayer.TAG.
 */
package com.ixderia.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;

import com.ixderia.caroline2.MyUnityPlayerActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class PermissionGranterTest {
    private MyUnityPlayerActivity activity;

    @Before public void start() {
        activity = Robolectric.buildActivity(MyUnityPlayerActivity.class).setup().get();
    }

    private static List<String> messages() {
        // Idles first, so callbacks posted to the main looper have been sent.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowLog.getLogsForTag(UnityPlayer.TAG).stream().map(l -> l.msg).collect(Collectors.toList());
    }

    /** Answers the permission dialog that grantPermission opened. */
    private void answerDialog(int result) {
        shadowOf(Looper.getMainLooper()).idle();
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // The dialog is an ACTION_REQUEST_PERMISSIONS request whose request code is the one passed
        // to grantPermission.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, started.intent.getAction());
        assertEquals(7, started.requestCode);
        // Answers as the dialog would, with the asked names and one result per name.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] {Manifest.permission.CAMERA})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {result}));
    }

    @Test public void permissionGrantedInTheDialog() {
        PermissionGranter.grantPermission(Manifest.permission.CAMERA, 7);
        answerDialog(PackageManager.PERMISSION_GRANTED);
        assertEquals(List.of("SingletonManagers.GrantPermissionCallback(7)"), messages());
    }

    @Test public void permissionDeniedInTheDialog() {
        PermissionGranter.grantPermission(Manifest.permission.CAMERA, 7);
        answerDialog(PackageManager.PERMISSION_DENIED);
        // A denial negates the request code: 7 comes back as -7.
        assertEquals(List.of("SingletonManagers.GrantPermissionCallback(-7)"), messages());
    }

    @Test public void permissionAlreadyGranted() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        PermissionGranter.grantPermission(Manifest.permission.CAMERA, 7);
        assertEquals(List.of("SingletonManagers.GrantPermissionCallback(7)"), messages());
        // With the permission already held, the callback comes at once and no dialog is started.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test public void writeSettingsAllowed() {
        // With no app-op mode set, writing is allowed, so true comes back and no settings screen
        // opens.
        assertTrue(PermissionGranter.checkSystemWritePermission(true));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test public void writeSettingsNotAllowed() {
        AppOpsManager appOps = (AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE);
        // MODE_ERRORED on OP_WRITE_SETTINGS for this app makes the write check fail.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        // Passing false only checks: nothing is started.
        assertFalse(PermissionGranter.checkSystemWritePermission(false));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        // Passing true opens the app's write-settings page, addressed by a package: URI, with
        // request code 666.
        assertFalse(PermissionGranter.checkSystemWritePermission(true));
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, started.intent.getAction());
        assertEquals("package:com.ixderia.caroline2", started.intent.getDataString());
        assertEquals(666, started.requestCode);
    }
}

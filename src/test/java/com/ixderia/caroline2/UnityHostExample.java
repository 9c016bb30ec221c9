/*
 * Scripts one run of the game's activity from system properties. launch and later set the first
 * and follow-up links, and granted and canWrite preset permissions. call and args choose a public
 * static method to invoke, while image, permission and out steer how started activities are
 * answered and where a picked picture is saved. Every result is printed as a line, so a run can be
 * read from the test output.
 */
package com.ixderia.caroline2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;

import com.ixderia.Picker.ImagePicker;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Plays the host's part: starts the game's activity as the launcher does, calls one public static
 * method by name as Unity's Java bridge does, answers what the call started as the system would,
 * and prints what the game reads afterwards. Inputs are system properties; see the README.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    @Test public void run() throws Exception {
        String launch = System.getProperty("launch");
        // Without launch, the activity starts from a plain MAIN intent, so GetLaunchURL prints
        // null.
        Intent start = launch != null ? new Intent(Intent.ACTION_VIEW, Uri.parse(launch)) : new Intent(Intent.ACTION_MAIN);
        ActivityController<MyUnityPlayerActivity> controller =
                Robolectric.buildActivity(MyUnityPlayerActivity.class, start).setup();
        MyUnityPlayerActivity activity = controller.get();
        System.out.println("GetLaunchURL: " + activity.GetLaunchURL());
        String later = System.getProperty("later");
        if (later != null) {
            // Delivered as a new intent to the running activity, the way a second link reaches it.
            controller.pause().newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(later))).resume();
            System.out.println("GetLaunchURL after " + later + ": " + activity.GetLaunchURL());
        }

        String granted = System.getProperty("granted");
        if (granted != null) {
            // The permission named here is granted up front, so a request for it needs no dialog.
            shadowOf(activity.getApplication()).grantPermissions(granted);
        }
        // Only the exact value false denies writing system settings; any other value leaves the
        // default.
        if ("false".equals(System.getProperty("canWrite"))) {
            AppOpsManager appOps = (AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE);
            shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(),
                    activity.getPackageName(), AppOpsManager.MODE_ERRORED);
        }

        String call = System.getProperty("call");
        if (call != null) {
            String args = System.getProperty("args");
            // The limit -1 keeps trailing empty words, so "5,," gives three arguments; with no
            // args property, the method must take none.
            String[] words = args == null ? new String[0] : args.split(",", -1);
            // The last dot splits class from method: com.ixderia.Picker.ImagePicker.Pick names
            // class com.ixderia.Picker.ImagePicker and method Pick.
            int dot = call.lastIndexOf('.');
            Method method = null;
            // getMethods lists public methods only; among static ones with the same name and
            // argument count, the last one listed wins.
            for (Method m : Class.forName(call.substring(0, dot)).getMethods()) {
                if (m.getName().equals(call.substring(dot + 1)) && Modifier.isStatic(m.getModifiers())
                        && m.getParameterCount() == words.length) {
                    method = m;
                }
            }
            if (method == null) {
                throw new NoSuchMethodException(call + " with " + words.length + " arguments");
            }
            Object[] values = new Object[words.length];
            for (int i = 0; i < words.length; i++) {
                Class<?> type = method.getParameterTypes()[i];
                // Arguments are converted by parameter type: an int goes through Integer.valueOf,
                // a boolean is true only for "true" in any case, and anything else is passed as
                // the raw string.
                values[i] = type == int.class ? Integer.valueOf(words[i])
                        : type == boolean.class ? Boolean.valueOf(words[i]) : words[i];
            }
            // A null receiver works because only static methods are chosen; a void method prints
            // null as its result.
            System.out.println(call + Arrays.toString(values) + " returned: " + method.invoke(null, values));
        }
        answerStartedActivities(activity);

        // Each UnitySendMessage call is logged under UnityPlayer.TAG, so the log replays the
        // messages the game would have received.
        ShadowLog.getLogsForTag(UnityPlayer.TAG).forEach(log -> System.out.println("UnitySendMessage: " + log.msg));
        System.out.println("ImagePicker.done: " + ImagePicker.done + ", ImagePicker.data: " + ImagePicker.data.length + " bytes");
        String out = System.getProperty("out");
        // The picture is written only when the pick left bytes; a cancelled pick leaves none.
        if (out != null && ImagePicker.data.length > 0) {
            Files.write(new File(out).toPath(), ImagePicker.data);
            System.out.println("wrote " + out);
        }
    }

    /** Answers each activity that the call started: the gallery, the camera, the permission dialog. */
    private static void answerStartedActivities(Activity activity) {
        // Idles first, so requests posted by the call are queued before the loop reads them.
        shadowOf(Looper.getMainLooper()).idle();
        IntentForResult started;
        // Each pass takes the next queued request; idling at the end of a pass lets anything a
        // result handler starts be answered in a later pass.
        while ((started = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            Intent intent = started.intent;
            System.out.println("started: " + intent.getAction() + " data=" + intent.getData()
                    + " requestCode=" + started.requestCode);
            String image = System.getProperty("image");
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
                String[] names = intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
                // Every requested permission gets the same answer: granted when permission is
                // grant, and denied otherwise, including when it is unset.
                int[] results = new int[names.length];
                Arrays.fill(results, "grant".equals(System.getProperty("permission"))
                        ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
                shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, new Intent()
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
            } else if (Intent.ACTION_GET_CONTENT.equals(intent.getAction()) && image != null) {
                shadowOf(activity).receiveResult(intent, Activity.RESULT_OK,
                        new Intent().setData(Uri.fromFile(new File(image))));
            } else if (MediaStore.ACTION_IMAGE_CAPTURE.equals(intent.getAction()) && image != null) {
                shadowOf(activity).receiveResult(intent, Activity.RESULT_OK,
                        new Intent().putExtra("data", BitmapFactory.decodeFile(image)));
            } else if (started.requestCode == ImagePicker.IMAGE_PICKER_ACTIVITY) {
                shadowOf(activity).receiveResult(intent, Activity.RESULT_CANCELED, null);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}

/*
 * Host activity that records the URI the app was opened or reopened with, and routes image picker
 * results. launchUri is set from the launch intent in onCreate and refreshed from VIEW intents
 * that carry data in onResume and onNewIntent. Unity reads it through GetLaunchURL.
 */
package com.ixderia.caroline2;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.onevcat.uniwebview.AndroidPlugin;
import com.ixderia.Picker.ImagePicker;
import com.tencent.bugly.crashreport.CrashReport;

public class MyUnityPlayerActivity extends AndroidPlugin {

    String launchUri = null;
    @Override public void onCreate(Bundle savedInstanceState) {
        try {
            // Crash reporting is set up before the base onCreate runs; a failure is only logged,
            // so startup continues.
            CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);
        } catch(Exception e) {
            Log.e("caroline2", "CrashReport", e);
        }
        // Passing null in place of savedInstanceState makes the base activity start fresh instead
        // of restoring saved state.
        super.onCreate(null);
        final Intent intent = getIntent();
        final Uri data = intent.getData();
        launchUri = data != null ? data.toString() : null;
    }
    @Override public void onResume() {
        super.onResume();
        final Intent intent = getIntent();
        // getIntent returns whatever onNewIntent last stored, so a VIEW intent that arrives later
        // replaces the launch URI here too.
        if (intent != null
            && Intent.ACTION_VIEW.equals(intent.getAction())
            && intent.getData() != null) {
            final Uri data = intent.getData();
            launchUri = data != null ? data.toString() : null;
        }
    }
    /**
     * The URI of a later VIEW intent is captured here, and the intent is kept with setIntent so
     * that onResume reads it rather than the original launch intent.
     */
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (intent != null
            && Intent.ACTION_VIEW.equals(intent.getAction())
            && intent.getData() != null) {
            final Uri data = intent.getData();
            launchUri = data != null ? data.toString() : null;
        }
    }

    /**
     * Returns null when no intent with data has been seen.
     */
    public String GetLaunchURL() {
        return launchUri;
    }

    @Override public void onActivityResult (int requestCode, int resultCode, Intent data) {
        // Picker results go to ImagePicker and are still passed on to the base class afterwards.
        if( requestCode == ImagePicker.IMAGE_PICKER_ACTIVITY )
        {
            ImagePicker.PickResult(resultCode, data);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }
}

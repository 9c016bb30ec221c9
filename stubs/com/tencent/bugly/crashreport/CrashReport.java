// Stand-in for the crash-report service's client: the remote service can't be reached here, so
// setting it up only logs the call.
package com.tencent.bugly.crashreport;

import android.content.Context;
import android.util.Log;

public class CrashReport {
    public static void initCrashReport(Context context, String appId, boolean isDebug) {
        Log.i("CrashReport", "initCrashReport " + context.getPackageName() + " " + appId + " debug=" + isDebug);
    }
}

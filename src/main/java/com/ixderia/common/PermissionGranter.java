/*
 * Requests an Android runtime permission for Unity and reports the outcome with UnitySendMessage
 * to GrantPermissionCallback on the SingletonManagers object. The message is the caller's
 * permissionEnum when the permission is held or granted. It is the negated value when the
 * permission is denied or the request fails, so a caller needs a positive, nonzero code to tell
 * the two apart. Below API 23 permissions come with installation, so success is reported at once.
 * Otherwise a fragment with no view is added to the Unity activity; it asks for the permission in
 * onStart and removes itself once its result arrives.
 */
package com.ixderia.common;

import android.annotation.TargetApi;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class PermissionGranter {

    private static final String UNITY_CALLBACK_GAMEOBJECT_NAME = "SingletonManagers";
    private static final String UNITY_CALLBACK_METHOD_NAME     = "GrantPermissionCallback";

    /**
     * permissionString is a manifest permission name, and permissionEnum serves both as the
     * request code and as the value sent back.
     */
    public static void grantPermission(final String permissionString, final int permissionEnum) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            Log.i("Unity", "Build.VERSION.SDK_INT < 23: " + Build.VERSION.SDK_INT);
            UnityPlayer.UnitySendMessage(
                    UNITY_CALLBACK_GAMEOBJECT_NAME,
                    UNITY_CALLBACK_METHOD_NAME,
                    String.valueOf(permissionEnum)
            );
        } else {
            try {
                // If the permission is already held, success is reported without any dialog.
                int permissionCode = UnityPlayer.currentActivity.checkCallingOrSelfPermission(permissionString);
                if (permissionCode == PackageManager.PERMISSION_GRANTED) {
                    UnityPlayer.UnitySendMessage(
                            UNITY_CALLBACK_GAMEOBJECT_NAME,
                            UNITY_CALLBACK_METHOD_NAME,
                            String.valueOf(permissionEnum)
                    );

                } else {
                    final FragmentManager fragmentManager = UnityPlayer.currentActivity.getFragmentManager();
                    // The anonymous fragment has no view and exists only to receive the
                    // requestPermissions result; it captures permissionString and permissionEnum
                    // from the enclosing call.
                    Fragment fragment = new Fragment() {
                        @TargetApi(Build.VERSION_CODES.M)
                        @Override
                        public void onStart() {
                            super.onStart();
                            // The request is made once the fragment has started, which follows the
                            // commit of the add transaction below.
                            this.requestPermissions(new String[]{permissionString}, permissionEnum);
                        }

                        @Override
                        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
                            // Only a result carrying this call's code is reported.
                            if (requestCode == permissionEnum) {
                                // An empty grantResults array, which is what an interrupted
                                // request returns, counts as a denial and sends the negated code.
                                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                                    UnityPlayer.UnitySendMessage(
                                            UNITY_CALLBACK_GAMEOBJECT_NAME,
                                            UNITY_CALLBACK_METHOD_NAME,
                                            String.valueOf(permissionEnum)
                                    );
                                } else {
                                    UnityPlayer.UnitySendMessage(
                                            UNITY_CALLBACK_GAMEOBJECT_NAME,
                                            UNITY_CALLBACK_METHOD_NAME,
                                            String.valueOf(-permissionEnum)
                                    );
                                }
                                // Removing the fragment after the report stops the manager from
                                // keeping one fragment per request.
                                FragmentTransaction transaction = fragmentManager.beginTransaction();
                                transaction.remove(this);
                                transaction.commit();
                            }
                        }
                    };
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    // Container id 0 adds the fragment without putting it in any view container.
                    fragmentTransaction.add(0, fragment);
                    fragmentTransaction.commit();
                }
            } catch (Exception e) {
                // Any exception during the check or the fragment setup is reported to Unity as a
                // denial.
                Log.w("Unity", String.format("Unable to request permission: %s", e.getMessage()));
                UnityPlayer.UnitySendMessage(
                        UNITY_CALLBACK_GAMEOBJECT_NAME,
                        UNITY_CALLBACK_METHOD_NAME,
                        String.valueOf(-permissionEnum)
                );
            }
        }
    }

    /**
     * 6.0 以上检测系统权限修改
     * @return True表示已授权，False表示未授权
     */
    public static boolean checkSystemWritePermission(boolean withGo) {
        boolean retVal = true;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
            retVal = true;
        } else {
            // canWrite reports whether this app may change system settings, a special permission
            // that requestPermissions cannot grant.
            retVal = Settings.System.canWrite(UnityPlayer.currentActivity);

            if (!retVal && withGo) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                // The package: URI opens this app's own settings page. The method returns the
                // state from before that screen opens, so a caller must check again after the user
                // comes back.
                intent.setData(Uri.parse("package:" + UnityPlayer.currentActivity.getPackageName()));
                UnityPlayer.currentActivity.startActivityForResult(intent, 666);
            }
        }
        return retVal;
    }
}

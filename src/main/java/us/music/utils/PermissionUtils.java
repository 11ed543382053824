/*
 * Handles the storage permission with three outcomes. If the permission is held, goToMain runs at
 * once. If not, the system prompt is shown, and its answer comes back later through the activity
 * rather than the listener. With openSettings set, the app's settings page opens and onIgnored is
 * called.
 */
package us.music.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import us.music.activities.BaseActivity;
import us.music.utils.permissions.Permission;

/**
 * Checks and requests the storage permission. The answer to a request reaches the activity's
 * onRequestPermissionsResult with REQUEST_CODE.
 */
public class PermissionUtils {

    private static final int REQUEST_CODE = 2;

    public static boolean hasPermission(Context context, Permission permission) {
        // The result is compared against PERMISSION_GRANTED, so a denied permission and one never
        // asked for both read false.
        return ContextCompat.checkSelfPermission(context, permission.name) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * With the permission held, goes on at once (goToMain). Otherwise asks for it, or, when
     * openSettings is set because the user has turned it down, opens the app's system settings
     * where it can be granted, and reports the request as ignored.
     */
    public void checkPermissions(Activity activity, boolean openSettings, BaseActivity.PermissionListener listener) {
        if (hasPermission(activity, Permission.WRITE_EXTERNAL_STORAGE)) {
            listener.goToMain();
        } else if (!openSettings) {
            ActivityCompat.requestPermissions(activity, new String[]{Permission.WRITE_EXTERNAL_STORAGE.name}, REQUEST_CODE);
        } else {
            activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", activity.getPackageName(), null)));
            listener.onIgnored();
        }
    }
}

/*
 * Wraps startActivity so a failed launch becomes a short toast instead of an exception.
 * openEqualizer uses it for the app's own equalizer screen.
 */
package us.zalmenix.tubeplayer.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.widget.Toast;

import us.music.utils.ToastUtils;
import us.zalmenix.tubeplayer.R;
import us.zalmenix.tubeplayer.activities.EqualizerActivity;

/**
 * Starts activities without letting a missing handler crash the caller.
 */
public final class IntentUtils {

    private IntentUtils() {
    }

    /**
     * Starts the intent. When no installed app handles it, or the app may not start it, the
     * errorRes message is shown instead and nothing is thrown.
     */
    public static void launch(Activity activity, Intent intent, int errorRes) {
        // Only ActivityNotFoundException and SecurityException are caught; any other exception
        // still reaches the caller.
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException | SecurityException e) {
            ToastUtils.show(activity, errorRes, Toast.LENGTH_SHORT);
        }
    }

    public static void openEqualizer(Activity activity) {
        // Even for this in-app screen, a failure shows R.string.no_app_found.
        launch(activity, new Intent(activity, EqualizerActivity.class), R.string.no_app_found);
    }
}

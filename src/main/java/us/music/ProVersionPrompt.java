/*
 * Shows a one-button dialog saying a feature requires the pro version; OK only closes it. The
 * dialog is built here and displayed through DialogUtils.show.
 */
package us.music;

import android.app.Activity;

import com.afollestad.materialdialogs.MaterialDialog;

import us.music.utils.DialogUtils;
import us.zalmenix.tubeplayer.R;

/**
 * Tells the user that a feature needs the pro version. It unlocks nothing.
 */
public final class ProVersionPrompt {
    private ProVersionPrompt() {
    }

    public static void show(Activity activity) {
        DialogUtils.show(activity, new MaterialDialog.Builder(activity)
                .content(R.string.buy_pro_version_for_feature)
                .positiveText(R.string.ok)
                .build());
    }
}

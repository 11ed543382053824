/*
 * Shows a rating dialog whose positive button opens the app's store page and whose neutral button
 * starts a feedback email. sendFeedback can also be called on its own. The email goes out as an
 * ACTION_SENDTO mailto intent with a fixed subject, and a toast is shown instead when no app can
 * handle it.
 */
package us.music;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import us.music.utils.DialogUtils;
import us.music.utils.MarketUtils;
import us.music.utils.ToastUtils;
import us.zalmenix.tubeplayer.R;

/**
 * Rating the app on the Play Store and writing to its developer.
 */
public final class RateAppHelper {
    private RateAppHelper() {
    }

    /** Asks for a rating: rate opens the store page, feedback a mail to the developer. */
    public static void rateApp(final Activity activity, final String devEmail) {
        DialogUtils.show(activity, new MaterialDialog.Builder(activity)
                .title(R.string.rate_app)
                .content(R.string.rate_app_summary)
                .positiveText(R.string.rate_app)
                .neutralText(R.string.send_feedback)
                .negativeText(R.string.cancel)
                .onAny(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        // Cancel (NEGATIVE) matches neither branch and only closes the dialog.
                        if (which == DialogAction.POSITIVE) {
                            MarketUtils.openAppPage(activity, activity.getPackageName());
                        } else if (which == DialogAction.NEUTRAL) {
                            sendFeedback(activity, devEmail);
                        }
                    }
                })
                .build());
    }

    /** Opens the mail app on a message to devEmail. */
    public static void sendFeedback(Activity activity, String devEmail) {
        // ACTION_SENDTO with a mailto: URI limits the choice to email apps. devEmail is
        // concatenated exactly as given.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + devEmail));
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.feedback_player));
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            ToastUtils.show(activity, R.string.no_app_found, Toast.LENGTH_SHORT);
        }
    }
}

/*
 * Builds promotional dialogs from one shared builder that sets the message, an OK button and a
 * catch-all handler forwarding every press to the caller's callback. The rate variant adds a
 * neutral button that also opens the store page. Both dialogs are displayed through
 * DialogUtils.show.
 */
package us.music;

import android.app.Activity;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import us.music.utils.DialogUtils;
import us.music.utils.MarketUtils;
import us.zalmenix.tubeplayer.R;

/**
 * A dialog with a promotional message. Every button pressed is passed on to the callback.
 */
public final class PromoHelper {
    private PromoHelper() {
    }

    public static void showPromoDialog(Activity activity, String message, DialogUtils.ButtonCallback callback) {
        DialogUtils.show(activity, builder(activity, message, callback).build());
    }

    /** The same dialog with a neutral button that opens this app's store page to rate it. */
    public static void showPromoDialogWithRate(final Activity activity, String message, DialogUtils.ButtonCallback callback) {
        DialogUtils.show(activity, builder(activity, message, callback)
                .neutralText(R.string.rate_app)
                .onNeutral(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        MarketUtils.openAppPage(activity, activity.getPackageName());
                    }
                })
                .build());
    }

    /**
     * callback must be non-null, since every button press calls it.
     */
    private static MaterialDialog.Builder builder(Activity activity, String message, final DialogUtils.ButtonCallback callback) {
        return new MaterialDialog.Builder(activity)
                .content(message)
                .positiveText(R.string.ok)
                .onAny(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        // which is POSITIVE for OK and NEUTRAL for the rate button.
                        callback.onButtonClick(which);
                    }
                });
    }
}

/*
 * Tries the market: scheme first, falls back to the web page using the same intent, and shows a
 * toast if neither has a handler.
 */
package us.music.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import us.zalmenix.tubeplayer.R;

/**
 * Opens an app's page in the Play Store app, or on the Play website where the store app is
 * missing.
 */
public final class MarketUtils {
    private MarketUtils() {
    }

    public static void openAppPage(Context context, String packageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        if (!(context instanceof Activity)) {
            // Starting an activity from a non-Activity context, such as a service or the
            // application, needs NEW_TASK; otherwise startActivity throws.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Reusing the intent keeps ACTION_VIEW and any flag already added; only the data
            // changes.
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException noBrowser) {
                ToastUtils.show(context, R.string.no_app_found, Toast.LENGTH_SHORT);
            }
        }
    }
}

/*
 * Two thin wrappers around Toast.makeText followed by show, one taking a string resource id and
 * one a string; each call shows its toast at once.
 */
package us.music.utils;

import android.content.Context;
import android.widget.Toast;

/**
 * Short messages to the user; duration is Toast.LENGTH_SHORT (0) or Toast.LENGTH_LONG (1).
 */
public final class ToastUtils {
    private ToastUtils() {
    }

    public static void show(Context context, int textRes, int duration) {
        Toast.makeText(context, textRes, duration).show();
    }

    public static void show(Context context, String text, int duration) {
        Toast.makeText(context, text, duration).show();
    }
}

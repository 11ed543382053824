/*
 * Each method compares the running SDK_INT with a fixed API level and returns true on that level
 * or any later one.
 */
package us.music.utils;

import android.os.Build;

/**
 * Android version checks of the settings and service screens.
 */
public final class VersionUtils {
    private VersionUtils() {
    }

    public static boolean isAtLeastKitKat() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    public static boolean isAtLeastLollipop() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean isAtLeastM() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }
}

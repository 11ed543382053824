/*
 * Static theme and screen queries for callers without a Context. The dark flag, transparent flag
 * and primary color are read from the single ThemeManager instance at call time, so they show
 * whatever that shared object holds then. The tablet check reads the system configuration instead,
 * so it needs no theme state at all.
 */
package us.zalmenix.tubeplayer.utils;

import android.content.res.Resources;

import us.music.utils.ThemeManager;

/**
 * Theme queries for code that has no Context at hand; they read the shared ThemeManager.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    public static boolean isDarkTheme() {
        return ThemeManager.getInstance().dark;
    }

    /**
     * True for the base theme whose screens let the picked theme background show through.
     */
    public static boolean isTransparentTheme() {
        return ThemeManager.getInstance().transparent;
    }

    /**
     * A screen at least 600 dp wide on its shorter side counts as a tablet.
     */
    public static boolean isTablet() {
        // Resources.getSystem() needs no Context; a shortest side of 600 dp counts as a tablet,
        // while 599 does not.
        return Resources.getSystem().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static int getPrimaryColor() {
        return ThemeManager.getInstance().getPrimaryColor();
    }
}

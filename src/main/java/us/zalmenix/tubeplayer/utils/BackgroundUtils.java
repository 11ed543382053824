/*
 * Chooses between a flat colour and the theme background picked in the settings, painted through
 * DrawerHelper.setBackground, depending on whether the transparent theme is active.
 */
package us.zalmenix.tubeplayer.utils;

import android.app.Activity;
import android.view.View;

import us.music.utils.Preferences;

/**
 * Paints a view's background the way the theme asks for it.
 */
public final class BackgroundUtils {

    private BackgroundUtils() {
    }

    /**
     * In the transparent theme the theme background picked in the settings is painted; every other
     * theme gets the plain colour.
     */
    public static void applyBackground(Activity activity, View view, int color) {
        if (ThemeUtils.isTransparentTheme()) {
            // A selected index outside the background array leaves the view unchanged.
            DrawerHelper.setBackground(activity, view, Preferences.getInstance(activity).getSelectedTheme());
        } else {
            view.setBackgroundColor(color);
        }
    }
}

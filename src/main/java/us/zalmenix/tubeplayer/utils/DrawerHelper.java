/*
 * Applies the theme to a screen. apply colours the action bar and, in the transparent theme,
 * paints the chosen theme background. setBackground maps a background index to a drawable from a
 * resource array. applyTo reuses apply for a drawer list that has no action bar.
 */
package us.zalmenix.tubeplayer.utils;

import android.app.Activity;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.ListView;

import us.music.utils.Preferences;
import us.music.utils.ThemeManager;
import us.zalmenix.tubeplayer.R;

/**
 * Styles a screen's action bar, background and drawer list from the theme.
 */
public final class DrawerHelper {

    private DrawerHelper() {
    }

    /**
     * The action bar takes the theme's primary colour (none in the transparent theme). In the
     * transparent theme the background view gets the theme background. Either may be null.
     */
    public static void apply(Activity activity, ActionBar actionBar, View background) {
        if (actionBar != null) {
            // The colour is read on each call, so a theme change takes effect the next time apply
            // runs.
            int color = ThemeUtils.isTransparentTheme() ? Color.TRANSPARENT : ThemeManager.getInstance().getPrimaryColor();
            actionBar.setBackgroundDrawable(new ColorDrawable(color));
        }
        if (background != null && ThemeUtils.isTransparentTheme()) {
            setBackground(activity, background, Preferences.getInstance(activity).getSelectedTheme());
        }
    }

    /**
     * Paints entry position of R.array.drawable, the theme backgrounds, into the view. A position
     * outside the array leaves the view as it is.
     */
    public static void setBackground(Activity activity, View view, int position) {
        TypedArray backgrounds = activity.getResources().obtainTypedArray(R.array.drawable);
        // Bounds are checked before reading; e.g. with 5 entries, position 5 or -1 gives resId 0,
        // which skips painting.
        int resId = position >= 0 && position < backgrounds.length() ? backgrounds.getResourceId(position, 0) : 0;
        // The id is read into resId before recycle, since the typed array must not be used after
        // it is recycled.
        backgrounds.recycle();
        if (resId != 0) {
            view.setBackgroundResource(resId);
        }
    }

    public static void applyTo(Activity activity, ListView drawerList) {
        apply(activity, null, drawerList);
    }
}

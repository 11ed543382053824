/*
 * Thin wrappers that tint an ImageView, either with ImageViewCompat's tint list or with a plain
 * colour filter. A hit test checks a point against a view that may be shifted by a swipe or a
 * drag.
 */
package us.music.util;

import android.content.res.ColorStateList;
import android.graphics.ColorFilter;
import android.support.v4.widget.ImageViewCompat;
import android.view.View;
import android.widget.ImageView;

/**
 * Icon tints for list rows and player buttons, and the hit test of a row's drag handle.
 */
public final class SwipeHelper {
    private SwipeHelper() {
    }

    public static void tint(ImageView view, ColorStateList tint) {
        ImageViewCompat.setImageTintList(view, tint);
    }

    public static void applyTint(ImageView view, ColorFilter filter) {
        view.setColorFilter(filter);
    }

    /** Whether x, y (in the parent's coordinates) fall on the view as drawn, translation included. */
    public static boolean isInside(View view, int x, int y) {
        // Translation is added because a swiped row keeps its layout left but is drawn moved: left
        // 0, translationX 120 and width 48 give a hit range of 120 to 167.
        float left = view.getLeft() + view.getTranslationX();
        float top = view.getTop() + view.getTranslationY();
        return x >= left && x < left + view.getWidth() && y >= top && y < top + view.getHeight();
    }
}

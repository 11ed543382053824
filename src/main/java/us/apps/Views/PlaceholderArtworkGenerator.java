/*
 * Renders a solid-colour bitmap of the requested size. When the title has visible text, it also
 * draws the title's first character, upper-cased, in bold white and centred.
 */
package us.apps.Views;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextUtils;

/**
 * Draws placeholder artwork: a square of the given colour with the title's first letter in the
 * middle, in white.
 */
public class PlaceholderArtworkGenerator {

    public Bitmap generate(String title, int color, int width, int height) {
        final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(color);
        // A null or all-blank title becomes an empty string, so the square stays plain colour.
        final String trimmed = title == null ? "" : title.trim();
        if (!TextUtils.isEmpty(trimmed)) {
            // offsetByCodePoints keeps a character made of a surrogate pair whole instead of
            // cutting it in half.
            final String letter = trimmed.substring(0, trimmed.offsetByCodePoints(0, 1)).toUpperCase();
            final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.WHITE);
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            paint.setTextAlign(Paint.Align.CENTER);
            // The text size is half the shorter side: for 200 by 100 pixels that is 50.
            paint.setTextSize(Math.min(width, height) / 2f);
            // Centres the glyph vertically on the middle of the square.
            final float y = height / 2f - (paint.descent() + paint.ascent()) / 2f;
            canvas.drawText(letter, width / 2f, y, paint);
        }
        return bitmap;
    }
}

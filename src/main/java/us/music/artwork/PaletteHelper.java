/*
 * Caches Palette results per bitmap so colour extraction runs at most once per bitmap. The
 * Transformation computes the palette on Picasso's background thread during loading, and getSwatch
 * reuses it or computes it on demand. The target and image-callback classes read the swatch once
 * Picasso delivers a bitmap, preferring vibrant over muted. They pass null when there is neither
 * swatch or no bitmap.
 */
package us.music.artwork;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.graphics.Palette;
import android.widget.ImageView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.squareup.picasso.Transformation;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Computes the palette of loaded artwork once, on Picasso's worker thread, and hands its swatch
 * (vibrant, else muted) to targets and image callbacks.
 */
public final class PaletteHelper {

    /**
     * Weak keys let a bitmap be collected together with its palette. The synchronized wrapper
     * covers puts from the worker thread and reads from the main thread.
     */
    private static final Map<Bitmap, Palette> PALETTES = Collections.synchronizedMap(new WeakHashMap<Bitmap, Palette>());

    private static final Transformation TRANSFORMATION = new Transformation() {
        @Override
        public Bitmap transform(Bitmap source) {
            // Returning source itself leaves the image unchanged; storing the palette is the only
            // effect.
            PALETTES.put(source, Palette.from(source).generate());
            return source;
        }

        @Override
        public String key() {
            // The key becomes part of Picasso's cache key, so loads with and without this
            // transformation are cached separately.
            return "palette";
        }
    };

    private PaletteHelper() {
    }

    public static Transformation getTransformation() {
        return TRANSFORMATION;
    }

    static Palette.Swatch getSwatch(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        Palette palette = PALETTES.get(bitmap);
        if (palette == null) {
            // A cache miss computes the palette on the calling thread, which for the Picasso
            // callbacks below is the main thread.
            palette = Palette.from(bitmap).generate();
            PALETTES.put(bitmap, palette);
        }
        Palette.Swatch swatch = palette.getVibrantSwatch();
        // Still null when the palette has neither swatch.
        return swatch != null ? swatch : palette.getMutedSwatch();
    }

    public abstract static class PaletteTarget implements Target {

        protected abstract void onPaletteLoaded(Bitmap bitmap, Palette.Swatch swatch);

        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            onPaletteLoaded(bitmap, getSwatch(bitmap));
        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable) {
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
        }
    }

    public abstract static class PaletteImageCallback implements Callback {

        private final ImageView view;

        public PaletteImageCallback(ImageView view) {
            this.view = view;
        }

        protected abstract void onPaletteLoaded(Palette.Swatch swatch);

        @Override
        public void onSuccess() {
            Drawable drawable = view.getDrawable();
            // Only a BitmapDrawable yields a swatch; any other drawable gives null.
            onPaletteLoaded(drawable instanceof BitmapDrawable ? getSwatch(((BitmapDrawable) drawable).getBitmap()) : null);
        }

        @Override
        public void onError() {
        }
    }
}

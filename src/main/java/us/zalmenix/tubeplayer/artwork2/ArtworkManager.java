/*
 * Keeps one shared Picasso instance, built with song, album, artist and folder art request
 * handlers and registered as Picasso's singleton, and loads artwork through it into image views
 * and targets. While a load runs, the view shows either a letter placeholder, whose random color
 * is remembered per word in a static cache, or the default artwork tinted by the accent color
 * filter, which is cleared when the image arrives. Palette-based loads run PaletteHelper's
 * transformation and either hand the swatch to a PaletteCallback or color a frame and three text
 * lines. Every request carries the tag "picasso_tag", so pauseLoading and resumeLoading act on all
 * of them.
 */
package us.zalmenix.tubeplayer.artwork2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.support.v7.graphics.Palette;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.squareup.picasso.Callback;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;

import java.util.Map;
import java.util.WeakHashMap;

import us.music.artwork.AlbumArtRequestHandler;
import us.music.artwork.ArtistArtRequestHandler;
import us.music.artwork.FolderArtRequestHandler;
import us.music.artwork.PaletteHelper;
import us.music.artwork.SongArtRequestHandler;
import us.music.utils.AppUtils;
import us.music.util.PlaceholderColors;
import us.music.utils.Preferences;
import us.music.utils.ThemeManager;
import us.zalmenix.tubeplayer.R;
import us.zalmenix.tubeplayer.utils.ThemeUtils;

public final class ArtworkManager {

    /**
     * Listener for loadWithPalette: onPrepare when the load starts, onLoaded with the bitmap and
     * its swatch, onFailed when the bitmap fails; a null listener simply gets no calls.
     */
    public interface PaletteCallback {
        void onFailed();

        void onLoaded(Bitmap bitmap, Palette.Swatch swatch);

        void onPrepare();
    }

    /**
     * Reported by loadInternal after Picasso finishes, once the view's own success or error
     * handling has run.
     */
    public interface LoadCallback {
        void onSuccess();

        void onError();
    }

    /**
     * Word-to-color map shared by the instance and the static helpers, so a title keeps one
     * placeholder color; WeakHashMap holds keys weakly, so an entry can disappear once its key
     * string is no longer referenced, and the map is emptied when letter placeholders are turned
     * off.
     */
    private static final Map<String, Integer> colorCache = new WeakHashMap<>();
    /**
     * Built by the first getInstance call and reused afterwards.
     */
    private static ArtworkManager instance;

    /**
     * MULTIPLY filter of the accent color, put on the view while the default artwork placeholder
     * shows.
     */
    private PorterDuffColorFilter colorFilter;

    private Picasso picasso;

    private TextDrawable.IBuilder drawableBuilder;

    private boolean textPlaceholderEnabled;
    private boolean useMutedColor;
    /**
     * Default shades indexed by setDefaultColors: dark themes take the frame from index 2 or 3 and
     * the text from 1 and 0, light themes take the frame from 0 or 1 and the text from 3 and 2.
     */
    public int colors[];

    private ArtworkManager(final Context context) {
        textPlaceholderEnabled = false;
        useMutedColor = false;

        colors = new int[4];

        // Picasso and its handlers get the application context so the long-lived singleton holds
        // no shorter-lived context.
        Context cxt = context.getApplicationContext();

        picasso = new Picasso.Builder(cxt)
                .addRequestHandler(new SongArtRequestHandler(cxt)).addRequestHandler(new AlbumArtRequestHandler(cxt))
                .addRequestHandler(new ArtistArtRequestHandler(cxt)).addRequestHandler(new FolderArtRequestHandler(cxt))
                .build();

        // Picasso allows this only once per process and throws IllegalStateException on a second
        // call; it runs here because the constructor runs only on the first getInstance call.
        Picasso.setSingletonInstance(picasso);

        // Also builds or drops the drawable builder and the color cache to match the saved
        // preference.
        setTextPlaceholderEnabled(Preferences.getInstance(context).letterPlaceholder());

        colors[0] = Color.parseColor("#99ffffff");
        colors[1] = Color.parseColor("#ffe0e0e0");
        colors[2] = Color.parseColor("#99000000");
        colors[3] = Color.parseColor("#ff212121");

        useMutedColor = Preferences.getInstance(context).getBoolean("use_muted_color", false);
        setFilterColor(Preferences.getInstance(context).getAccentColor());
    }

    /**
     * Built lazily with a square shape and upper-cased text, and reset to null when letter
     * placeholders are turned off.
     */
    private TextDrawable.IBuilder getDrawableBuilder() {
        if (drawableBuilder == null) {
            drawableBuilder = TextDrawable.builder()
                    .beginConfig()
                    .toUpperCase()
                    .endConfig()
                    .rect();
        }
        return drawableBuilder;
    }

    public final Drawable createPlaceholder(final String word) {
        int color;

        // Example: the first call for "beatles" picks a random color and stores it; later calls
        // find it here, so the tile stays the same color across reloads.
        if (colorCache.get(word) != null) {
            color = colorCache.get(word);
        } else {
            color = PlaceholderColors.random();
        }

        TextDrawable drawable;

        // A null or empty word draws "A"; its color is cached too, under that word, since
        // WeakHashMap accepts a null key.
        if (word != null && word.length() > 0) {
            drawable = getDrawableBuilder().build("" + word.charAt(0), color);
            colorCache.put(word, color);
        } else {
            drawable = getDrawableBuilder().build("A", color);
            colorCache.put(word, color);
        }

        return drawable;
    }

    /**
     * Reads the shared cache but never writes it, and builds a fresh builder each call, so a word
     * not yet cached gets a new random color every time.
     */
    public static Drawable createStaticPlaceholder(final String word) {
        int color;
        if (colorCache.containsKey(word)) {
            color = colorCache.get(word);
        } else {
            color = PlaceholderColors.random();
        }
        if (word != null && word.length() > 0) {
            return TextDrawable.builder()
                    .beginConfig()
                    .toUpperCase()
                    .endConfig()
                    .rect()
                    .build("" + word.charAt(0), color);
        }
        return TextDrawable.builder()
                .beginConfig()
                .toUpperCase()
                .endConfig()
                .rect()
                .build("A", color);
    }

    /**
     * An unknown word gets a random color that is not stored, so repeated calls for it may return
     * different colors.
     */
    public static int getPlaceholderColor(final String word) {
        if (colorCache.containsKey(word)) {
            return colorCache.get(word);
        }
        return PlaceholderColors.random();
    }

    /**
     * The context matters only on the first call; later calls return the existing instance.
     */
    public static ArtworkManager getInstance(final Context context) {
        if (instance == null) {
            instance = new ArtworkManager(context);
        }
        return instance;
    }

    /**
     * Pauses every request tagged "picasso_tag", which covers all loads started by this class.
     */
    public final void pauseLoading() {
        picasso.pauseTag("picasso_tag");
    }

    public final void resumeLoading() {
        picasso.resumeTag("picasso_tag");
    }

    public final void loadWithPalette(final ImageView view, final String path,
            final PaletteCallback listener) {
        // Null, empty and "null" paths (in any case, so "NULL" too) start no request, and the
        // listener is never called.
        if (path != null && !path.equalsIgnoreCase("") && !path.equalsIgnoreCase("null")) {
            PaletteHelper.PaletteTarget callback = new PaletteHelper.PaletteTarget() {
                @Override
                protected final void onPaletteLoaded(Bitmap bitmap, Palette.Swatch swatch) {
                    if (listener != null) {
                        listener.onLoaded(bitmap, swatch);
                    }
                }

                public final void onBitmapFailed(Drawable placeHolderDrawable) {
                    if (listener != null) {
                        listener.onFailed();
                    }
                }

                public final void onPrepareLoad(Drawable placeHolderDrawable) {
                    if (listener != null) {
                        listener.onPrepare();
                    }
                }
            };
            // Picasso keeps targets only through weak references, so storing the target on the
            // view keeps it alive until the load completes.
            if (view != null) {
                view.setTag(callback);
            }
            // noPlaceholder hands onPrepareLoad a null drawable, and NO_STORE keeps the
            // transformed bitmap out of the memory cache.
            picasso.load(path)
                    .tag("picasso_tag")
                    .noPlaceholder()
                    .memoryPolicy(MemoryPolicy.NO_STORE)
                    .transform(PaletteHelper.getTransformation())
                    .into(callback);
        }
    }

    /**
     * No path check is done here; the path goes straight to Picasso.
     */
    public final void loadInto(Target t, String path) {
        picasso.load(path)
                .tag("picasso_tag")
                .memoryPolicy(MemoryPolicy.NO_STORE)
                .transform(PaletteHelper.getTransformation())
                .into(t);
    }

    /**
     * Passes no text views or frame, so setDefaultColors does nothing and the palette result only
     * leads to clearing the color filter.
     */
    public final void loadArtwork(final ImageView view, final String path, final String word) {
        loadWithTextColors(view, path, word, null, null, null, null, false);
    }

    /**
     * Skips both reading and writing Picasso's memory cache, so the image is loaded and decoded
     * again.
     */
    public final void loadArtworkUncached(final ImageView view, final String path,
            final String word) {
        loadInternal(view, path, word, true, null);
    }

    private void loadInternal(final ImageView view, final String path, final String word,
            final boolean uncached, final LoadCallback listener) {
        if (path != null && !path.equalsIgnoreCase("") && !path.equalsIgnoreCase("null")) {
            RequestCreator creator = picasso.load(path).tag("picasso_tag");
            // Letter placeholder when enabled; otherwise the default artwork, with the accent tint
            // put on the view itself.
            if (textPlaceholderEnabled) {
                creator.placeholder(createPlaceholder(word));
            } else {
                view.setColorFilter(colorFilter);
                creator.placeholder(R.drawable.default_artwork);
            }
            if (uncached) {
                creator.memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE);
            }
            if (textPlaceholderEnabled) {
                AppUtils.onPlaceholderUsed();
            }
            creator.into(view, new Callback() {
                public final void onSuccess() {
                    // The flag is read when the load finishes, not when it started, so a toggle in
                    // between changes whether the tint is cleared; with letter placeholders no
                    // tint was set.
                    if (!isTextPlaceholderEnabled()) {
                        view.clearColorFilter();
                    }
                    if (listener != null) {
                        listener.onSuccess();
                    }
                }

                public final void onError() {
                    // The failed view shows the letter tile again, in the cached color for this
                    // word; with the default artwork the tint stays unless the listener clears it.
                    if (textPlaceholderEnabled) {
                        view.setImageDrawable(createPlaceholder(word));
                    }
                    if (listener != null) {
                        listener.onError();
                    }
                }
            });
        }
    }

    /**
     * colorOnly true paints the frame with the swatch color and all three lines with its title
     * text color; otherwise, or without a swatch, the theme defaults from colors are used.
     */
    public final void loadWithTextColors(final ImageView view, final String path, final String word,
            final TextView lineOne, final TextView lineTwo, final TextView lineThree, final View frame,
            final boolean colorOnly) {
        if (path != null && !path.equalsIgnoreCase("") && !path.equalsIgnoreCase("null")) {
            RequestCreator creator = picasso.load(path).tag("picasso_tag");
            if (textPlaceholderEnabled) {
                creator.placeholder(createPlaceholder(word));
            } else {
                view.setColorFilter(colorFilter);
                creator.placeholder(R.drawable.default_artwork);
            }
            // background style 1 uses the stronger shades; this request always uses style 0
            final int style = 0;
            final LoadCallback callback = null;
            creator.transform(PaletteHelper.getTransformation()).into(view, new PaletteHelper.PaletteImageCallback(view) {

                private void setDefaultColors() {
                    // Does nothing unless the frame and all three text views are given.
                    if (frame != null && lineOne != null && lineTwo != null && lineThree != null) {
                        // Either theme source reporting dark selects the dark set; example: dark
                        // with style 0 gives frame colors[2], first line colors[1], other lines
                        // colors[0].
                        if (ThemeManager.getInstance().dark || ThemeUtils.isDarkTheme()) {
                            if (style == 1) {
                                frame.setBackgroundColor(colors[3]);
                            } else {
                                frame.setBackgroundColor(colors[2]);
                            }
                            lineOne.setTextColor(colors[1]);
                            lineTwo.setTextColor(colors[0]);
                            lineThree.setTextColor(colors[0]);
                        } else {
                            if (style == 1) {
                                frame.setBackgroundColor(colors[1]);
                            } else {
                                frame.setBackgroundColor(colors[0]);
                            }
                            lineOne.setTextColor(colors[3]);
                            lineTwo.setTextColor(colors[2]);
                            lineThree.setTextColor(colors[2]);
                        }
                    }
                }

                public final void onError() {
                    setDefaultColors();
                    if (callback != null) {
                        callback.onError();
                    }
                }

                @Override
                protected final void onPaletteLoaded(Palette.Swatch swatch) {
                    // This branch uses the frame and the three lines without null checks, so it
                    // needs all four views.
                    if (swatch != null && colorOnly) {
                        try {
                            int color = swatch.getTitleTextColor();
                            frame.setBackgroundColor(swatch.getRgb());
                            lineOne.setTextColor(color);
                            lineTwo.setTextColor(color);
                            lineThree.setTextColor(color);
                        } catch (IllegalArgumentException | IllegalStateException e) {
                            e.printStackTrace();
                        }
                    } else {
                        setDefaultColors();
                    }
                    // The tint is cleared whether or not a swatch was found.
                    view.clearColorFilter();
                    if (callback != null) {
                        callback.onSuccess();
                    }
                }
            });
        }
    }

    /**
     * Turning letters off empties the shared color cache, so words get new colors after they are
     * turned back on; turning them on builds the drawable builder at once.
     */
    public final void setTextPlaceholderEnabled(final boolean enabled) {
        textPlaceholderEnabled = enabled;
        if (!textPlaceholderEnabled) {
            colorCache.clear();
            drawableBuilder = null;
            return;
        }
        getDrawableBuilder();
    }

    /**
     * Drops Picasso's memory-cache entry for this path so the next load fetches it again.
     */
    public final void invalidateArtwork(final String path) {
        picasso.invalidate(path);
    }

    public final boolean isTextPlaceholderEnabled() {
        return textPlaceholderEnabled;
    }

    /**
     * The view is shown when the image loads, and hidden, with its tint removed, when it fails.
     */
    public final void loadArtworkWithCallback(final ImageView imageView, final String path,
            final String word) {
        loadInternal(imageView, path, word, false, new LoadCallback() {
            public final void onSuccess() {
                imageView.setVisibility(View.VISIBLE);
            }

            public final void onError() {
                imageView.clearColorFilter();
                imageView.setVisibility(View.GONE);
            }
        });
    }

    public final Picasso getPicasso() {
        return picasso;
    }

    public final PorterDuffColorFilter getColorFilter() {
        return colorFilter;
    }

    /**
     * Only views loaded afterwards get the new filter; views already tinted keep the old filter
     * object.
     */
    public final void setFilterColor(final int filterColor) {
        colorFilter = new PorterDuffColorFilter(filterColor, PorterDuff.Mode.MULTIPLY);
    }
}

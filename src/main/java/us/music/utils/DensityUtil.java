/*
 * Combines a dp-to-px conversion, the artwork cache folders and a bitmap decoder. The decoder
 * reads from a path, from a content resolver URI or, when allowed, from the network. The cache
 * folders are created on each lookup, and the delete methods empty one or both and return how many
 * files were removed.
 */
package us.music.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.TypedValue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;

/**
 * Density conversion, and the app's artwork image cache: one folder for album images (a file per
 * album id) and one for artist images, under the app's cache folder.
 */
public final class DensityUtil {
    /**
     * Only the delete methods need this instance; everything else is static.
     */
    private static final DensityUtil INSTANCE = new DensityUtil();

    private DensityUtil() {
    }

    public static DensityUtil getInstance() {
        return INSTANCE;
    }

    /** For example 200 dp is 600 px on a screen of density 3.0. */
    public static float dpToPx(Context context, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics());
    }

    public static File getArtworkCacheFile(Context context, long albumId) {
        // The file is named by the bare album id, with no extension: id 42 gives album_images/42
        // in the cache folder.
        return new File(getImageDir(context, "album_images"), String.valueOf(albumId));
    }

    /**
     * Decodes the image a key names: a file path, or a file:, content: or android.resource: URI,
     * and with download set also an http: or https: URL. Null when there is none.
     */
    public static Bitmap loadBitmap(Context context, String key, boolean download) {
        if (key == null) {
            return null;
        }
        Uri uri = Uri.parse(key);
        String scheme = uri.getScheme();
        // A key without a scheme is opened as a plain path. http and https go to the network only
        // when download is set; otherwise the null stream makes the result null. Any other scheme
        // goes to the content resolver.
        try (InputStream in = scheme == null ? new FileInputStream(key)
                : scheme.startsWith("http") ? (download ? new URL(key).openStream() : null)
                : context.getContentResolver().openInputStream(uri)) {
            // decodeStream returns null for data it cannot decode, and any failure to open or read
            // is caught below, so callers only ever get a bitmap or null.
            return in == null ? null : BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            return null;
        }
    }

    public Integer deleteAlbumImages(Context context) {
        return deleteFiles(getImageDir(context, "album_images"));
    }

    public Integer deleteArtistImages(Context context) {
        return deleteFiles(getImageDir(context, "artist_images"));
    }

    public Integer deleteAllImages(Context context) {
        // The two counts are added: 3 album files and 2 artist files give 5.
        return deleteAlbumImages(context) + deleteArtistImages(context);
    }

    private static File getImageDir(Context context, String name) {
        File dir = new File(context.getCacheDir(), name);
        // Creating the folder on every lookup lets callers write into it without a check of their
        // own; when it already exists, mkdirs changes nothing.
        dir.mkdirs();
        return dir;
    }

    private static int deleteFiles(File dir) {
        int deleted = 0;
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                // delete returns false for a non-empty subfolder, so such a folder stays and is
                // not counted.
                if (file.delete()) {
                    deleted++;
                }
            }
        }
        return deleted;
    }
}

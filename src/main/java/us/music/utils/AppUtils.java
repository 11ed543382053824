/*
 * Collects API-level feature checks, each a single comparison against Build.VERSION.SDK_INT, plus
 * helpers for status bar height, number parsing and colour filters. It also carries the removable
 * SD card write path. requestSdCardAccess asks the user for a document tree, whose result is
 * stored as "external_sd_uri". getDocumentFile maps a file onto that tree, and copyToFile and
 * copyToDocument move bytes between a cache temp file from createTempFile and that document.
 */
package us.music.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.support.v4.provider.DocumentFile;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import us.zalmenix.tubeplayer.R;

/**
 * Platform-level checks and small helpers shared by the screens, the service and the widgets.
 */
public final class AppUtils {
    /** EditInfoActivity.onActivityResult stores the tree picked for this request. */
    private static final int REQUEST_SD_CARD_ACCESS = 100;

    private AppUtils() {
    }

    public static boolean hasHoneycomb() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    /**
     * hasHoneycomb, supportsThreadPoolExecutor and supportsRecreate all test API 11, so they agree
     * on every device.
     */
    public static boolean supportsThreadPoolExecutor() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    public static boolean supportsRecreate() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    /** RemoteViews.setContentDescription came with API 15. */
    public static boolean supportsContentDescription() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1;
    }

    public static boolean isJellyBeanOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    /** Expanded custom notification views came with Jelly Bean. */
    public static boolean hasCustomNotifications() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    public static boolean isJellyBeanMr1OrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
    }

    /** RelativeLayout.LayoutParams.removeRule came with API 17. */
    public static boolean supportsRuleRemoval() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
    }

    /** KitKat only: it let apps read but not write removable SD cards, and had no tree access. */
    public static boolean isKitKat() {
        // Both bounds are needed: API 19 and 20 pass, while 21 and later fail.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean supportsStatusBarTint() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    public static boolean hasTranslucentStatus() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    /** LoudnessEnhancer came with API 19. */
    public static boolean supportsLoudness() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    public static boolean supportsTintList() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean supportsProgressTint() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean supportsThumbTint() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /** From Lollipop on, the system draws notifications on a light background. */
    public static boolean usesLightNotifications() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * From Lollipop on, a file the app cannot write directly (on a removable SD card) is written
     * through a document tree the user grants once.
     */
    public static boolean needsSdCardAccess() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /** A small heap marks a device with little memory, where costly decorations are skipped. */
    public static boolean isLowEndDevice() {
        // maxMemory is the per-app heap cap in bytes, and the limit is 67108864, so a 48 MB heap
        // counts as low-end and exactly 64 MB does not.
        return Runtime.getRuntime().maxMemory() < 64L * 1024 * 1024;
    }

    public static int getStatusBarHeight(Context context) {
        // getIdentifier looks the platform dimen up by name at run time and returns 0 when the
        // system defines none, which makes the height 0.
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    /** The fallback is returned for null or for text that is not a whole number. */
    public static int parseInt(String text, int fallback) {
        try {
            // Text is not trimmed, so " 3" also gives the fallback, and "2147483648" overflows int
            // and gives it too.
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    public static ColorStateList toColorStateList(int color) {
        return ColorStateList.valueOf(color);
    }

    public static ColorFilter getColorFilter(int color) {
        // SRC_ATOP paints the colour only over the drawable's opaque pixels, keeping its shape and
        // transparency, so an icon comes out as a silhouette in that colour.
        return new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
    }

    /** Called whenever a letter placeholder stands in for artwork; nothing in the app counts them. */
    public static void onPlaceholderUsed() {
    }

    /** Asks the user to pick the root of the SD card holding path; see EditInfoActivity.onActivityResult. */
    public static void requestSdCardAccess(Activity activity, String path) {
        // The toast carries the instruction and names the path, since the intent itself holds no
        // text for the picker.
        ToastUtils.show(activity, activity.getString(R.string.select_sd_card_root, path), Toast.LENGTH_LONG);
        activity.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), REQUEST_SD_CARD_ACCESS);
    }

    /** A temp file in the cache folder that keeps the extension, or null if none can be made. */
    public static File createTempFile(Context context, String extension) {
        try {
            // createTempFile needs a prefix of at least three characters, which "edit" meets, and
            // inserts a random number: extension mp3 gives a name like edit123456.mp3 in the cache
            // folder.
            return File.createTempFile("edit", "." + extension, context.getCacheDir());
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * The document for file under the SD card tree stored as "external_sd_uri", or null when no tree
     * is stored or the file is not under it. The tree is a volume root such as "1234-ABCD:", and the
     * file's path holds that volume id as a folder: /storage/1234-ABCD/Music/a.mp3.
     */
    public static DocumentFile getDocumentFile(Context context, File file) {
        // With no stored tree there is nothing to resolve the file against, so the answer is null.
        String tree = PreferenceManager.getDefaultSharedPreferences(context).getString("external_sd_uri", null);
        if (tree == null) {
            return null;
        }
        Uri treeUri = Uri.parse(tree);
        // A tree id of "1234-ABCD:" splits to "1234-ABCD", the volume id that is then searched for
        // in the file path.
        String volume = DocumentsContract.getTreeDocumentId(treeUri).split(":")[0];
        String path = file.getAbsolutePath();
        // The slashes on both sides keep a volume id from matching inside a longer folder name.
        int at = path.indexOf("/" + volume + "/");
        if (at < 0) {
            return null;
        }
        DocumentFile document = DocumentFile.fromTreeUri(context, treeUri);
        // The substring skips "/", the volume id and the next "/". For
        // /storage/1234-ABCD/Music/a.mp3, at is 8, so it starts at 8 + 9 + 2 = 19 and gives
        // Music/a.mp3, which is walked as Music and then a.mp3.
        for (String name : path.substring(at + volume.length() + 2).split("/")) {
            // findFile matches one child by display name. Once a step fails, the null carries
            // through the rest of the loop, so a missing folder or file gives null rather than an
            // exception.
            document = document == null ? null : document.findFile(name);
        }
        return document;
    }

    public static boolean copyToFile(Context context, DocumentFile source, File target) {
        // try-with-resources closes both streams even when the copy throws; a RuntimeException
        // such as a SecurityException from the resolver also turns into false.
        try (InputStream in = context.getContentResolver().openInputStream(source.getUri());
             OutputStream out = new FileOutputStream(target)) {
            return copy(in, out);
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    public static boolean copyToDocument(Context context, File source, DocumentFile target) {
        try (InputStream in = new FileInputStream(source);
             OutputStream out = context.getContentResolver().openOutputStream(target.getUri(), "w")) {
            return copy(in, out);
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    private static boolean copy(InputStream in, OutputStream out) throws IOException {
        // The resolver can hand back null streams, and those are reported as false instead of
        // throwing.
        if (in == null || out == null) {
            return false;
        }
        byte[] buffer = new byte[8192];
        // The loop reads in 8 KB chunks until read returns -1 at the end of the stream; a
        // 20000-byte file typically takes writes of 8192, 8192 and 3616.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return true;
    }
}

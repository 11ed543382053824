/*
 * A process-wide wrapper over the default SharedPreferences that holds the application context. It
 * offers a typed getter for each setting and generic reads that tolerate a mismatched stored type.
 * All reads go through getAll and test the value's class, because the typed SharedPreferences
 * getters throw ClassCastException when, say, an int is read from a string entry. Writes use
 * apply. Path sets are copied before each change and read back sorted.
 */
package us.music.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import us.music.model.LibraryItem;
import us.music.model.Song;
import us.zalmenix.tubeplayer.R;

/**
 * The app's settings, kept in the default SharedPreferences. Values written by a ListPreference
 * arrive as strings and values written by the app as ints, so number reads accept both.
 */
public class Preferences {

    /**
     * Both keys hold a string set of absolute paths, changed only through updateSet.
     */
    private static final String KEY_EXCLUDED_FOLDERS = "excluded_folders";
    private static final String KEY_BLACKLIST = "blacklist";

    /** Library tabs by id (the page LibraryPagerFragment builds); the name is also the title. */
    private static final String[] TAB_NAMES = {"Playlists", "Recent", "Genres", "Artists", "Albums", "Songs", "Folders"};

    /** Keys of the gesture slots: taps and art swipes 0 to 3, queue row swipes 4 and 5. */
    private static final String[] GESTURE_KEYS = {"single_tap", "double_tap", "top_to_bottom", "bottom_to_top", "swipe_left", "swipe_right"};
    /** Play or pause, favourite, collapse the panel, lyrics panel; remove, play next. */
    private static final int[] GESTURE_DEFAULTS = {6, 2, 4, 5, 0, 1};

    /**
     * Used when no colour is stored; both are opaque ARGB ints.
     */
    static final int DEFAULT_THEME_COLOR = 0xFF3F51B5;
    static final int DEFAULT_ACCENT_COLOR = 0xFFFF4081;

    /**
     * The shared instance; it is static so that commit can reach it without a context.
     */
    static Preferences instance;

    private final Context context;
    private final SharedPreferences preferences;

    private Preferences(Context context) {
        this.context = context;
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static Preferences getInstance(Context context) {
        // Holding the application context rather than the caller's keeps the singleton from
        // keeping an activity alive; when getApplicationContext is null, the given context is
        // used.
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // A context other than the cached one builds a fresh instance, so later calls hold the
        // newest application context.
        if (instance == null || instance.context != app) {
            instance = new Preferences(app);
        }
        return instance;
    }

    /** Waits until every write made so far is on disk. */
    public static void commit() {
        // Before the first getInstance nothing has been written through this class, so there is
        // nothing to wait for.
        if (instance != null) {
            instance.preferences.edit().commit();
        }
    }

    public SharedPreferences getPreferences() {
        return preferences;
    }

    // Generic reads and writes

    public boolean getBoolean(String key, boolean def) {
        // A string "true" is not a Boolean and yields def.
        Object value = preferences.getAll().get(key);
        return value instanceof Boolean ? (Boolean) value : def;
    }

    public int getInt(String key, int def) {
        Object value = preferences.getAll().get(key);
        // Number covers Integer, Long and Float; a Long or Float is narrowed, so 2.9f reads as 2.
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value instanceof String) {
            try {
                // trim lets " 3" read as 3, while "abc" or "3.5" give def.
                return Integer.parseInt(((String) value).trim());
            } catch (NumberFormatException e) {
                return def;
            }
        }
        return def;
    }

    private float getFloat(String key, float def) {
        Object value = preferences.getAll().get(key);
        if (value instanceof Number) {
            return ((Number) value).floatValue();
        }
        if (value instanceof String) {
            try {
                return Float.parseFloat(((String) value).trim());
            } catch (NumberFormatException e) {
                return def;
            }
        }
        return def;
    }

    public long getLong(String key) {
        Object value = preferences.getAll().get(key);
        // There is no default parameter: an absent key, or one holding a string, reads as 0.
        return value instanceof Number ? ((Number) value).longValue() : 0L;
    }

    /** Any stored type reads as its text, so an int saved by putInt reads as "3". */
    public String getString(String key, String def) {
        Object value = preferences.getAll().get(key);
        return value == null ? def : String.valueOf(value);
    }

    public void putBoolean(String key, boolean value) {
        // apply updates memory at once and disk later, so a get right after it already sees the
        // new value.
        preferences.edit().putBoolean(key, value).apply();
    }

    public void putInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public void putLong(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    // Purchase. Nothing in the app sets this flag.

    public boolean isProVersion() {
        return getBoolean("proversion", false);
    }

    // Theme

    /** The base theme from "base_theme": 0 light, 1 dark, 2 transparent. */
    public int getThemeIndex(String def) {
        // def is parsed even when a value is stored, so it must always be a whole-number string
        // such as "0".
        return getInt("base_theme", Integer.parseInt(def));
    }

    public int getThemeColor() {
        return getInt("theme_color_new", DEFAULT_THEME_COLOR);
    }

    public int getThemePosition() {
        return getInt("theme_color_position", 0);
    }

    public int getAccentColor() {
        return getInt("accent_color", DEFAULT_ACCENT_COLOR);
    }

    public int getAccentPosition() {
        return getInt("accent_color_position", 0);
    }

    public boolean isColoredNavigationBar() {
        return getBoolean("tinted_navigation_bar", false);
    }

    /** Position of the chosen theme background in R.array.drawable. */
    public int getSelectedTheme() {
        return getInt("theme_background_pos", 0);
    }

    // Library layout

    /** The stored layout: 0 list, 1 grid, 2 grid palette, 3 grid cards, 4 and 5 staggered. */
    public int getLayoutStyle(String key) {
        return getInt(key, 0);
    }

    public boolean isListLayout(String key) {
        return getLayoutStyle(key) == 0;
    }

    public boolean isGridLayout(String key) {
        // Styles 1 to 3 count as grid; 4 and 5 are neither list nor grid for these two checks.
        int layout = getLayoutStyle(key);
        return layout >= 1 && layout <= 3;
    }

    /** The row layout of the stored style: list rows, grid cells, or grid cells as cards (3, 5). */
    public int getLayoutId(String key, boolean dark) {
        int layout = getLayoutStyle(key);
        // Worked cases: 0 gives the list row, 3 and 5 the card cell, and 1, 2, 4 or any unknown
        // value the plain grid cell. dark picks the dark variant of each.
        if (layout == 0) {
            return dark ? R.layout.track_list_item_dark : R.layout.track_list_item;
        } else if (layout == 3 || layout == 5) {
            return dark ? R.layout.grid_card_item_dark : R.layout.grid_card_item_light;
        }
        return dark ? R.layout.grid_item_dark : R.layout.grid_item_light;
    }

    /** Columns stored under countKey; unset, 2 in portrait and 3 in landscape. */
    public int getColumnCount(Context context, String countKey) {
        boolean landscape = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        // The orientation only picks the default; a stored count applies in both orientations.
        return getInt(countKey, landscape ? 3 : 2);
    }

    public boolean isCompactMode() {
        return getBoolean("compact_mode", false);
    }

    public boolean isDetailsEnabled() {
        return getBoolean("show_details", true);
    }

    public boolean isShowNumbers() {
        return getBoolean("show_numbers", false);
    }

    public boolean isPlayingIndicatorEnabled() {
        return getBoolean("show_playing_indicator", true);
    }

    public boolean isArtworkLoadingEnabled() {
        return getBoolean("load_artwork", true);
    }

    /** Whether the artists tab lists album artists ("album_artist_view"). */
    public void setAlbumArtistView(boolean albumArtists) {
        putBoolean("album_artist_view", albumArtists);
    }

    /**
     * The library tabs in their saved order, read from "choose_tab" ("Albums:y;Genres:n;...", as
     * ChooseTabsDialog writes it); unset, every tab in id order. Unknown names are skipped.
     */
    public List<LibraryItem> getLibraryItems(boolean enabledOnly) {
        List<LibraryItem> items = new ArrayList<>();
        String saved = getString("choose_tab", null);
        if (saved == null) {
            // With nothing saved, ids follow TAB_NAMES order and every tab is enabled, so
            // enabledOnly changes nothing here.
            for (int id = 0; id < TAB_NAMES.length; id++) {
                items.add(new LibraryItem(id, TAB_NAMES[id], TAB_NAMES[id], true));
            }
            return items;
        }
        for (String entry : saved.split(";")) {
            // The entry is split at its last colon: "Albums:y" gives the name Albums, enabled. An
            // entry with no colon, or any flag other than y, counts as disabled.
            int colon = entry.lastIndexOf(':');
            String name = colon < 0 ? entry : entry.substring(0, colon);
            boolean enabled = colon >= 0 && "y".equals(entry.substring(colon + 1));
            for (int id = 0; id < TAB_NAMES.length; id++) {
                // The inner loop maps the name back to its id. A name that matches no TAB_NAMES
                // entry adds nothing, a name saved twice is added twice, and disabled tabs are
                // dropped only when enabledOnly is set.
                if (TAB_NAMES[id].equals(name) && (enabled || !enabledOnly)) {
                    items.add(new LibraryItem(id, name, name, enabled));
                }
            }
        }
        return items;
    }

    public int getLastUsedTab() {
        return getInt("last_used_tab", 0);
    }

    /**
     * The start page ("default_page": a tab id, -1 for the last used tab) becomes the tab the
     * library opens on.
     */
    public void applyStartPage() {
        // -1 matches no tab id, so the default leaves last_used_tab as it is.
        int startPage = getInt("default_page", -1);
        List<LibraryItem> items = getLibraryItems(true);
        for (int position = 0; position < items.size(); position++) {
            // Positions count only enabled tabs. With the saved order Songs:y;Albums:n;Artists:y
            // and default_page 3 (Artists), the stored tab is 1. A start page whose tab is
            // disabled is never found, and the value stays unchanged.
            if (items.get(position).getId() == startPage) {
                putInt("last_used_tab", position);
            }
        }
    }

    // Artwork

    public boolean preferArtistArtwork() {
        return getBoolean("prefer_artist_artwork", false);
    }

    /** Whether artwork embedded in the audio file is preferred ("prefer_embedded"). */
    public boolean isArtworkOptionEnabled() {
        return getBoolean("prefer_embedded", true);
    }

    public boolean letterPlaceholder() {
        return getBoolean("letter_placeholder", true);
    }

    public boolean useArtistImage() {
        return getBoolean("use_artist_image_playing_view", false);
    }

    public boolean useArtistImageLockScreen() {
        return getBoolean("use_artist_image_lock_screen", false);
    }

    public boolean useArtistImageWidget() {
        return getBoolean("use_artist_image_widget", false);
    }

    public boolean blurAlbumArtLockScreen() {
        return getBoolean("blur_album_art_lock_screen", false);
    }

    public boolean blurAlbumArtWidget() {
        return getBoolean("blur_album_art_widget", false);
    }

    public boolean lockScreenAlbumArt() {
        return getBoolean("lock_screen_album_art", true);
    }

    // Notification

    public boolean isShowPrevious() {
        return getBoolean("show_previous", true);
    }

    public boolean isGenerateArtwork() {
        return getBoolean("generate_artwork", false);
    }

    /** Non-zero inverts the notification's light or dark look. */
    public int invertNotification() {
        return getInt("invert_notification", 0);
    }

    /** Colours the notification from the artwork palette. */
    public boolean tintNotification() {
        return getBoolean("tint_notification", false);
    }

    // Now playing

    public int getMiniBackgroundMode() {
        return getInt("mini_background", 0);
    }

    /** The action for a gesture slot; see GESTURE_KEYS. */
    public int getGestureAction(int slot) {
        // slot must be 0 to 5, and the default comes from the same index, so an unset single_tap
        // gives 6.
        return getInt(GESTURE_KEYS[slot], GESTURE_DEFAULTS[slot]);
    }

    public boolean showEqualizer() {
        return getBoolean("show_eq", true);
    }

    public boolean showSleepTimer() {
        return getBoolean("show_sleep_timer", true);
    }

    public boolean useSystemVolume() {
        return getBoolean("use_system_volume", true);
    }

    // Playback service settings

    public boolean stopAfterEachSong() {
        // Each of these getters carries its own default, so an unset key reads as the default
        // given here rather than as false.
        return getBoolean("stop_after_each_song", false);
    }

    public boolean pauseOnPhoneCall() {
        return getBoolean("pause_on_phone_call", true);
    }

    public boolean resumeAfterPhoneCall() {
        return getBoolean("resume_after_phone_call", true);
    }

    public boolean ignoreOtherApps() {
        return getBoolean("ignore_other_apps", false);
    }

    public boolean enableLockscreen() {
        return getBoolean("enable_lockscreen", true);
    }

    public boolean pauseOnDisconnect() {
        return getBoolean("pause_on_disconnect", true);
    }

    public boolean obeyHeadset() {
        return getBoolean("obey_headset", true);
    }

    public boolean pauseOnFocusLost() {
        return getBoolean("pause_on_focus_lost", true);
    }

    public boolean resumeOnConnect() {
        return getBoolean("resume_on_connect", false);
    }

    public boolean flipToPause() {
        return getBoolean("flip_to_pause", false);
    }

    public boolean shakeEnabled() {
        return getBoolean("shake", false);
    }

    public boolean supportPlugin() {
        return getBoolean("support_plugin", false);
    }

    public boolean previousBehaviour() {
        return getBoolean("previous", false);
    }

    public boolean showTotalTracks() {
        return getBoolean("show_total_tracks", true);
    }

    public int crossFadeSongs() {
        return getInt("cross_fade_songs", 0);
    }

    public int crossFade() {
        return getInt("cross_fade", 0);
    }

    /** Headset button actions: 0 toggle, 1 next, 2 previous, 3 shuffle, 4 repeat. */
    public int singlePress() {
        return getInt("single_press", 0);
    }

    public int doublePress() {
        // The defaults follow the action codes above: a double press is 1 (next) and a triple
        // press is 2 (previous).
        return getInt("double_press", 1);
    }

    public int triplePress() {
        return getInt("triple_press", 2);
    }

    public int serviceTimeout() {
        return getInt("service_timeout", 0);
    }

    public int previousTrackButton() {
        return getInt("previous_track_button", 0);
    }

    public float flipThreshold() {
        // The value may be stored as a float by code or as text by a list preference; either one
        // parses, and unreadable text gives the default.
        return getFloat("flip_threshold", 0.8f);
    }

    public float shakeThreshold() {
        return getFloat("shake_threshold", 2.5f);
    }

    public float headsetConnectVolume() {
        return getFloat("headset_connect_volume", 0.5f);
    }

    public boolean isMediaButtonControlEnabled() {
        return getBoolean("media_button_control", true);
    }

    // Folders

    public String getInitialFolder(Context context) {
        // When unset, the root of the primary external storage is used.
        return getString("initial_folder", Environment.getExternalStorageDirectory().getPath());
    }

    public void setInitialFolder(Context context, String path) {
        putString("initial_folder", path);
    }

    public void addExcludedFolder(String path, Context context) {
        // The path is stored exactly as given, so "/a/" and "/a" are separate entries.
        updateSet(KEY_EXCLUDED_FOLDERS, path, true);
    }

    public void removeExcludedFolder(String path, Context context) {
        updateSet(KEY_EXCLUDED_FOLDERS, path, false);
    }

    private void updateSet(String key, String value, boolean add) {
        // The stored set must not be changed in place, so a copy is edited and written back.
        Set<String> values = new HashSet<>(preferences.getStringSet(key, Collections.<String>emptySet()));
        // Adding a path that is already there, or removing one that is not, leaves the set
        // unchanged, but it is still written back.
        if (add) {
            values.add(value);
        } else {
            values.remove(value);
        }
        preferences.edit().putStringSet(key, values).apply();
    }

    /**
     * Hides the song from the library by its path. The third argument is the callers' build
     * flavour test ("free" equals "pluto"), always false; it changes nothing here.
     */
    public static void addToBlacklist(Song song, Context context, boolean pluto) {
        getInstance(context).updateSet(KEY_BLACKLIST, song.getPath(), true);
    }

    /** The paths of the songs hidden with addToBlacklist, sorted. */
    public static List<String> getBlacklist(Context context) {
        return getInstance(context).getSortedSet(KEY_BLACKLIST);
    }

    /** The excluded folders, sorted. */
    public static List<String> getExcludedFolders(Context context) {
        return getInstance(context).getSortedSet(KEY_EXCLUDED_FOLDERS);
    }

    private List<String> getSortedSet(String key) {
        List<String> list = new ArrayList<>(preferences.getStringSet(key, Collections.<String>emptySet()));
        // Natural String order is case-sensitive: "/Music" sorts before "/music" and also before
        // "/a".
        Collections.sort(list);
        return list;
    }

    // Permission

    public boolean isPermissionDenied() {
        return getBoolean("permission_denied", false);
    }

    public void setPermissionDenied() {
        // Once set, isPermissionDenied stays true until the key is changed through putBoolean or
        // the app data is cleared.
        putBoolean("permission_denied", true);
    }
}

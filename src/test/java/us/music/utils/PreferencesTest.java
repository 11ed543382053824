/*
 * Tests the Preferences singleton, which reads the app's default shared preferences, so values
 * written there by hand come back through its typed getters. They cover the excluded-folder and
 * hidden-song lists, and the tab list parsed from the choose_tab text. They also cover number and
 * layout settings stored either as text or as int.
 */
package us.music.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import us.music.model.LibraryItem;
import us.music.model.Song;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void excludedFoldersAndHiddenSongsAreKeptAndRemoved() {
        Preferences prefs = Preferences.getInstance(context);
        prefs.addExcludedFolder("/music/b", context);
        prefs.addExcludedFolder("/music/a", context);
        // Here /music/a is added twice and b comes before a, yet the list read back holds each
        // folder once and in sorted order.
        prefs.addExcludedFolder("/music/a", context);
        // Hiding a song stores its file path, the ninth constructor argument, in the blacklist.
        Preferences.addToBlacklist(new Song(1, "t", "ar", "al", 1000, 2, "0:01", 3, "/music/c/t.mp3", "", 0), context, false);

        assertEquals(Arrays.asList("/music/a", "/music/b"), Preferences.getExcludedFolders(context));
        assertEquals(Arrays.asList("/music/c/t.mp3"), Preferences.getBlacklist(context));
        prefs.removeExcludedFolder("/music/a", context);
        assertEquals(Arrays.asList("/music/b"), Preferences.getExcludedFolders(context));
    }

    @Test
    public void tabsFollowTheSavedOrderAndFlags() {
        Preferences prefs = Preferences.getInstance(context);
        // With no choose_tab saved, seven tabs are enabled and Playlists comes first.
        assertEquals(7, prefs.getLibraryItems(true).size());
        assertEquals("Playlists", prefs.getLibraryItems(true).get(0).getName());

        // Entries are Name:y or Name:n joined by semicolons. The unknown name is dropped and the
        // rest keep their saved order, mapping to ids 4, 2 and 0. Passing true keeps only the
        // enabled ones.
        prefs.putString("choose_tab", "Albums:y;Genres:n;Unknown:y;Playlists:y");
        assertEquals("[4 true, 2 false, 0 true]", describe(prefs.getLibraryItems(false)));
        assertEquals("[4 true, 0 true]", describe(prefs.getLibraryItems(true)));
        // An empty saved string yields no tabs at all, not the defaults.
        prefs.putString("choose_tab", "");
        assertTrue(prefs.getLibraryItems(true).isEmpty());
    }

    private static String describe(List<LibraryItem> items) {
        List<String> out = new ArrayList<>();
        for (LibraryItem item : items) {
            out.add(item.getId() + " " + item.isEnabled());
        }
        return out.toString();
    }

    @Test
    public void numbersReadWhetherStoredAsTextOrInt() {
        Preferences prefs = Preferences.getInstance(context);
        assertEquals(1, prefs.getThemeIndex("1"));
        assertTrue(ThemeManager.getInstance().dark);
        // A ListPreference stores its value as text.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("base_theme", "0").putString("background", "2").commit();
        // getInt parses the text "2" written above, and the base_theme value "0" also clears
        // ThemeManager's dark flag.
        assertEquals(2, prefs.getInt("background", 0));
        assertFalse(ThemeManager.getInstance().dark);

        prefs.putInt("album_layout", 3);
        assertEquals("3", prefs.getString("album_layout", "0"));
        assertTrue(prefs.isGridLayout("album_layout"));
        prefs.putInt("album_layout", 4);
        // Layout 3 counts as grid, while 4 counts as neither grid nor list.
        assertFalse(prefs.isGridLayout("album_layout") || prefs.isListLayout("album_layout"));
        assertFalse(prefs.isProVersion());
    }
}

/*
 * Robolectric test, on the shared main-screen setup, of the old-search setting. With it on, the
 * menu's search view starts LegacySearchActivity. That screen, built from the started intent,
 * shows the matching song as a single row, and the row's button plays that song.
 */
package us.zalmenix.tubeplayer.activities;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;

import org.junit.Test;
import org.robolectric.Robolectric;

import us.music.utils.Preferences;
import us.zalmenix.tubeplayer.R;
import us.zalmenix.tubeplayer.utils.MusicUtils;

/** J16 with the setting use_old_search: the menu's search opens the older screen, songs only. */
public class LegacySearchActivityTest extends MainScreenTestBase {

    /**
     * Runs before the main screen is launched, so the setting is in place when the menu is
     * created.
     */
    @Override
    protected void beforeLaunch() {
        Preferences.getInstance(app).putBoolean("use_old_search", true);
    }

    @Test
    public void theOldSearchListsMatchingSongsAndPlaysOne() throws InterruptedException {
        MenuBuilder menu = new MenuBuilder(activity);
        // The menu is inflated into a standalone MenuBuilder, so the search action's view can be
        // reached without a toolbar.
        activity.onCreateOptionsMenu(menu);
        ((SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search))).setQuery("Artist B", true);
        // Submitting the query starts the next screen, and nextStarted returns its intent.
        Intent intent = nextStarted();
        assertEquals(LegacySearchActivity.class.getName(), intent.getComponent().getClassName());

        LegacySearchActivity search = Robolectric.buildActivity(LegacySearchActivity.class, intent).setup().visible().get();
        RecyclerView rows = (RecyclerView) search.findViewById(R.id.songs_list);
        // The adapter is set only after the search has loaded.
        waitFor(() -> rows.getAdapter() != null);
        assertEquals("one row, no section headers", 1, rows.getAdapter().getItemCount());
        // Without a measure and a layout the RecyclerView binds no rows, and
        // findViewHolderForAdapterPosition would return null.
        rows.measure(0, 0);
        rows.layout(0, 0, 1080, 4000);
        rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.optionbutton).performClick();
        // Playback goes through the service asynchronously, so the test waits for the current
        // track name.
        waitFor(() -> "Three".equals(MusicUtils.getTrackName()));
        assertEquals("Three", MusicUtils.getTrackName());
    }
}

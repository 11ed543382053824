/*
 * Plays Three from the songs tab and taps Most played on the playlists tab. It then builds the
 * recorded BrowseTrackActivity by hand and checks its title and rows.
 */
package us.zalmenix.tubeplayer.fragments;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;

import us.zalmenix.tubeplayer.R;
import us.zalmenix.tubeplayer.activities.BrowseTrackActivity;
import us.zalmenix.tubeplayer.adapter.TrackAdapter;

/** J7 and J13's smart playlists: one tapped on the playlists tab opens on its songs. */
public class SmartPlaylistsTest extends LibraryTestBase {

    @Test
    public void mostPlayedOpensOnTheSongPlayed() throws Exception {
        tap(list(open("Songs", SongListFragment.class)), "Three");
        tap(list(open("Playlists", PlaylistsFragment.class)), "Most played");
        Intent intent = nextStarted();
        assertEquals(BrowseTrackActivity.class.getName(), intent.getComponent().getClassName());

        BrowseTrackActivity screen = Robolectric.buildActivity(BrowseTrackActivity.class, intent).setup().visible().get();
        RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recyclerview_items);
        waitFor(() -> rows.getAdapter() != null);
        assertEquals("Most played", screen.getSupportActionBar().getTitle().toString());
        // The adapter counts a header at position 0, so the single played song sits at position 1.
        assertEquals("the header, then Three", 2, rows.getAdapter().getItemCount());
        assertEquals("Three", ((TrackAdapter) rows.getAdapter()).getItem(1).getTitle());
    }
}

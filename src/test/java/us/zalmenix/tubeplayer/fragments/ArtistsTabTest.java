/*
 * Checks the artists tab in its two groupings, using an extra compilation track whose artist
 * differs from its album artist. In artist view Hits counts under Artist A, while in album-artist
 * view it moves to Various. Tests open the tab and switch view through the options menu. They wait
 * for the list to reload, then read row text, build the album screen from the recorded intent, or
 * read the play queue.
 */
package us.zalmenix.tubeplayer.fragments;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import us.zalmenix.tubeplayer.R;
import us.zalmenix.tubeplayer.activities.BrowseAlbumActivity;
import us.zalmenix.tubeplayer.adapter.ArtistAlbumAdapter;

/**
 * J11, J25: the artists tab by artist and by album artist, the albums a row opens and the songs
 * its menu and selection take. Beside the library's songs, the compilation Hits (album artist
 * Various) holds Hit by Artist A.
 */
public class ArtistsTabTest extends LibraryTestBase {

    @Override
    protected void beforeLaunch() {
        // Hit is added in this hook rather than in a test, so the tab's first load already
        // includes it.
        media.song("Hit", "Artist A", "Hits", "Various", "Pop", 0, 0, 30_000).index();
    }

    /**
     * Joins the row's second line and time text, for example "2 albums, 3 songs". Each row lookup
     * lays the list out again.
     */
    private static String counts(RecyclerView list, String title) {
        return ((TextView) row(list, title).findViewById(R.id.line_two)).getText() + ", "
                + ((TextView) row(list, title).findViewById(R.id.time)).getText();
    }

    /** The album titles of the albums screen a tap started. */
    private List<String> albums(Intent intent) throws InterruptedException {
        // Robolectric only records a started activity, so the album screen is built from the
        // recorded intent. Its adapter appears later, hence the waitFor.
        BrowseAlbumActivity screen = Robolectric.buildActivity(BrowseAlbumActivity.class, intent).setup().get();
        final RecyclerView list = (RecyclerView) screen.findViewById(R.id.recyclerview_items);
        waitFor(() -> list.getAdapter() != null);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Titles come from the adapter rather than from laid-out rows, so every album counts.
            titles.add(((ArtistAlbumAdapter) list.getAdapter()).getAlbum(i).getTitle());
        }
        return titles;
    }

    @Test
    public void anArtistOpensEveryAlbumItsRowCounts() throws Exception {
        RecyclerView list = list(open("Artists", ArtistsFragment.class));
        assertEquals(Arrays.asList("Artist A", "Artist B"), rows(list));
        // In artist view, Album A plus Hits gives 2 albums, and One, Two and Hit give 3 songs.
        assertEquals("2 albums, 3 songs", counts(list, "Artist A"));
        tap(list, "Artist A");
        assertEquals(Arrays.asList("Album A", "Hits"), albums(nextStarted()));
    }

    @Test
    public void albumArtistViewListsTheAlbumsArtistsAndOpensTheirAlbums() throws Exception {
        final RecyclerView list = list(open("Artists", ArtistsFragment.class));
        menu(R.id.menu_view_as_album_artist);
        waitFor(() -> rows(list).contains("Various"));
        assertEquals(Arrays.asList("Artist A", "Artist B", "Various"), rows(list));
        // In album-artist view Hits has left Artist A, leaving 1 album with One and Two.
        assertEquals("1 album, 2 songs", counts(list, "Artist A"));
        assertEquals("1 album, 1 song", counts(list, "Various"));
        tap(list, "Various");
        assertEquals(Arrays.asList("Hits"), albums(nextStarted()));

        // Switching back must drop the Various row again, and waitFor covers the reload.
        menu(R.id.menu_view_as_artist);
        waitFor(() -> !rows(list).contains("Various"));
        assertEquals(Arrays.asList("Artist A", "Artist B"), rows(list));
    }

    @Test
    public void anAlbumArtistsMenuAndSelectionTakeTheSongsItsRowCounts() throws Exception {
        final RecyclerView list = list(open("Artists", ArtistsFragment.class));
        menu(R.id.menu_view_as_album_artist);
        waitFor(() -> rows(list).contains("Various"));
        rowMenu(list, "Various", R.string.play);
        // Play from a row menu replaces the queue: Various gives only Hit, then Artist A gives One
        // and Two.
        assertEquals(Arrays.asList("Hit"), queue());
        rowMenu(list, "Artist A", R.string.play);
        assertEquals(Arrays.asList("One", "Two"), queue());
        longPress(list, "Various");
        clickAction(R.string.add_to_queue);
        // Add to queue appends, so Hit follows One and Two.
        assertEquals(Arrays.asList("One", "Two", "Hit"), queue());
    }
}

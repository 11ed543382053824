/*
 * Exercises the album, artist, genre, folder and playlist tabs against a library enlarged in
 * beforeLaunch with a song in a sub-folder and a two-song playlist. Each test opens one tab and
 * acts through the options menu, row menus, long-press selection or taps. It then checks row
 * titles after waitFor lets the reload finish, or it checks the play queue, the intent a tap
 * recorded, toasts, or files on disk. sortedQueue is used where the order in which a group's songs
 * are enqueued is not under test.
 */
package us.zalmenix.tubeplayer.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.provider.MediaStore;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import us.music.utils.Preferences;
import us.zalmenix.tubeplayer.R;
import us.zalmenix.tubeplayer.activities.BrowseAlbumActivity;
import us.zalmenix.tubeplayer.activities.BrowseTrackActivity;
import us.zalmenix.tubeplayer.activities.PlaylistTrackActivity;
import us.zalmenix.tubeplayer.utils.PlaylistUtils;

/**
 * J7-J9, J11, J12, J15, J28 and the genre tab: lists of albums, artists, genres, folders and
 * playlists. A fourth song, Four by Artist B on Album B (Jazz), lies in the sub-folder Live; the
 * playlist Mix holds Three, then One; the folder tab starts at the music folder.
 */
public class LibraryGroupsTest extends LibraryTestBase {
    private File root;

    @Override
    protected void beforeLaunch() {
        // Four is the only song in Live and the only addition to Jazz and Album B. This gives the
        // folder and genre tests a group holding one song.
        media.into("Live").song("Four", "Artist B", "Album B", "Jazz", 30_000).index();
        // The folder holding One is the music root. It is stored as the initial folder, so the
        // folder tab lists Live beside the root's files.
        root = media.file("One").getParentFile();
        Preferences.getInstance(app).setInitialFolder(app, root.getPath());
        ContentValues mix = new ContentValues();
        mix.put(MediaStore.Audio.Playlists.NAME, "Mix");
        // The playlist row is inserted directly into the media store. PlaylistUtils then adds
        // Three and then One under the id parsed from the returned uri, and the play test expects
        // that order.
        long id = ContentUris.parseId(app.getContentResolver().insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, mix));
        PlaylistUtils.addTracks(app, new long[]{media.id("Three"), media.id("One")}, id);
    }

    private List<String> sortedQueue() {
        List<String> queue = queue();
        // Sorting with a null comparator uses natural String order, so the assertions do not
        // depend on enqueue order.
        queue.sort(null);
        return queue;
    }

    /**
     * Fills the latest input dialog and presses its positive button; both create and rename use
     * it.
     */
    private void answer(String text) {
        dialog().getInputEditText().setText(text);
        confirm();
    }

    @Test
    public void albumsSortTakeAGridAndOpenTheirTracks() throws Exception {
        RecyclerView list = list(open("Albums", AlbumsFragment.class));
        assertEquals(Arrays.asList("Album A", "Album B"), rows(list));
        menu(R.id.menu_sort_by_za);
        // Sorting reloads the list later; Album B becoming the first row marks that the reload has
        // landed.
        waitFor(() -> rows(list).get(0).equals("Album B"));
        assertEquals(Arrays.asList("Album B", "Album A"), rows(list));

        menu(R.id.menu_view_as_grid);
        menu(R.id.menu_three_columns);
        // The span count follows the three-column item, and the row order survives the switch to
        // the grid.
        assertEquals(3, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
        assertEquals(Arrays.asList("Album B", "Album A"), rows(list));

        tap(list, "Album A");
        Intent tracks = nextStarted();
        assertEquals(BrowseTrackActivity.class.getName(), tracks.getComponent().getClassName());
        assertEquals("Album A", tracks.getStringExtra("album"));
        assertEquals("Artist A", tracks.getStringExtra("artist"));
    }

    @Test
    public void albumMenuSearchesAndDeletesItsTracksAndSelectionQueues() throws Exception {
        RecyclerView list = list(open("Albums", AlbumsFragment.class));
        longPress(list, "Album B");
        assertEquals("1 selected", actionMode().getTitle().toString());
        clickAction(R.string.add_to_queue);
        // Selecting Album B queues its two songs, Three and Four, and the action mode ends after
        // the action.
        assertEquals(Arrays.asList("Four", "Three"), sortedQueue());
        assertNull(actionMode());
        rowMenu(list, "Album B", R.string.action_search);
        // The search action starts an intent that wraps another in EXTRA_INTENT, and the inner one
        // carries the artist and album joined as the query.
        assertEquals("Artist B Album B", nextStarted().<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra("query"));

        // The File handles are taken before the delete so their existence can be checked
        // afterwards.
        File one = media.file("One");
        File two = media.file("Two");
        rowMenu(list, "Album A", R.string.delete);
        confirm();
        assertEquals(activity.getString(R.string.delete_tracks_success, "Album A"), ShadowToast.getTextOfLatestToast());
        assertFalse(one.exists() || two.exists());
        // Only Album B remains once the list reloads after the delete.
        waitFor(() -> rows(list).size() == 1);
        assertEquals(Arrays.asList("Album B"), rows(list));
    }

    @Test
    public void artistsSortPlayOpenSelectAndDelete() throws Exception {
        RecyclerView list = list(open("Artists", ArtistsFragment.class));
        assertEquals(Arrays.asList("Artist A", "Artist B"), rows(list));
        menu(R.id.menu_sort_by_za);
        waitFor(() -> rows(list).get(0).equals("Artist B"));

        rowMenu(list, "Artist A", R.string.play);
        // Play on Artist A replaces the queue with One and Two.
        assertEquals(Arrays.asList("One", "Two"), sortedQueue());
        longPress(list, "Artist B");
        clickAction(R.string.play_next);
        // Play next on Artist B inserts Three and Four while keeping One and Two. Sorting hides
        // the order, so the next line checks only that one of Artist B's songs sits right after
        // the first entry, at index 1.
        assertEquals(Arrays.asList("Four", "One", "Three", "Two"), sortedQueue());
        assertTrue(Arrays.asList("Three", "Four").contains(queue().get(1)));

        tap(list, "Artist B");
        Intent albums = nextStarted();
        assertEquals(BrowseAlbumActivity.class.getName(), albums.getComponent().getClassName());
        assertEquals("Artist B", albums.getStringExtra("artist"));

        File three = media.file("Three");
        File four = media.file("Four");
        rowMenu(list, "Artist B", R.string.delete);
        confirm();
        assertEquals(activity.getString(R.string.delete_tracks_success, "Artist B"), ShadowToast.getTextOfLatestToast());
        assertFalse(three.exists() || four.exists());
    }

    @Test
    public void genresPlayAndQueue() throws Exception {
        RecyclerView list = list(open("Genres", GenresFragment.class));
        assertEquals(Arrays.asList("Jazz", "Rock"), rows(list));
        // A tap on a genre plays it, replacing the queue with Rock's One and Two; the Jazz row
        // menu then appends Three and Four.
        tap(list, "Rock");
        assertEquals(Arrays.asList("One", "Two"), sortedQueue());
        rowMenu(list, "Jazz", R.string.add_to_queue);
        assertEquals(Arrays.asList("Four", "One", "Three", "Two"), sortedQueue());
    }

    @Test
    public void foldersOpenPlayAndExclude() throws Exception {
        RecyclerView list = list(open("Folders", FoldersFragment.class));
        // The root holds the Live folder and the three top-level files; Four appears only inside
        // Live.
        assertEquals(Arrays.asList("Live", "One.mp3", "Three.mp3", "Two.mp3"), rows(list));
        String live = new File(root, "Live").getPath();
        tap(list, "Live");
        Intent folder = nextStarted();
        assertEquals(BrowseTrackActivity.class.getName(), folder.getComponent().getClassName());
        assertEquals(live, folder.getStringExtra("folder_path"));

        rowMenu(list, "Live", R.string.play);
        assertEquals(Arrays.asList("Four"), queue());
        // Excluding removes the Live row with no wait and stores its path among the excluded
        // folders. The songs tab drops Four once it reloads.
        rowMenu(list, "Live", R.string.exclude_folder);
        assertEquals(Arrays.asList("One.mp3", "Three.mp3", "Two.mp3"), rows(list));
        assertTrue(Preferences.getExcludedFolders(activity).contains(live));
        RecyclerView songs = list(open("Songs", SongListFragment.class));
        waitFor(() -> !rows(songs).contains("Four"));
        assertEquals(Arrays.asList("One", "Three", "Two"), rows(songs));
    }

    @Test
    public void playlistsPlayOpenAndAreMadeRenamedAndDeleted() throws Exception {
        RecyclerView list = list(open("Playlists", PlaylistsFragment.class));
        // The three smart playlists come before Mix, which sits at index 3, so a newly made
        // playlist lands at index 4.
        List<String> playlists = Arrays.asList("Last added", "Most played", "Recently played", "Mix");
        assertEquals(playlists, rows(list));
        rowMenu(list, "Mix", R.string.play);
        // Mix plays in its stored order, Three and then One.
        assertEquals(Arrays.asList("Three", "One"), queue());
        tap(list, "Mix");
        Intent tracks = nextStarted();
        assertEquals(PlaylistTrackActivity.class.getName(), tracks.getComponent().getClassName());
        assertEquals("Mix", tracks.getStringExtra("playlist"));

        menu(R.id.create_playlist);
        answer("Road");
        waitFor(() -> rows(list).contains("Road"));
        assertEquals("Road", rows(list).get(4));
        rowMenu(list, "Road", R.string.rename_playlist);
        answer("Trip");
        waitFor(() -> rows(list).contains("Trip"));
        // After the delete the list matches the starting four rows again.
        rowMenu(list, "Trip", R.string.delete_playlist);
        confirm();
        waitFor(() -> !rows(list).contains("Trip"));
        assertEquals(playlists, rows(list));
    }
}

/*
 * Exercises the playlist editor, the artist, album and folder browsers, search, and the voice and
 * shortcut entry points, on top of the main screen that MainScreenTestBase sets up. Every screen
 * is built directly from an intent. A screen started by another screen is rebuilt from the
 * recorded started intent, because Robolectric only records it. Playlists are written straight to
 * the media store, and results are read back from the store, from the adapters and from
 * MusicUtils' current track and queue.
 */
package us.zalmenix.tubeplayer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import us.music.model.Song;
import us.music.utils.QueueUtils;
import us.zalmenix.tubeplayer.R;
import us.zalmenix.tubeplayer.adapter.TrackAdapter;
import us.zalmenix.tubeplayer.utils.MusicUtils;
import us.zalmenix.tubeplayer.utils.PlaylistUtils;

/**
 * J7, J9, J15, J16, J25, J40-J42, J63: playlist editing, the browse screens, search, voice
 * search and shortcuts, on the main screen's songs plus Four in Live/.
 */
public class BrowseScreensTest extends MainScreenTestBase {

    /**
     * The folder holding Four, passed as the folder_path extra.
     */
    private String live;

    @Override
    protected void beforeLaunch() {
        // Adds Four in a Live subfolder, so the library holds four songs and Live holds one.
        media.into("Live").song("Four", "Artist B", "Album C", "Jazz", 30_000).index();
        live = media.file("Four").getParent();
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) throws InterruptedException {
        // setClass lets callers pass an intent without a target, and the idle afterwards runs the
        // screen's posted start-up work.
        T screen = Robolectric.buildActivity(type, intent.setClass(app, type)).setup().visible().get();
        idle();
        return screen;
    }

    /**
     * Skips recorded starts for other classes until one for type turns up. Those skipped starts
     * are consumed, so a later call will not see them.
     */
    private <T extends Activity> T openStarted(Class<T> type) throws InterruptedException {
        Intent intent;
        do {
            intent = nextStarted();
        } while (intent != null && !type.getName().equals(intent.getComponent().getClassName()));
        assertTrue(type.getName() + " started", intent != null);
        return open(type, intent);
    }

    /**
     * Creates the playlist row, then adds the titled songs in order. Repeated titles are kept,
     * which the duplicate test relies on.
     */
    private long playlist(String name, String... titles) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        long id = Long.parseLong(app.getContentResolver()
                .insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values).getLastPathSegment());
        long[] ids = new long[titles.length];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = media.id(titles[i]);
        }
        PlaylistUtils.addTracks(app, ids, id);
        return id;
    }

    private List<String> members(long id) {
        List<String> titles = new ArrayList<>();
        try (Cursor cursor = app.getContentResolver().query(MediaStore.Audio.Playlists.Members.getContentUri(
                "external", id), new String[]{"title"}, null, null, "play_order")) {
            while (cursor.moveToNext()) {
                titles.add(cursor.getString(0));
            }
        }
        return titles;
    }

    private static List<String> titles(List<Song> songs) {
        List<String> titles = new ArrayList<>();
        for (Song song : songs) {
            titles.add(song.getTitle());
        }
        return titles;
    }

    /**
     * Layout is needed before findViewHolderForAdapterPosition can return a holder.
     */
    private void tap(RecyclerView list, int position) {
        list.measure(0, 0);
        list.layout(0, 0, 1080, 4000);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
    }

    private MaterialDialog dialog() {
        // Idling first lets a dialog posted by the last click appear.
        idle();
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void playlistEditorReordersRemovesDeduplicatesAndAddsSongs() throws InterruptedException {
        final long id = playlist("Mix", "One", "Two", "One", "Three");
        final PlaylistTrackActivity screen = open(PlaylistTrackActivity.class,
                new Intent().putExtra("playlist_id", id).putExtra("playlist", "Mix"));
        waitFor(() -> screen.adapter.getItemCount() == 4);
        // The title carries the member count, duplicates included.
        assertEquals("Mix - 4 Songs", screen.getSupportActionBar().getTitle().toString());

        // Only the second One goes, so the store keeps One, Two, Three and one removal is
        // reported.
        shadowOf(screen).clickMenuItem(R.id.remove_duplicate);
        waitFor(() -> screen.adapter.getItemCount() == 3);
        assertEquals(List.of("One", "Two", "Three"), members(id));
        assertEquals("1 duplicate(s) removed", ShadowToast.getTextOfLatestToast());

        // Moving position 0 to 2 takes One to the end of One, Two, Three, both on screen and in
        // the store.
        screen.adapter.onMoveItem(0, 2);
        assertEquals(List.of("Two", "Three", "One"), titles(screen.adapter.getItems()));
        assertEquals(List.of("Two", "Three", "One"), members(id));

        // Swiping position 1 removes Three from Two, Three, One, and the title then counts two.
        screen.adapter.onSwipeItem(null, 1, 4).performAction();
        assertEquals(List.of("Two", "One"), members(id));
        assertEquals("Mix - 2 Songs", screen.getSupportActionBar().getTitle().toString());

        shadowOf(screen).clickMenuItem(R.id.menu_add_song);
        final AddTracksToPlaylistActivity add = openStarted(AddTracksToPlaylistActivity.class);
        final RecyclerView rows = (RecyclerView) add.findViewById(R.id.songs_list);
        waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == 4);
        // every library song by title: Four, One, Three, Two; the members come ticked
        tap(rows, 2);
        assertEquals(List.of("Two", "One", "Three"), members(id));
        // Row 3 is Two, which is a member, so tapping it removes it and reports the removal.
        tap(rows, 3);
        assertEquals(List.of("One", "Three"), members(id));
        assertEquals("1 song(s) removed from the playlist", ShadowToast.getTextOfLatestToast());
        // The editor behind picks up the change and shows the two songs left.
        waitFor(() -> screen.adapter.getItemCount() == 2);
    }

    @Test
    public void anEmptyPlaylistOffersToDeleteItself() throws InterruptedException {
        long id = playlist("Empty");
        PlaylistTrackActivity screen = open(PlaylistTrackActivity.class,
                new Intent().putExtra("playlist_id", id).putExtra("playlist", "Empty"));
        // With no members the delete button appears, and confirming deletes the row and closes the
        // editor.
        waitFor(() -> screen.findViewById(R.id.btn_delete).getVisibility() == View.VISIBLE);
        screen.findViewById(R.id.btn_delete).performClick();
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        idle();
        assertTrue(screen.isFinishing());
        assertTrue(playlistGone(id));
    }

    @Test
    public void aPlaylistOpenedEmptyPlaysTheSongsAddedAndItsMenuAddsThemAll() throws InterruptedException {
        long id = playlist("Road");
        long mix = playlist("Mix");
        final PlaylistTrackActivity screen = open(PlaylistTrackActivity.class,
                new Intent().putExtra("playlist_id", id).putExtra("playlist", "Road"));
        waitFor(() -> screen.findViewById(R.id.btn_add_tracks).getVisibility() == View.VISIBLE);
        screen.findViewById(R.id.btn_add_tracks).performClick();
        AddTracksToPlaylistActivity add = openStarted(AddTracksToPlaylistActivity.class);
        final RecyclerView rows = (RecyclerView) add.findViewById(R.id.songs_list);
        waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == 4);
        // Rows 1 and 2 are One and Three, added in that order.
        tap(rows, 1);
        tap(rows, 2);
        waitFor(() -> screen.adapter.getItemCount() == 2);
        // Row 1 in the editor is Three, which must become the playing track.
        tap((RecyclerView) screen.findViewById(R.id.recyclerview_items), 1);
        assertEquals("Three", MusicUtils.getTrackName());

        shadowOf(screen).clickMenuItem(R.id.add_to_playlist);
        RecyclerView chooser = dialog().getRecyclerView();
        tap(chooser, 1);   // New playlist, Mix, Road
        // Choosing Mix copies every Road member into it.
        assertEquals(List.of("One", "Three"), members(mix));
    }

    private boolean playlistGone(long id) {
        try (Cursor cursor = app.getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                null, "_id = ?", new String[]{String.valueOf(id)}, null)) {
            // No row with that id means the playlist is deleted.
            return cursor.getCount() == 0;
        }
    }

    @Test
    public void anArtistOpensOnItsAlbumsAndAnAlbumOnItsTracks() throws InterruptedException {
        // Artist A is the artist of One.
        activity.browseArtistAlbums(QueueUtils.getSong(app, media.id("One")).getArtistId(), "Artist A");
        BrowseAlbumActivity albums = openStarted(BrowseAlbumActivity.class);
        RecyclerView list = (RecyclerView) albums.findViewById(R.id.recyclerview_items);
        waitFor(() -> list.getAdapter() != null);
        assertEquals(1, list.getAdapter().getItemCount());
        tap(list, 0);

        BrowseTrackActivity tracks = openStarted(BrowseTrackActivity.class);
        assertEquals("Album A", tracks.getSupportActionBar().getTitle().toString());
        RecyclerView rows = (RecyclerView) tracks.findViewById(R.id.recyclerview_items);
        waitFor(() -> rows.getAdapter() != null);
        assertEquals(3, rows.getAdapter().getItemCount());
        final String second = ((TrackAdapter) rows.getAdapter()).getItem(2).getTitle();
        tap(rows, 2);
        // Playback starts only after queued work runs, so the test waits until the tapped row's
        // title is current.
        waitFor(() -> second.equals(MusicUtils.getTrackName()));
        assertEquals(second, MusicUtils.getTrackName());
        assertEquals(2, MusicUtils.getQueueSize());
    }

    @Test
    public void aFolderOpensOnItsTracks() throws InterruptedException {
        BrowseTrackActivity tracks = open(BrowseTrackActivity.class,
                new Intent().putExtra("folder_path", live).putExtra("folder", "Live"));
        RecyclerView rows = (RecyclerView) tracks.findViewById(R.id.recyclerview_items);
        waitFor(() -> rows.getAdapter() != null);
        assertEquals(2, rows.getAdapter().getItemCount());
    }

    @Test
    public void searchListsTheMatchesAndPlaysASong() throws InterruptedException {
        // "wo" matches only the title Two.
        SearchActivity search = open(SearchActivity.class, new Intent().putExtra("query", "wo"));
        RecyclerView rows = (RecyclerView) search.findViewById(R.id.songs_list);
        waitFor(() -> rows.getAdapter() != null);
        // the songs section: its header, then Two
        assertEquals(2, rows.getAdapter().getItemCount());
        rows.measure(0, 0);
        rows.layout(0, 0, 1080, 4000);
        // The option button on the song row starts that song.
        rows.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.optionbutton).performClick();
        waitFor(() -> "Two".equals(MusicUtils.getTrackName()));
        assertEquals("Two", MusicUtils.getTrackName());
    }

    @Test
    public void aVoiceQueryPlaysItsSongAndAShortcutItsAlbum() throws InterruptedException {
        ShortcutActivity voice = open(ShortcutActivity.class,
                new Intent(MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH).putExtra("query", "three"));
        waitFor(voice::isFinishing);
        assertEquals("Three", MusicUtils.getTrackName());
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());

        // An album shortcut with open_audio false plays the album, here just Four, and starts no
        // other screen.
        ShortcutActivity shortcut = open(ShortcutActivity.class, new Intent()
                .putExtra("mime_type", "vnd.android.cursor.dir/albums")
                .putExtra("id", QueueUtils.getSong(app, media.id("Four")).getAlbumId())
                .putExtra("open_audio", false));
        waitFor(shortcut::isFinishing);
        assertEquals("Four", MusicUtils.getTrackName());
        assertEquals(null, nextStarted());
    }
}

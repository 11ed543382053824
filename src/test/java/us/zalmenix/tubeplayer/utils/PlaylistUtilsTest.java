/*
 * Tests PlaylistUtils' create, rename, delete and add-to-playlist dialogs against MediaProvider,
 * filled before each test with three songs, of which Ant and Cow share one album. Each test shows
 * a dialog, uses shown() to idle the main looper and take the newest dialog, answers it with
 * enter() or choose(), and then reads playlists and members back through the activity's content
 * resolver. Member lists come back in play order, so the assertions check the order of addition as
 * well as the titles.
 */
package us.zalmenix.tubeplayer.utils;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import us.music.utils.DialogUtils;
import us.zalmenix.tubeplayer.testing.MediaFixture;

/**
 * Playlists made, renamed, filled and deleted through PlaylistUtils' dialogs (J8, J9, J20), on the
 * media-store stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistUtilsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private MediaFixture media;
    private AppCompatActivity activity;

    @Before
    public void setUp() throws Exception {
        // Ant and Cow share album and album artist with tracks 1 and 2, so adding their album adds
        // both in that order; Bee has no album artist, so its album is keyed by artist "Other".
        media = MediaFixture.in(tmp.newFolder())
                .song("Ant", "Artist", "Album", "Album Artist", "Rock", 2001, 1, 3000)
                .song("Bee", "Other", "Single", "Jazz", 3000)
                .song("Cow", "Artist", "Album", "Album Artist", "Rock", 2001, 2, 3000)
                .index();
        // A plain AppCompatActivity is enough, since the dialogs only need a context and a window.
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    private static MaterialDialog shown() {
        // The dialog may be shown by posted work, so the looper runs before the newest dialog is
        // taken.
        shadowOf(getMainLooper()).idle();
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    private static void enter(MaterialDialog dialog, String text) {
        dialog.getInputEditText().setText(text);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
    }

    private static void choose(MaterialDialog dialog, int index) {
        // The RecyclerView has no view holders until it is measured and laid out; without this the
        // lookup below returns null and the click throws.
        dialog.getRecyclerView().measure(0, 0);
        dialog.getRecyclerView().layout(0, 0, 500, 2000);
        dialog.getRecyclerView().findViewHolderForAdapterPosition(index).itemView.performClick();
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Every value is read as a string, ids included; albumId parses them back.
     */
    private List<String> rows(Uri uri, String column, String sort) {
        List<String> values = new ArrayList<>();
        try (Cursor cursor = activity.getContentResolver().query(uri, new String[]{column}, null, null, sort)) {
            while (cursor.moveToNext()) {
                values.add(cursor.getString(0));
            }
        }
        return values;
    }

    private long playlistId(String name) {
        try (Cursor cursor = activity.getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                new String[]{"_id"}, "name = ?", new String[]{name}, null)) {
            // -1 when no playlist has the name; members(-1) then gives an empty list.
            return cursor.moveToFirst() ? cursor.getLong(0) : -1;
        }
    }

    private List<String> members(long id) {
        return rows(MediaStore.Audio.Playlists.Members.getContentUri("external", id), "title",
                MediaStore.Audio.Playlists.Members.DEFAULT_SORT_ORDER);
    }

    @Test
    public void createRenameAndDeleteAPlaylist() {
        DialogUtils.show(activity, PlaylistUtils.buildCreatePlaylistDialog(activity,
                new long[]{media.id("Cow"), media.id("Ant")}, 0));
        // The spaces around the name are expected to be trimmed away, and the songs keep the order
        // they were passed in, Cow before Ant.
        enter(shown(), " Road trip ");
        long id = playlistId("Road trip");
        assertEquals(List.of("Cow", "Ant"), members(id));
        // Creating the playlist must also send the app's playlist-update broadcast.
        assertTrue(shadowOf(activity.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> "Main1.UPDATE_PLAYLIST_INTENT".equals(i.getAction())));

        DialogUtils.show(activity, PlaylistUtils.buildPlaylistDialog(activity, id, "Road trip"));
        MaterialDialog rename = shown();
        assertEquals("Road trip", rename.getInputEditText().getText().toString());
        enter(rename, "Drive");
        assertEquals(List.of("Drive"), rows(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, "name", null));

        // A one-element array, so the lambda can record that the callback ran.
        final boolean[] done = {false};
        DialogUtils.show(activity, PlaylistUtils.buildDeletePlaylistDialog(activity, id, "Drive", () -> done[0] = true));
        // MediaProvider removes members whose playlist is gone on every delete, so the members
        // list below is empty while all three songs remain.
        shown().getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(done[0]);
        assertEquals(List.of(), rows(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, "name", null));
        assertEquals(List.of(), members(id));
        assertEquals(3, rows(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "title", null).size());
    }

    @Test
    public void addToPlaylistAppendsToTheChosenPlaylistOrMakesANewOne() {
        ContentValues values = new ContentValues();
        values.put("name", "Mix");
        // Mix is made directly through the resolver; its id is the last segment of the returned
        // URI, and Bee is its first member.
        long mix = Long.parseLong(activity.getContentResolver()
                .insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values).getLastPathSegment());
        PlaylistUtils.addTracks(activity, new long[]{media.id("Bee")}, mix);

        PlaylistUtils.addAlbumToPlaylist(activity, albumId("Ant"));
        MaterialDialog chooser = shown();
        // The chooser lists "New playlist" first and then the existing playlists, so index 1 is
        // Mix. The album's tracks are appended after Bee.
        assertEquals("[New playlist, Mix]", chooser.getItems().toString());
        choose(chooser, 1);
        assertEquals(List.of("Bee", "Ant", "Cow"), members(mix));

        PlaylistUtils.addToPlaylist(activity, media.id("Bee"));
        // Index 0 opens the name dialog for a new playlist, which gets only this song while Mix
        // stays unchanged.
        choose(shown(), 0);
        enter(shown(), "Solo");
        assertEquals(List.of("Bee"), members(playlistId("Solo")));
        assertEquals(List.of("Bee", "Ant", "Cow"), members(mix));
    }

    /**
     * Relies on the unsorted media rows coming back in the order Ant, Bee, Cow; the provider scans
     * files sorted by name.
     */
    private long albumId(String title) {
        return Long.parseLong(rows(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "album_id", null)
                .get(List.of("Ant", "Bee", "Cow").indexOf(title)));
    }
}

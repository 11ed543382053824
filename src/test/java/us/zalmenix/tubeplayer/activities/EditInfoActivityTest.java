/*
 * Robolectric tests of the tag editor screen, run on one song that MediaFixture writes and indexes
 * into a temporary folder before every test. Each test opens the screen with that song's id and
 * waits for the fields to fill. It then edits through the views and checks the result: the file's
 * tags read back with jaudiotagger, the content resolver, sent broadcasts or started intents. Two
 * preferences set before open(), the pro flag and the stored SD-card tree uri, decide what saving
 * does: write, prompt for pro, or first ask for a folder. The helpers share the activity and file
 * fields, so open() must run before field, type or save.
 */
package us.zalmenix.tubeplayer.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;

import com.afollestad.materialdialogs.MaterialDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import us.music.utils.Preferences;
import us.zalmenix.tubeplayer.R;
import us.zalmenix.tubeplayer.testing.MediaFixture;

/**
 * The tag editor on a song the test writes: its tags show in the fields, and saving (pro only)
 * writes the edited tags and the artwork change.
 */
@RunWith(RobolectricTestRunner.class)
public class EditInfoActivityTest {
    /**
     * A fresh folder per test holds the song file and the cover image, so edits written to disk
     * never reach the next test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application app;
    private MediaFixture media;
    /**
     * Set by open() and null until then, so every helper that reads views needs open() called
     * first.
     */
    private EditInfoActivity activity;
    /**
     * The song's file on disk, kept so tagOnDisk() and the byte comparisons read the same path the
     * editor writes.
     */
    private File file;

    @Before
    public void writeSong() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // One song with title, artist, album, album artist, genre, year, track and length; index()
        // makes it visible to the library so the screen can look it up by id.
        media = MediaFixture.in(folder.newFolder())
                .song("Don't Stop", "Fleetwood", "Rumours", "Fleetwood Mac", "Rock", 1977, 4, 3_000)
                .index();
        file = media.file("Don't Stop");
    }

    private void open() throws Exception {
        // The screen finds the song by the long "id" extra, its library id, and setup() takes the
        // activity through create, start and resume.
        activity = Robolectric.buildActivity(EditInfoActivity.class,
                new Intent(app, EditInfoActivity.class).putExtra("id", media.id("Don't Stop"))).setup().get();
        // The fields fill after the tags are read, not during setup, so a non-empty title is taken
        // as the sign that the load has finished.
        waitFor(() -> field(R.id.edit_title_field).length() > 0);
    }

    private String field(int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Polls up to 300 times, sleeping 10 ms and then draining the main looper, so about three
     * seconds at most; on timeout it returns quietly and the assertion that follows reports the
     * failure.
     */
    private void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void save() throws Exception {
        // Saving finishes after the menu click returns, so the wait ends only when the latest
        // toast text is the saved message, and only then is the file read back.
        shadowOf(activity).clickMenuItem(R.id.save);
        waitFor(() -> app.getString(R.string.changes_saved).equals(ShadowToast.getTextOfLatestToast()));
    }

    private Tag tagOnDisk() throws Exception {
        // Reads the tag straight from the file on each call, so it shows what the editor wrote and
        // not what the screen holds.
        return AudioFileIO.read(file).getTag();
    }

    @Test
    public void tagsOfTheSongShowAndSearchLyricsAsksTheWeb() throws Exception {
        open();
        assertEquals("Don't Stop", field(R.id.edit_title_field));
        assertEquals("Fleetwood", field(R.id.edit_artist_field));
        assertEquals("Rumours", field(R.id.edit_album_field));
        assertEquals("Fleetwood Mac", field(R.id.edit_album_artist_field));
        assertEquals("Rock", field(R.id.edit_genre_field));
        assertEquals("1977", field(R.id.edit_year_field));
        assertEquals("4", field(R.id.edit_track_field));
        // The producer field shows this placeholder when the tag has none; the save test expects
        // an empty producer on disk, so the placeholder is not written back.
        assertEquals("Unknown", field(R.id.edit_producer_field));

        // The expected query is built from the artist field, then the title field, then a fixed
        // suffix, joined by spaces.
        activity.findViewById(R.id.btn_search_lyrics).performClick();
        Intent search = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_WEB_SEARCH, search.getAction());
        assertEquals("Fleetwood Don't Stop Lyrics", search.getStringExtra("query"));
    }

    @Test
    public void withTheProFlagEditedTagsAndPastedLyricsAreSaved() throws Exception {
        // A save writes only when both preferences are set: without the pro flag a prompt shows,
        // and without a stored tree uri the screen first asks for a folder, as the last two tests
        // show.
        Preferences.getInstance(app).putBoolean("proversion", true);
        Preferences.getInstance(app).putString("external_sd_uri", "content://sd/tree/1234-5678%3A");
        open();
        type(R.id.edit_title_field, "Don't Stop Now");
        type(R.id.edit_artist_field, "Christine");
        ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("lyrics", "Don't stop thinking about tomorrow"));
        // Paste takes the clipboard's primary clip as the lyrics, so the clip has to be set before
        // this click.
        activity.findViewById(R.id.btn_paste).performClick();
        save();

        Tag tag = tagOnDisk();
        assertEquals("Don't Stop Now", tag.getFirst(FieldKey.TITLE));
        assertEquals("Christine", tag.getFirst(FieldKey.ARTIST));
        // Fields left untouched keep their old values on save.
        assertEquals("Rumours", tag.getFirst(FieldKey.ALBUM));
        assertEquals("Don't stop thinking about tomorrow", tag.getFirst(FieldKey.LYRICS));
        assertEquals("", tag.getFirst(FieldKey.PRODUCER));
        // the media scan it asks for shows the new title in the library
        assertEquals(file, media.file("Don't Stop Now"));
    }

    @Test
    public void removingTheArtworkDeletesTheAlbumArtRowOnSave() throws Exception {
        Preferences.getInstance(app).putBoolean("proversion", true);
        Preferences.getInstance(app).putString("external_sd_uri", "content://sd/tree/1234-5678%3A");
        open();
        // The album id comes from the song the screen loaded, so the art row inserted below
        // belongs to the album that the save clears.
        long albumId = activity.song.getAlbumId();
        Uri albumArt = Uri.parse("content://media/external/audio/albumart");
        ContentValues row = new ContentValues();
        row.put("album_id", albumId);
        // The album-art row points at a real empty file, so the removal has something to delete.
        row.put("_data", folder.newFile("cover.jpg").getPath());
        app.getContentResolver().insert(albumArt, row);

        // Tapping the artwork opens a list dialog, and the looper is drained so the dialog is
        // shown before it is read.
        activity.findViewById(R.id.albumart).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(5, dialog.getItems().size());
        // Position 3, the fourth of the five items, is the choice that removes the artwork; the
        // click only marks the change, and the row is deleted on save.
        dialog.getRecyclerView().findViewHolderForAdapterPosition(3).itemView.performClick();
        save();

        try (Cursor cursor = app.getContentResolver().query(albumArt, null, "album_id = ?",
                new String[]{String.valueOf(albumId)}, null)) {
            assertEquals(0, cursor.getCount());
        }
        // Besides deleting the row, the save sends a player.refresh broadcast.
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "player.refresh".equals(i.getAction())));
    }

    @Test
    public void withoutTheProFlagSavingAndArtworkOnlyShowThePrompt() throws Exception {
        // The file's bytes are captured before any change, to show that the blocked actions wrote
        // nothing.
        byte[] before = Files.readAllBytes(file.toPath());
        open();
        type(R.id.edit_title_field, "Changed");
        shadowOf(activity).clickMenuItem(R.id.save);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.buy_pro_version_for_feature),
                ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString());
        // Dismissed so that the next getLatestDialog returns the prompt from the artwork tap and
        // not this one.
        ShadowDialog.getLatestDialog().dismiss();

        activity.findViewById(R.id.albumart).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.buy_pro_version_for_feature),
                ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString());
        // Neither blocked action touched the file.
        assertArrayEquals(before, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void saveAsksForTheSdCardRootFirstAndStoresOnlyARoot() throws Exception {
        byte[] before = Files.readAllBytes(file.toPath());
        // Pro is on but no tree uri is stored, so save has to start the folder picker first.
        Preferences.getInstance(app).putBoolean("proversion", true);
        open();
        type(R.id.edit_title_field, "Changed");
        shadowOf(activity).clickMenuItem(R.id.save);
        Intent ask = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, ask.getAction());
        shadowOf(Looper.getMainLooper()).idle();
        // Until a folder is chosen, the file stays unchanged.
        assertArrayEquals(before, Files.readAllBytes(file.toPath()));

        // A folder below the card's root: the path after the encoded colon marks it as not the
        // root.
        Uri folderOnCard = Uri.parse("content://com.android.externalstorage.documents/tree/1234-5678%3AMusic");
        shadowOf(activity).receiveResult(ask, Activity.RESULT_OK, new Intent().setData(folderOnCard));
        // A non-root choice is refused and nothing is stored.
        assertNull(Preferences.getInstance(app).getString("external_sd_uri", null));
        Uri root = Uri.parse("content://com.android.externalstorage.documents/tree/1234-5678%3A");
        shadowOf(activity).receiveResult(ask, Activity.RESULT_OK, new Intent().setData(root));
        // The root tree is kept as its uri string, the same form the other tests put into the
        // preference by hand.
        assertEquals(root.toString(), Preferences.getInstance(app).getString("external_sd_uri", null));
    }
}

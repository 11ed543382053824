/*
 * Checks the add-tracks screen's search box against three indexed songs and an empty playlist made
 * directly in the media store. waitFor pumps the main looper while background loads finish. Typing
 * narrows the adapter, and clicking the one row left writes that song into the playlist.
 */
package us.zalmenix.tubeplayer.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import us.zalmenix.tubeplayer.R;
import us.zalmenix.tubeplayer.testing.MediaFixture;

/** J42's search box: the typed text narrows the list, and a tick adds the row shown. */
@RunWith(RobolectricTestRunner.class)
public class AddTracksToPlaylistActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Polls up to 200 times, about two seconds, sleeping and then idling so results posted from
     * other threads are delivered. On timeout it simply returns and leaves the next assertion to
     * fail.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void typedTextNarrowsTheListAndTheShownRowIsAdded() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MediaFixture.in(folder.newFolder()).song("One", "Ann", "First", "Rock", 3000)
                .song("Three", "Cy", "Third", "Pop", 3000).song("Two", "Bob", "Second", "Jazz", 3000).index();
        ContentValues values = new ContentValues();
        values.put("name", "Mix");
        // The new playlist's id is the last segment of the URI that the insert returns.
        long id = Long.parseLong(app.getContentResolver()
                .insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values).getLastPathSegment());
        AddTracksToPlaylistActivity screen = Robolectric.buildActivity(AddTracksToPlaylistActivity.class,
                new Intent(app, AddTracksToPlaylistActivity.class).putExtra("playlist_id", id)).setup().visible().get();
        RecyclerView rows = (RecyclerView) screen.findViewById(R.id.songs_list);
        waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == 3);
        ((EditText) screen.findViewById(R.id.edt_search)).setText("tw");
        waitFor(() -> rows.getAdapter().getItemCount() == 1);
        assertEquals(1, rows.getAdapter().getItemCount());
        // Measuring and laying out a tall area makes the RecyclerView bind its rows, so child 0
        // exists.
        rows.measure(0, 0);
        rows.layout(0, 0, 1080, 4000);
        assertEquals("Two", ((TextView) rows.getChildAt(0).findViewById(R.id.line_one)).getText().toString());
        rows.getChildAt(0).performClick();
        // The playlist's members must be exactly one row, titled Two.
        try (Cursor members = app.getContentResolver().query(MediaStore.Audio.Playlists.Members.getContentUri("external", id),
                new String[]{"title"}, null, null, null)) {
            members.moveToFirst();
            assertEquals("Two", members.getString(0));
            assertEquals(1, members.getCount());
        }
    }
}

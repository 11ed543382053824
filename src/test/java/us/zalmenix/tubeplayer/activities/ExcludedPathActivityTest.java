/*
 * Robolectric test of the excluded-folder screen. One song's folder is excluded through
 * Preferences, and the screen opened with type 2 lists that folder. Confirming the row's dialog
 * takes the folder back into the library, which is checked through QueueUtils' song ids and the
 * app's sent broadcasts.
 */
package us.zalmenix.tubeplayer.activities;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import us.music.utils.Preferences;
import us.music.utils.QueueUtils;
import us.zalmenix.tubeplayer.R;
import us.zalmenix.tubeplayer.testing.MediaFixture;

/** J57 (drawer item 12): an excluded folder listed and taken back into the library. */
@RunWith(RobolectricTestRunner.class)
public class ExcludedPathActivityTest {

    /**
     * Holds both songs for the length of the test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void anExcludedFolderIsListedAndComesBack() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The second song is added after into("Live"), and its file's parent folder is the one
        // excluded below, which leaves the first song in the library.
        MediaFixture media = MediaFixture.in(tmp.newFolder()).song("One", "Artist", "Album", "Rock", 3000)
                .into("Live").song("Two", "Artist", "Live", "Rock", 3000).index();
        String live = media.file("Two").getParent();
        Preferences.getInstance(app).addExcludedFolder(live, app);
        // Excluding the folder hides the second song at once, leaving one id.
        assertEquals(1, QueueUtils.allSongIds(app).length);

        ExcludedPathActivity screen = Robolectric.buildActivity(ExcludedPathActivity.class,
                new Intent(app, ExcludedPathActivity.class).putExtra("type", 2)).setup().visible().get();
        ListView list = (ListView) screen.findViewById(R.id.list);
        // The list fills from a background load, so the test polls up to 200 times, 10 ms apart,
        // until it has a row.
        for (int i = 0; i < 200 && (list.getAdapter() == null || list.getAdapter().getCount() == 0); i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        assertEquals(live, list.getAdapter().getItem(0));

        // getView builds the row view that performItemClick needs.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        shadowOf(getMainLooper()).idle();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // Confirming removes the folder and the list reloads, so the test polls until the list is
        // empty.
        for (int i = 0; i < 200 && list.getAdapter().getCount() > 0; i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(2, QueueUtils.allSongIds(app).length);
        // The screen also sends a broadcast with this action.
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> ".FOLDER_EXCLUDED".equals(i.getAction())));
    }
}

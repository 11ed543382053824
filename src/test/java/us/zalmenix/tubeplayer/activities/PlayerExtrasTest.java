/*
 * Checks the player from what surrounds it on the shared main screen: the drawer header, a tap on
 * the foreground notification, the pro-only audio info line fed by the shadow MediaExtractor, and
 * the YouTube search, which falls back to an https view when nothing else resolves.
 */
package us.zalmenix.tubeplayer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaFormat;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import us.music.utils.Preferences;
import us.zalmenix.tubeplayer.R;
import us.zalmenix.tubeplayer.utils.MusicUtils;

/** J4's header, J30's pro audio line, J36's YouTube search, J61's tap on the notification: the player seen from around it. */
@Config(qualifiers = "w360dp-h640dp")
public class PlayerExtrasTest extends MainScreenTestBase {

    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void theDrawerHeaderShowsTheSongPlaying() throws InterruptedException {
        playAll();
        View drawer = activity.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        // The header fills in after playback starts, so up to five settle passes, each a second of
        // looper time, run before the assertion.
        for (int i = 0; i < 5 && !MusicUtils.getTrackName().equals(text(drawer, R.id.txt_track_name)); i++) {
            settle();
        }
        assertEquals(MusicUtils.getTrackName(), text(drawer, R.id.txt_track_name));
        assertEquals(MusicUtils.getArtistName(), text(drawer, R.id.txt_artist_name));
    }

    @Test
    public void tappingTheNotificationOpensThePlayer() throws InterruptedException {
        settle();
        playAllAndShow();
        // The shadow of the notification's PendingIntent yields the saved intent. onNewIntent then
        // delivers it, as a tap reaches a running activity.
        Intent tap = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        activity.onNewIntent(tap);
        settle();
        assertTrue(activity.slidingPanel.isPanelExpanded());
    }

    @Test
    public void theAudioLineShowsOnlyForProWithItsRates() {
        // A format of 16000 Hz mono at 8000 bit/s is registered for each song file, so whichever
        // song plays reports these rates, shown as "16 kHz 8 kbps".
        MediaFormat format = MediaFormat.createAudioFormat("audio/mpeg", 16000, 1);
        format.setInteger(MediaFormat.KEY_BIT_RATE, 8000);
        for (String title : new String[]{"One", "Two", "Three"}) {
            ShadowMediaExtractor.addTrack(DataSource.toDataSource(media.file(title).getPath()), format, new byte[0]);
        }
        playAll();
        // Without pro the line stays invisible, even though rate data exists.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.txt_extra_info).getVisibility());
        Preferences.getInstance(activity).putBoolean("proversion", true);
        Preferences.getInstance(activity).putBoolean("show_extra_info", true);
        // The preferences change after playback has started, and running the looper alone must
        // make the line appear.
        idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.txt_extra_info).getVisibility());
        assertEquals("16 kHz 8 kbps", text(activity.getWindow().getDecorView(), R.id.txt_extra_info));
    }

    @Test
    public void youTubeSearchFallsBackToTheWebWithoutTheApp() {
        playAll();
        // With checkActivities on, a start that resolves to no activity fails. Only an https VIEW
        // handler is registered, so the only start that can succeed is the web search.
        shadowOf(app).checkActivities(true);
        ComponentName browser = new ComponentName("org.browser", "org.browser.Main");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, web);
        activity.showPlayViewPopup(activity.findViewById(R.id.playoption));
        clickPopupItem(activity.getString(R.string.search_youtube));
        // The track name is appended to the query as it is.
        assertEquals("https://www.youtube.com/results?search_query=" + MusicUtils.getTrackName(), nextStarted().getDataString());
    }
}

/*
 * Robolectric tests of the main screen on the shared launch setup: what shows at start, the
 * drawer's rows, the order in which back acts, and the screen's reactions to local and system
 * broadcasts. A drawer row is clicked by building its row view and calling performItemClick. The
 * test then checks the fragment in the container, the started intent, a toast or a sent broadcast.
 * text() flattens a started intent, nested intents included, so that row checks can search it for
 * a class name, package or address.
 */
package us.zalmenix.tubeplayer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.widget.ListView;

import com.google.android.gms.ads.InterstitialAd;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Arrays;

import us.zalmenix.tubeplayer.R;
import us.zalmenix.tubeplayer.fragments.AdFragment;
import us.zalmenix.tubeplayer.fragments.PersonalizedFragment;
import us.zalmenix.tubeplayer.notification.PresetDatabase;
import us.zalmenix.tubeplayer.utils.AdManager;

/** J2-J5, J54-J57, J67: the main screen, its drawer and what it hears. */
public class MainActivityTest extends MainScreenTestBase {

    private void clickDrawer(int position) {
        // The drawer fragment's root view is the list itself.
        ListView list = (ListView) activity.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        // getView builds a real row, so the click goes through the list's listener with a view,
        // and with position and id both equal to the row index.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        // Drains pending work so that the fragment swap or the started activity is visible to the
        // test.
        idle();
    }

    /** Action, address and extras (nested intents too) as one text. */
    private static String text(Intent intent) {
        // A missing component adds an empty string, while a null action or data prints as "null".
        StringBuilder text = new StringBuilder(intent.getAction() + " " + intent.getDataString()
                + " " + (intent.getComponent() == null ? "" : intent.getComponent().getClassName()));
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                // Nested intents recurse, string arrays print their elements, and anything else
                // goes through String.valueOf, so null values print as "null".
                text.append(' ').append(value instanceof Intent ? text((Intent) value)
                        : value instanceof String[] ? Arrays.toString((String[]) value) : String.valueOf(value));
            }
        }
        return text.toString();
    }

    @Test
    public void startShowsLibraryDrawerPromoAndSeedsPresets() throws Exception {
        // The library fills the container at launch.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof AdFragment);
        ListView drawer = (ListView) activity.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        // Thirteen rows; the drawer clicks below index into this list.
        assertEquals(13, drawer.getAdapter().getCount());
        // The player panel stays hidden while nothing plays.
        assertTrue(activity.slidingPanel.isPanelHidden());
        // A dialog is already showing after launch.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Presets are written off the main thread, so the test waits for sixteen before asserting.
        waitFor(() -> count(PresetDatabase.getInstance(activity).getPresets()) == 16);
        assertEquals(16, count(PresetDatabase.getInstance(activity).getPresets()));
    }

    private static int count(Cursor cursor) {
        // Closes the cursor after counting, since each getPresets call returns a new one.
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    @Test
    public void backCollapsesThePlayerThenClosesTheDrawerThenLeaves() throws Exception {
        // Something has to be playing for the panel to expand.
        playAllAndShow();
        activity.expandPanel();
        settle();
        // The first back collapses the expanded player.
        activity.onBackPressed();
        settle();
        assertFalse(activity.slidingPanel.isPanelExpanded());
        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START);
        settle();
        // The second back closes the drawer without leaving, and requests the exit interstitial.
        activity.onBackPressed();
        settle();
        assertFalse(activity.isDrawerOpen());
        assertFalse(activity.isFinishing());
        assertTrue("the exit's interstitial is requested", interstitial().isLoading());
        // The third back finishes the screen.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    private static InterstitialAd interstitial() throws ReflectiveOperationException {
        // The ad is a private field of the AdManager singleton, read by reflection so the test can
        // see that it is loading.
        Field field = AdManager.class.getDeclaredField("interstitialAd");
        field.setAccessible(true);
        return (InterstitialAd) field.get(AdManager.getInstance());
    }

    @Test
    public void drawerRowsOpenTheirScreens() {
        // Row 3 swaps the container to the personalised screen and row 2 swaps it back to the
        // library; rows 5, 6 and 12 start activities instead.
        clickDrawer(3);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof PersonalizedFragment);
        clickDrawer(2);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof AdFragment);
        clickDrawer(5);
        assertTrue(text(nextStarted()).contains(SettingsActivity.class.getName()));
        clickDrawer(6);
        assertTrue(text(nextStarted()).contains(EqualizerActivity.class.getName()));
        clickDrawer(12);
        Intent excluded = nextStarted();
        assertEquals(ExcludedPathActivity.class.getName(), excluded.getComponent().getClassName());
        // The int "type" extra, 2 here, tells the excluded-path screen which list to show.
        assertEquals(2, excluded.getIntExtra("type", 0));
    }

    @Test
    public void nowPlayingRowNeedsAQueue() throws InterruptedException {
        // With no queue, the row only shows a toast.
        clickDrawer(1);
        assertEquals(activity.getString(R.string.nothing_is_playing_or_queued_play_songs_to_see_this), ShadowToast.getTextOfLatestToast());
        playAllAndShow();
        clickDrawer(1);
        // After settle, the panel has finished expanding.
        settle();
        assertTrue(activity.slidingPanel.isPanelExpanded());
    }

    @Test
    public void promoProShareFeedbackAndMailRows() {
        clickDrawer(4);
        // Row 4 promotes another app by its package, rows 7 and 9 open store pages, and rows 10
        // and 11 mail the developer.
        assertTrue(text(nextStarted()).contains("com.tools.applock"));
        clickDrawer(7);
        assertEquals("market://details?id=" + activity.getString(R.string.pro_package_name), nextStarted().getDataString());
        clickDrawer(9);
        assertTrue(text(nextStarted()).contains("details?id=" + activity.getPackageName()));
        clickDrawer(10);
        assertTrue(text(nextStarted()).contains(activity.getString(R.string.dev_email)));
        clickDrawer(11);
        // The feedback mail carries both the address and the subject text.
        String mail = text(nextStarted());
        assertTrue(mail.contains(activity.getString(R.string.dev_email)) && mail.contains("Feedback for"));
    }

    @Test
    public void themeColourChangeRepaintsAndTellsThePlayer() {
        // The new colour arrives by a local broadcast, not a system one.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("theme_color_changed").putExtra("color", 0xFF112233));
        idle();
        // The colour is painted on the dummy view as a plain ColorDrawable.
        assertEquals(0xFF112233, ((ColorDrawable) activity.findViewById(R.id.dummy).getBackground()).getColor());
        // The player is told of the change by a global player.refresh broadcast.
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "player.refresh".equals(i.getAction())));
    }

    @Test
    public void aMediaStoreChangeRefreshesTheLists() {
        // The screen observes changes to the external audio uri.
        app.getContentResolver().notifyChange(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null);
        idle();
        // It answers by broadcasting MusicService.REFRESH.
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "MusicService.REFRESH".equals(i.getAction())));
    }
}

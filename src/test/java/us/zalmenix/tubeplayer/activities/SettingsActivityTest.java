/*
 * Exercises SettingsActivity on its own. A local receiver records the theme, accent and background
 * broadcasts in arrival order. open clicks a key on the current PreferenceFragment through
 * SettingsScreensTest.click, runs pending transactions and the looper, and returns whatever
 * fragment the container then holds. row lays out a RecyclerView at a fixed size so its view
 * holders exist. The tests walk every page and back, pick colours and a background, toggle the
 * headphone service and check the about page's links.
 */
package us.zalmenix.tubeplayer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.github.machinarius.preferencefragment.PreferenceFragment;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import us.music.utils.Preferences;
import us.zalmenix.tubeplayer.R;
import us.zalmenix.tubeplayer.fragments.ThemeBackgroundFragment;
import us.zalmenix.tubeplayer.service.HeadphoneService;
import us.zalmenix.tubeplayer.settings.SettingsScreensTest;

/** J45–J54 through the settings list: every page, the colours, the headset service, the backgrounds. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private SettingsActivity settings;
    /**
     * Indices in the assertions count from an empty list, which holds because JUnit builds a new
     * instance for each test.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void openSettings() {
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().visible().get();
        IntentFilter filter = new IntentFilter("theme_color_changed");
        filter.addAction("accent_color_changed");
        filter.addAction("theme_background_changed");
        LocalBroadcastManager.getInstance(settings).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    private void idle() {
        // Pending fragment transactions run first, so the new page is in the container before the
        // looper runs.
        settings.getSupportFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Unchecked cast to whatever type the caller assigns. A mismatch fails with a
     * ClassCastException at the caller.
     */
    private <F> F page() {
        return (F) settings.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private <F> F open(String key) {
        SettingsScreensTest.click((PreferenceFragment) page(), key);
        idle();
        return page();
    }

    private static View row(RecyclerView list, int position) {
        // View holders exist only after layout, so the list is measured and laid out at exactly
        // 480 by 1600 px. Otherwise the lookup returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void theListOpensEveryPageAndBackReturns() {
        // keys and titles run in parallel: each page must replace the "Settings" title with its
        // own, and back must restore it.
        String[] keys = {"general", "display", "theme_background", "now_playing", "audio", "headset_bluetooth",
                "album_art", "meta_data", "faq", "about"};
        String[] titles = {"General", "Display", "Theme background", "Now playing", "Audio", "Headset and Bluetooth",
                "Album art", "Metadata and scrobbling", "FAQ", "About"};
        assertEquals("Settings", settings.getTitle().toString());
        for (int i = 0; i < keys.length; i++) {
            open(keys[i]);
            assertEquals(titles[i], settings.getTitle().toString());
            settings.onBackPressed();
            idle();
            assertEquals("Settings", settings.getTitle().toString());
        }
    }

    @Test
    public void chosenThemeAndAccentColoursAreStoredAndBroadcast() {
        open("theme_color");
        // Picking row 1 stores the colour and position 1 and sends one broadcast. Row 2 of the
        // accent dialog does the same with position 2.
        row(((MaterialDialog) ShadowDialog.getLatestDialog()).getRecyclerView(), 1).performClick();
        idle();
        Preferences preferences = Preferences.getInstance(settings);
        assertEquals(0xFFF44336, preferences.getThemeColor());
        assertEquals(1, preferences.getThemePosition());
        open("accent_color");
        row(((MaterialDialog) ShadowDialog.getLatestDialog()).getRecyclerView(), 2).performClick();
        idle();
        assertEquals(0xFFE040FB, preferences.getAccentColor());
        assertEquals(2, preferences.getAccentPosition());
        // The theme broadcast comes first and the accent second, each carrying its colour under
        // "color".
        assertEquals("theme_color_changed", broadcasts.get(0).getAction());
        assertEquals(0xFFF44336, broadcasts.get(0).getIntExtra("color", 0));
        assertEquals("accent_color_changed", broadcasts.get(1).getAction());
        assertEquals(0xFFE040FB, broadcasts.get(1).getIntExtra("color", 0));
    }

    @Test
    public void startOnConnectStartsAndStopsTheHeadphoneServiceAndPressActionsArePro() {
        PreferenceFragment headset = open("headset_bluetooth");
        for (String key : new String[]{"single_press", "double_press", "triple_press"}) {
            // All three press actions start disabled.
            assertFalse(key, headset.findPreference(key).isEnabled());
        }
        // The first click turns start_on_connect on and starts HeadphoneService. The second turns
        // it off and stops the service.
        SettingsScreensTest.click(headset, "start_on_connect");
        assertEquals(HeadphoneService.class.getName(), shadowOf(settings).getNextStartedService().getComponent().getClassName());
        assertTrue(Preferences.getInstance(settings).getBoolean("start_on_connect", false));
        SettingsScreensTest.click(headset, "start_on_connect");
        assertEquals(HeadphoneService.class.getName(), shadowOf(settings).getNextStoppedService().getComponent().getClassName());

        SettingsScreensTest.click(headset, "headset_connect_volume");
        // Sliding to 6 must store 0.3 and show "0.3" as the summary.
        SettingsScreensTest.slide(6);
        assertEquals(0.3f, Preferences.getInstance(settings).headsetConnectVolume(), 0f);
        assertEquals("0.3", headset.findPreference("headset_connect_volume").getSummary().toString());
    }

    @Test
    public void tappedThemeBackgroundIsStoredShownAndBroadcast() throws Exception {
        ThemeBackgroundFragment backgrounds = open("theme_background");
        RecyclerView grid = (RecyclerView) backgrounds.getView().findViewById(R.id.songslist);
        // The grid's adapter is set later, so this polls up to 200 times with 10 ms sleeps before
        // going on.
        for (int i = 0; i < 200 && grid.getAdapter() == null; i++) {
            Thread.sleep(10);
            idle();
        }
        // One tile per entry in the drawable array.
        assertEquals(settings.getResources().obtainTypedArray(R.array.drawable).length(), grid.getAdapter().getItemCount());
        row(grid, 1).performClick();
        idle();
        assertEquals(1, Preferences.getInstance(settings).getSelectedTheme());
        assertNotNull(settings.findViewById(R.id.background).getBackground());
        assertEquals("theme_background_changed", broadcasts.get(0).getAction());
        assertEquals(1, broadcasts.get(0).getIntExtra("position", -1));

        // The store button opens the market page of the pro package.
        backgrounds.getView().findViewById(R.id.btn_play_store).performClick();
        assertEquals("market://details?id=" + settings.getString(R.string.pro_package_name),
                shadowOf(settings).getNextStartedActivity().getDataString());
    }

    @Test
    public void aboutShowsTheVersionTheLicencesAndTheBetaPage() {
        PreferenceFragment about = open("about");
        // The version summary must read "1.0".
        assertEquals("1.0", about.findPreference("version").getSummary().toString());
        SettingsScreensTest.click(about, "open source");
        WebView licences = (WebView) ((MaterialDialog) ShadowDialog.getLatestDialog()).getCustomView();
        // The licences dialog's custom view is a WebView that must load the bundled licences
        // asset.
        assertEquals("file:///android_asset/licenses.html", shadowOf(licences).getLastLoadedUrl());
        SettingsScreensTest.click(about, "join_beta_program");
        assertEquals("https://play.google.com/apps/testing/" + settings.getPackageName(),
                shadowOf(settings).getNextStartedActivity().getDataString());
    }
}

/*
 * Drives each settings page under Robolectric the way a user would: open() starts a fresh Host
 * activity, adds the page to its R.id.container with an immediate commit and idles the main
 * looper, after which click() taps a preference's row and slide() or choose() answers the dialog
 * that the tap shows. Results are checked in the activity's title, in preference state and
 * summaries, and in values read back through Preferences.getInstance(host). The host field is
 * replaced on every open(), so assertions use whichever host holds the page just opened. Values
 * stored in Preferences carry over to pages opened later in the same test, and the pro-flag test
 * depends on that.
 */
package us.zalmenix.tubeplayer.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.support.v4.app.Fragment;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.machinarius.preferencefragment.PreferenceFragment;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import us.music.activities.BaseSettingsActivity;
import us.music.utils.Preferences;
import us.zalmenix.tubeplayer.R;

/** J45–J48, J50–J52: the settings pages, each in a settings host as SettingsActivity holds them. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    /**
     * Minimal settings activity: the theme colour comes from Preferences, the bar colour setters
     * do nothing, and its content is a single FrameLayout that the pages are added to.
     */
    public static class Host extends BaseSettingsActivity {
        @Override
        protected int getThemeColor() {
            return Preferences.getInstance(this).getThemeColor();
        }

        /**
         * Empty, so a page's colour calls leave the host unchanged.
         */
        @Override
        public void setActionBarColor(int color) {
        }

        @Override
        public void setStatusBarColor(int color) {
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            FrameLayout container = new FrameLayout(this);
            // The id must be R.id.container, because open() adds pages there and the audio-focus
            // test looks up the current page by this id.
            container.setId(R.id.container);
            setContentView(container);
        }
    }

    /**
     * Replaced by every open(), so it always refers to the activity holding the most recently
     * opened page.
     */
    private Host host;

    /**
     * commitNow attaches the page synchronously, so findPreference and getListView work as soon as
     * this returns; the idle then runs whatever the page posted while it started.
     */
    private <F extends Fragment> F open(F page) {
        host = Robolectric.setupActivity(Host.class);
        host.getSupportFragmentManager().beginTransaction().add(R.id.container, page).commitNow();
        idle();
        return page;
    }

    /**
     * Runs every task queued on the main looper, so posted clicks, dialog shows and preference
     * listeners have finished before the next assertion.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the preference's row in the page's list. */
    public static void click(PreferenceFragment page, String key) {
        // Finds the row by identity against the adapter's items and clicks it with a freshly built
        // row view. An unknown key, or a preference that is not a row of this list, ends in the
        // AssertionError below.
        Preference preference = page.findPreference(key);
        ListView list = page.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == preference) {
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                idle();
                return;
            }
        }
        throw new AssertionError("no row " + key);
    }

    /** Moves the slider of the value dialog shown last to progress and presses OK. */
    public static void slide(int progress) {
        // Assumes the dialog's custom view is a LinearLayout whose second child is the SeekBar;
        // any other layout fails with a ClassCastException. In the flip-threshold test, progress
        // 19 is expected to store 2.0 and show the summary "2.0".
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((SeekBar) ((LinearLayout) dialog.getCustomView()).getChildAt(1)).setProgress(progress);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        idle();
    }

    /** Picks entry index of the list dialog a ListPreference shows. */
    private static void choose(int index) {
        // No row view is passed; the index serves as both position and id, which is all the
        // ListPreference dialog's click listener reads.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getListView().performItemClick(null, index, index);
        idle();
    }

    /**
     * Polls for at most 200 rounds of 10 ms plus an idle, about two seconds in all, and then
     * returns without failing; the caller's next assertion reports the timeout. The condition is
     * checked before the first sleep.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
    }

    /**
     * When pro is false, each key must also show the pro-version summary; when it is true, only
     * the enabled state is checked. A key with no preference fails with a NullPointerException.
     */
    private static void assertProOnly(PreferenceFragment page, boolean pro, String... keys) {
        for (String key : keys) {
            Preference preference = page.findPreference(key);
            assertEquals(key, pro, preference.isEnabled());
            if (!pro) {
                assertEquals(key, "This feature needs the pro version", preference.getSummary().toString());
            }
        }
    }

    @Test
    public void eachPageOpensWithItsTitleAndPreferences() {
        // Pages and titles are matched by index, so both arrays must stay in the same order.
        Fragment[] pages = {new GeneralSettingsFragment(), new AudioSettingsFragment(), new AudioFocusSettingsFragment(),
                new AlbumArtSettingsFragment(), new NowPlayingSettingsFragment(), new MetaDataSettingsFragment()};
        String[] titles = {"General", "Audio", "Audio focus", "Album art", "Now playing", "Metadata and scrobbling"};
        for (int i = 0; i < pages.length; i++) {
            PreferenceFragment page = (PreferenceFragment) open(pages[i]);
            assertEquals(titles[i], host.getTitle().toString());
            assertTrue(titles[i], page.getListView().getAdapter().getCount() > 0);
        }
        // Index 3 is the album art page; its letter placeholder option is enabled without the pro
        // flag.
        assertTrue(((AlbumArtSettingsFragment) pages[3]).findPreference("letter_placeholder").isEnabled());
    }

    @Test
    public void proOnlyPreferencesStayDisabledWithoutTheFlag() {
        PreferenceFragment audio = open(new AudioSettingsFragment());
        assertProOnly(audio, false, "cross_fade", "cross_fade_songs", "cross_fade_duration", "play_random");
        // Tapping the disabled row must store nothing, so the read below still gives its default
        // of false.
        click(audio, "play_random");
        assertFalse(Preferences.getInstance(host).getBoolean("play_random", false));
        assertProOnly(open(new NowPlayingSettingsFragment()), false,
                "single_tap", "double_tap", "top_to_bottom", "bottom_to_top", "use_artist_image_playing_view", "show_extra_info");
        assertProOnly(open(new MetaDataSettingsFragment()), false, "show_top_rated");

        // Pages opened from here on read the flag and enable the pro-only rows.
        Preferences.getInstance(host).putBoolean("proversion", true);
        audio = open(new AudioSettingsFragment());
        assertProOnly(audio, true, "cross_fade", "cross_fade_songs", "cross_fade_duration", "play_random");
        click(audio, "play_random");
        assertTrue(Preferences.getInstance(host).getBoolean("play_random", false));
        assertProOnly(open(new NowPlayingSettingsFragment()), true, "single_tap", "show_extra_info");
        assertProOnly(open(new MetaDataSettingsFragment()), true, "show_top_rated");
    }

    @Test
    public void flipThresholdSetOnTheGeneralPageIsStoredAndShown() {
        GeneralSettingsFragment general = open(new GeneralSettingsFragment());
        // The summary shows the stored threshold, which starts at 0.8.
        assertEquals("0.8", general.findPreference("flip_threshold").getSummary().toString());
        click(general, "flip_threshold");
        slide(19);
        assertEquals(2.0f, Preferences.getInstance(host).flipThreshold(), 0f);
        assertEquals("2.0", general.findPreference("flip_threshold").getSummary().toString());
    }

    @Test
    public void backgroundChoiceIsStoredAndSwitchesTheArtOptions() {
        NowPlayingSettingsFragment page = open(new NowPlayingSettingsFragment());
        CheckBoxPreference margin = (CheckBoxPreference) page.findPreference("margin_album_art");
        CheckBoxPreference belowToolbar = (CheckBoxPreference) page.findPreference("album_art_below_toolbar");
        assertFalse(margin.isEnabled());
        // Each choice is stored as an int. Index 1 enables the margin option and disables
        // below-toolbar, and index 3 does the reverse.
        click(page, "background");
        choose(1);
        assertEquals(1, Preferences.getInstance(host).getInt("background", 0));
        assertTrue(margin.isEnabled());
        assertFalse(belowToolbar.isEnabled());
        click(page, "background");
        choose(3);
        assertEquals(3, Preferences.getInstance(host).getInt("background", 0));
        assertFalse(margin.isEnabled());
        assertTrue(belowToolbar.isEnabled());
    }

    @Test
    public void audioFocusOpensOverAudioAndBackReturns() {
        AudioSettingsFragment audio = open(new AudioSettingsFragment());
        click(audio, "audio_focus");
        // The row's click may only queue the fragment transaction, so it is forced to run before
        // the container is inspected.
        host.getSupportFragmentManager().executePendingTransactions();
        assertTrue(host.getSupportFragmentManager().findFragmentById(R.id.container) instanceof AudioFocusSettingsFragment);
        assertEquals("Audio focus", host.getTitle().toString());
        // Back pops the audio-focus page, and the title returns to the audio page's.
        host.onBackPressed();
        idle();
        assertEquals("Audio", host.getTitle().toString());
    }

    @Test
    public void deletingCachedImagesReportsTheCountAndStoreLinksOpen() throws Exception {
        for (String name : new String[]{"album_images/1", "album_images/2", "artist_images/Artist"}) {
            // Each file is made under the cache directory of a throwaway Host; the later host is
            // expected to see the same directory, as asserted below. Three files are made in two
            // folders, and the toast must count all of them.
            File file = new File(Robolectric.setupActivity(Host.class).getCacheDir(), name);
            file.getParentFile().mkdirs();
            assertTrue(file.createNewFile());
        }
        MetaDataSettingsFragment page = open(new MetaDataSettingsFragment());
        click(page, "delete_all_images");
        // Deletion may finish after the click returns, so the test polls for the toast instead of
        // asserting at once.
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("3 images deleted", ShadowToast.getTextOfLatestToast());
        // Only the files go; the album_images folder itself must remain, now empty.
        assertEquals(0, new File(host.getCacheDir(), "album_images").list().length);

        click(page, "get_scrobble_droid");
        assertEquals("market://details?id=net.jjc1138.android.scrobbler",
                shadowOf(host).getNextStartedActivity().getDataString());
    }

    @Test
    public void faqPageFollowsTheThemeAndTheAssetPagesAreThere() throws Exception {
        FaqFragment faq = open(new FaqFragment());
        // With no base_theme stored the page loads the dark FAQ, and "0" switches it to the light
        // one.
        assertEquals("file:///android_asset/Faq_dark.html", shadowOf((WebView) faq.getView()).getLastLoadedUrl());
        Preferences.getInstance(host).putString("base_theme", "0");
        faq = open(new FaqFragment());
        assertEquals("file:///android_asset/Faq.html", shadowOf((WebView) faq.getView()).getLastLoadedUrl());
        for (String page : new String[]{"Faq.html", "Faq_dark.html", "licenses.html", "changelog.html"}) {
            // Opening each asset throws IOException when it is missing, which fails the test; the
            // streams are only closed.
            host.getAssets().open(page).close();
        }
    }
}

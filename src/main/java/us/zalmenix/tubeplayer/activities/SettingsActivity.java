/*
 * The settings screen. It puts the list fragment in R.id.container on first creation, opens each
 * page in its place on the back stack, and shows the two colour pickers. SettingsFragment maps a
 * tapped preference key to either open or showColorDialog. The up arrow behaves as Back, so it
 * closes an open page before leaving the screen.
 */
package us.zalmenix.tubeplayer.activities;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.afollestad.materialdialogs.MaterialDialog;
import com.github.machinarius.preferencefragment.PreferenceFragment;

import us.music.utils.DialogUtils;
import us.music.utils.Preferences;
import us.zalmenix.tubeplayer.R;
import us.zalmenix.tubeplayer.fragments.ThemeBackgroundFragment;
import us.zalmenix.tubeplayer.settings.AboutFragment;
import us.zalmenix.tubeplayer.settings.AlbumArtSettingsFragment;
import us.zalmenix.tubeplayer.settings.AudioSettingsFragment;
import us.zalmenix.tubeplayer.settings.DisplaySettingsFragment;
import us.zalmenix.tubeplayer.settings.FaqFragment;
import us.zalmenix.tubeplayer.settings.GeneralSettingsFragment;
import us.zalmenix.tubeplayer.settings.HeadsetSettingsFragment;
import us.zalmenix.tubeplayer.settings.MetaDataSettingsFragment;
import us.zalmenix.tubeplayer.settings.NowPlayingSettingsFragment;
import us.zalmenix.tubeplayer.utils.DrawerHelper;

/**
 * The settings: a list of pages, each opened in R.id.container over the list (Back returns), and
 * the theme and accent colour choices, which are stored and sent to the open screens as the local
 * broadcasts "theme_color_changed" and "accent_color_changed" (extra "color").
 */
public final class SettingsActivity extends BaseMusicSettingsActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The base class runs first, so the action bar exists before setDisplayHomeAsUpEnabled.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // No action bar is passed to DrawerHelper; only the background view is handed over.
        DrawerHelper.apply(this, null, findViewById(R.id.background));
        // A recreated activity already has its fragments back, so adding the list again would
        // stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.container, new SettingsFragment()).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up pops an open page off the back stack; with none open, it leaves settings.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    void open(Fragment page) {
        // replace plus addToBackStack means Back restores the settings list rather than closing
        // the activity.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, page).addToBackStack(null).commit();
    }

    /**
     * Offers the theme colours (or the accent colours); the one picked is stored with its position
     * and broadcast, and the theme colour also recolours this screen's bars.
     */
    void showColorDialog(final boolean accent) {
        final Preferences preferences = Preferences.getInstance(this);
        // Each colour array is indexed like its names array, so a position picks both. Choosing
        // the third name stores colors[2] and position 2.
        final int[] colors = getResources().getIntArray(accent ? R.array.accent_colors : R.array.theme_colors);
        DialogUtils.show(this, new MaterialDialog.Builder(this)
                .title(accent ? R.string.accent_color : R.string.theme_color)
                .items(accent ? R.array.accent_color_names : R.array.theme_color_names)
                .itemsCallbackSingleChoice(accent ? preferences.getAccentPosition() : preferences.getThemePosition(),
                        new MaterialDialog.ListCallbackSingleChoice() {
                            @Override
                            public boolean onSelection(MaterialDialog dialog, View view, int position, CharSequence text) {
                                // The colour is looked up by the position the dialog reports, so
                                // the names and colours arrays must stay the same length and
                                // order.
                                int color = colors[position];
                                if (accent) {
                                    preferences.putInt("accent_color", color);
                                    preferences.putInt("accent_color_position", position);
                                } else {
                                    // The colour and its position are stored together;
                                    // getThemePosition uses the position to preselect it next
                                    // time.
                                    preferences.putInt("theme_color_new", color);
                                    preferences.putInt("theme_color_position", position);
                                    // Only the theme colour changes this screen's bars at once;
                                    // the accent colour is only stored and broadcast.
                                    setActionBarColor(color);
                                    setStatusBarColor(color);
                                }
                                // A local broadcast reaches only receivers in this app's process.
                                LocalBroadcastManager.getInstance(SettingsActivity.this).sendBroadcast(
                                        new Intent(accent ? "accent_color_changed" : "theme_color_changed").putExtra("color", color));
                                // Returning true tells the dialog to accept the selection.
                                return true;
                            }
                        })
                .build());
    }

    /**
     * The list of settings pages (R.xml.settings); each entry's key names its page.
     */
    public static final class SettingsFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Loads the page list, then attaches this fragment as the click listener of every
            // top-level entry.
            addPreferencesFromResource(R.xml.settings);
            PreferenceScreen screen = getPreferenceScreen();
            // Only direct children of the screen get the listener; preferences nested in
            // categories or sub-screens do not.
            for (int i = 0; i < screen.getPreferenceCount(); i++) {
                screen.getPreference(i).setOnPreferenceClickListener(this);
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Back from a page makes this view anew, and the title is the list's again.
            getActivity().setTitle(R.string.settings);
            return super.onCreateView(inflater, container, savedInstanceState);
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            SettingsActivity activity = (SettingsActivity) getActivity();
            // Keys are matched exactly; a key not listed here falls to default.
            switch (preference.getKey()) {
                case "general":
                    activity.open(new GeneralSettingsFragment());
                    break;
                case "display":
                    activity.open(new DisplaySettingsFragment());
                    break;
                case "theme_color":
                    activity.showColorDialog(false);
                    break;
                case "accent_color":
                    activity.showColorDialog(true);
                    break;
                case "theme_background":
                    activity.open(new ThemeBackgroundFragment());
                    break;
                case "now_playing":
                    activity.open(new NowPlayingSettingsFragment());
                    break;
                case "audio":
                    activity.open(new AudioSettingsFragment());
                    break;
                case "headset_bluetooth":
                    activity.open(new HeadsetSettingsFragment());
                    break;
                case "album_art":
                    activity.open(new AlbumArtSettingsFragment());
                    break;
                case "meta_data":
                    activity.open(new MetaDataSettingsFragment());
                    break;
                case "faq":
                    activity.open(new FaqFragment());
                    break;
                case "about":
                    activity.open(new AboutFragment());
                    break;
                default:
                    // Returning false leaves unknown keys to the preference's default click
                    // handling.
                    return false;
            }
            return true;
        }
    }
}

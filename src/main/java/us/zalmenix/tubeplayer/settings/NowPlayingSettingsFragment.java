/*
 * Now playing settings screen. setupPreferences enables six display and gesture entries only for
 * the pro version and sets how the two album art layout checkboxes depend on the background
 * choice: background value 1 enables the margin option and disables the below-toolbar option, and
 * any other value does the reverse. onPreferenceChange applies the same rule when the background
 * list changes, so the checkboxes follow the new choice as soon as it is picked.
 */
package us.zalmenix.tubeplayer.settings;

import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import us.music.preferences.BasePreferenceFragment;
import us.music.utils.AppUtils;
import us.music.utils.Preferences;
import us.zalmenix.tubeplayer.R;

public final class NowPlayingSettingsFragment extends BasePreferenceFragment implements Preference.OnPreferenceChangeListener {
    private CheckBoxPreference albumArtBelowToolbarPref;
    private CheckBoxPreference marginAlbumArtPref;
    private ListPreference backgroundPref;

    @Override
    protected final void setupPreferences(PreferenceScreen preferenceScreen) {
        Preference findPreference = preferenceScreen.findPreference("show_extra_info");
        Preference findPreference2 = preferenceScreen.findPreference("single_tap");
        Preference findPreference3 = preferenceScreen.findPreference("double_tap");
        Preference findPreference4 = preferenceScreen.findPreference("bottom_to_top");
        Preference findPreference5 = preferenceScreen.findPreference("top_to_bottom");
        Preference findPreference6 = preferenceScreen.findPreference("use_artist_image_playing_view");
        // These casts require the keys to be declared as CheckBoxPreference and ListPreference in
        // R.xml.now_playing_settings.
        this.marginAlbumArtPref = (CheckBoxPreference) preferenceScreen.findPreference("margin_album_art");
        this.albumArtBelowToolbarPref = (CheckBoxPreference) preferenceScreen.findPreference("album_art_below_toolbar");
        this.backgroundPref = (ListPreference) preferenceScreen.findPreference("background");
        this.backgroundPref.setOnPreferenceChangeListener(this);
        if (!Preferences.getInstance(getActivity()).isProVersion()) {
            // The same six entries are passed to disablePreferences and repeated in the array
            // below so that each one also gets the buy-pro summary.
            disablePreferences(findPreference2, findPreference3, findPreference4, findPreference5, findPreference6, findPreference);
            Preference[] preferenceArr = new Preference[]{findPreference2, findPreference3, findPreference4, findPreference5, findPreference6, findPreference};
            for (Preference pref : preferenceArr) {
                pref.setSummary(R.string.buy_pro_version_for_feature);
            }
        } else {
            enablePreferences(findPreference2, findPreference3, findPreference4, findPreference5, findPreference6, findPreference);
        }
        // The stored background is read with a default of 0, so with no saved choice the margin
        // option is disabled and the below-toolbar option enabled.
        if (Preferences.getInstance(getActivity()).getInt("background", 0) == 1) {
            this.marginAlbumArtPref.setEnabled(true);
            this.albumArtBelowToolbarPref.setEnabled(false);
            return;
        }
        this.marginAlbumArtPref.setEnabled(false);
        this.albumArtBelowToolbarPref.setEnabled(true);
    }

    @Override
    protected final int getTitleRes() {
        return R.string.now_playing;
    }

    @Override
    protected final int getPreferencesRes() {
        return R.xml.now_playing_settings;
    }

    @Override
    public final boolean onPreferenceChange(Preference preference, Object obj) {
        if (preference == this.backgroundPref) {
            // A value that is not a String leaves both checkboxes as they are but is still
            // accepted by the true return below.
            if (obj instanceof String) {
                // The list passes its new value as a String and parseInt is given 0 as the
                // fallback; for example "1" enables margin and disables below-toolbar, while "0"
                // or "2" does the reverse.
                if (AppUtils.parseInt((String) obj, 0) == 1) {
                    this.marginAlbumArtPref.setEnabled(true);
                    this.albumArtBelowToolbarPref.setEnabled(false);
                } else {
                    this.marginAlbumArtPref.setEnabled(false);
                    this.albumArtBelowToolbarPref.setEnabled(true);
                }
            }
            return true;
        }
        return false;
    }
}

/*
 * Album art settings screen that supplies its title and preference XML through the two overridden
 * getters. setupPreferences enables the letter placeholder option on Jelly Bean MR1 or later and
 * otherwise disables it with a summary naming the requirement.
 */
package us.zalmenix.tubeplayer.settings;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import us.music.preferences.BasePreferenceFragment;
import us.music.utils.AppUtils;
import us.zalmenix.tubeplayer.R;

public final class AlbumArtSettingsFragment extends BasePreferenceFragment {
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected final void setupPreferences(PreferenceScreen preferenceScreen) {
        Preference letterPlaceholderPref = preferenceScreen.findPreference("letter_placeholder");
        // Both branches set the enabled state explicitly, so the result does not depend on the
        // default in the XML.
        if (!AppUtils.isJellyBeanMr1OrLater()) {
            letterPlaceholderPref.setEnabled(false);
            letterPlaceholderPref.setSummary(R.string.requires_jellybean_MR1);
        } else {
            letterPlaceholderPref.setEnabled(true);
        }
    }

    @Override
    protected final int getTitleRes() {
        return R.string.album_art;
    }

    @Override
    protected final int getPreferencesRes() {
        return R.xml.album_art_settings;
    }
}

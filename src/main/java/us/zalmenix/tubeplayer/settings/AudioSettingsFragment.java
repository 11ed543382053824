/*
 * Audio settings screen. onCreate inflates the preferences, makes the audio focus entry open its
 * own sub-screen through onPreferenceClick, and enables four playback options (cross-fade,
 * cross-fade songs, cross-fade duration and play random) only when Preferences reports the pro
 * version, otherwise disabling them with a buy-pro summary. onCreateView sets the title again, so
 * it is restored whenever the view is rebuilt, as happens when Back pops the audio focus screen
 * and this fragment's onCreate does not run again.
 */
package us.zalmenix.tubeplayer.settings;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import com.github.machinarius.preferencefragment.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import us.music.utils.Preferences;
import us.zalmenix.tubeplayer.R;

public final class AudioSettingsFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener {
    /**
     * Key of the entry that opens the audio focus sub-screen; it must match that entry's key in
     * R.xml.audio_settings.
     */
    private String audioFocusKey = "audio_focus";
    private Preference audioFocusPref;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.audio_settings);
        PreferenceScreen preferenceScreen = getPreferenceScreen();
        getActivity().setTitle(R.string.audio);
        this.audioFocusPref = preferenceScreen.findPreference(this.audioFocusKey);
        this.audioFocusPref.setOnPreferenceClickListener(this);
        Preference findPreference = preferenceScreen.findPreference("cross_fade");
        Preference findPreference2 = preferenceScreen.findPreference("cross_fade_songs");
        Preference findPreference3 = preferenceScreen.findPreference("cross_fade_duration");
        Preference findPreference4 = preferenceScreen.findPreference("play_random");
        // The early return keeps the enabled options from receiving the buy-pro summary set below.
        if (Preferences.getInstance(getActivity()).isProVersion()) {
            findPreference2.setEnabled(true);
            findPreference.setEnabled(true);
            findPreference3.setEnabled(true);
            findPreference4.setEnabled(true);
            return;
        }
        findPreference.setEnabled(false);
        findPreference3.setEnabled(false);
        findPreference4.setEnabled(false);
        findPreference2.setEnabled(false);
        findPreference2.setSummary(R.string.buy_pro_version_for_feature);
        findPreference.setSummary(R.string.buy_pro_version_for_feature);
        findPreference3.setSummary(R.string.buy_pro_version_for_feature);
        findPreference4.setSummary(R.string.buy_pro_version_for_feature);
    }

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        if (getActivity() != null) {
            getActivity().setTitle(R.string.audio);
        }
        return super.onCreateView(layoutInflater, viewGroup, bundle);
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        if (preference == this.audioFocusPref) {
            // Replaces whatever is in R.id.container with the audio focus screen and adds the
            // transaction to the back stack, so Back returns to this screen.
            getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.container, new AudioFocusSettingsFragment()).addToBackStack(null).commit();
        }
        // Returning false leaves the click unconsumed.
        return false;
    }
}

/*
 * General settings screen for the shake and flip thresholds. onCreate shows each stored threshold
 * as its entry's summary, and clicking either entry hands that preference to the hosting
 * BaseSettingsActivity, which opens the matching dialog.
 */
package us.zalmenix.tubeplayer.settings;

import android.os.Bundle;
import android.preference.Preference;
import com.github.machinarius.preferencefragment.PreferenceFragment;

import us.music.activities.BaseSettingsActivity;
import us.music.utils.Preferences;
import us.zalmenix.tubeplayer.R;

public final class GeneralSettingsFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener {
    private Preference shakeThresholdPref;
    private Preference flipThresholdPref;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.general_settings);
        getActivity().setTitle(R.string.general);
        this.shakeThresholdPref = getPreferenceScreen().findPreference("shake_threshold");
        this.shakeThresholdPref.setOnPreferenceClickListener(this);
        this.flipThresholdPref = getPreferenceScreen().findPreference("flip_threshold");
        this.flipThresholdPref.setOnPreferenceClickListener(this);
        // Appending an empty string turns each stored threshold into summary text, so a stored
        // value of 5, for example, appears as "5".
        this.flipThresholdPref.setSummary(Preferences.getInstance(getActivity()).flipThreshold() + "");
        this.shakeThresholdPref.setSummary(Preferences.getInstance(getActivity()).shakeThreshold() + "");
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        if (preference == this.shakeThresholdPref) {
            ((BaseSettingsActivity) getActivity()).showShakeThresholdDialog(this.shakeThresholdPref);
            return true;
        } else if (preference != this.flipThresholdPref) {
            return false;
        } else {
            ((BaseSettingsActivity) getActivity()).showFlipThresholdDialog(this.flipThresholdPref);
            return true;
        }
    }
}

/*
 * Headset and Bluetooth settings screen. onCreate shows the stored connect volume as a summary,
 * wires the volume entry and the start-on-connect checkbox to onPreferenceClick, and enables the
 * single, double and triple press entries only for the pro version. Clicking the volume entry
 * hands it to the host BaseSettingsActivity's dialog, and toggling the checkbox starts or stops
 * HeadphoneService to match its new state.
 */
package us.zalmenix.tubeplayer.settings;

import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import com.github.machinarius.preferencefragment.PreferenceFragment;

import us.music.activities.BaseSettingsActivity;
import us.music.utils.Preferences;
import us.zalmenix.tubeplayer.R;
import us.zalmenix.tubeplayer.service.HeadphoneService;

public final class HeadsetSettingsFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener {
    private Preference headsetVolumePref;
    private CheckBoxPreference startOnConnectPref;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.bluetooth_headset_setting);
        getActivity().setTitle(R.string.headset_bluetooth);
        PreferenceScreen preferenceScreen = getPreferenceScreen();
        this.headsetVolumePref = getPreferenceScreen().findPreference("headset_connect_volume");
        this.headsetVolumePref.setOnPreferenceClickListener(this);
        // Appending an empty string turns the stored volume into summary text.
        this.headsetVolumePref.setSummary(Preferences.getInstance(getActivity()).headsetConnectVolume() + "");
        // The cast requires the start_on_connect entry to be declared as a CheckBoxPreference in
        // the XML.
        this.startOnConnectPref = (CheckBoxPreference) preferenceScreen.findPreference("start_on_connect");
        this.startOnConnectPref.setOnPreferenceClickListener(this);
        Preference findPreference = preferenceScreen.findPreference("single_press");
        Preference findPreference2 = preferenceScreen.findPreference("double_press");
        Preference findPreference3 = preferenceScreen.findPreference("triple_press");
        // Users without the pro version see the press actions disabled with a buy-pro summary; the
        // return skips the enabling below.
        if (!Preferences.getInstance(getActivity()).isProVersion()) {
            findPreference.setEnabled(false);
            findPreference2.setEnabled(false);
            findPreference3.setEnabled(false);
            findPreference.setSummary(R.string.buy_pro_version_for_feature);
            findPreference3.setSummary(R.string.buy_pro_version_for_feature);
            findPreference2.setSummary(R.string.buy_pro_version_for_feature);
            return;
        }
        findPreference.setEnabled(true);
        findPreference2.setEnabled(true);
        findPreference3.setEnabled(true);
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        if (preference == this.headsetVolumePref) {
            ((BaseSettingsActivity) getActivity()).showHeadsetVolumeDialog(this.headsetVolumePref);
            return true;
        } else if (preference != this.startOnConnectPref) {
            return false;
        } else {
            // The framework toggles a checkbox before calling its click listener, so isChecked
            // already reflects the value the user just chose.
            if (this.startOnConnectPref.isChecked()) {
                getActivity().startService(new Intent(getActivity(), HeadphoneService.class));
                // Both checkbox outcomes return false, leaving the click unconsumed, unlike the
                // volume entry.
                return false;
            }
            getActivity().stopService(new Intent(getActivity(), HeadphoneService.class));
            return false;
        }
    }
}

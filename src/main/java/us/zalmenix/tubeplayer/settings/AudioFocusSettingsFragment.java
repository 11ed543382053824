/*
 * Static settings screen that only inflates the audio focus preferences from XML and sets the
 * activity title; it registers no listeners.
 */
package us.zalmenix.tubeplayer.settings;

import android.os.Bundle;
import com.github.machinarius.preferencefragment.PreferenceFragment;

import us.zalmenix.tubeplayer.R;

public final class AudioFocusSettingsFragment extends PreferenceFragment {
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.audio_focus_settings);
        getActivity().setTitle(R.string.audio_focus);
    }
}

/*
 * Template for a settings screen: onCreate inflates the subclass's preference xml, titles the host
 * activity, then passes the built screen to setupPreferences, so a subclass supplies two resource
 * ids and its own wiring.
 */
package us.music.preferences;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import com.github.machinarius.preferencefragment.PreferenceFragment;

/**
 * A settings page: loads the subclass's preference xml, titles the activity and lets the subclass
 * set the preferences up.
 */
public abstract class BasePreferenceFragment extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(getPreferencesRes());
        getActivity().setTitle(getTitleRes());
        // Runs last so that every preference from the xml already exists when the subclass looks
        // it up.
        setupPreferences(getPreferenceScreen());
    }

    protected abstract void setupPreferences(PreferenceScreen preferenceScreen);

    protected abstract int getTitleRes();

    protected abstract int getPreferencesRes();

    /**
     * The varargs helpers change any number of preferences in one call, and a null element throws.
     */
    protected void disablePreferences(Preference... preferences) {
        for (Preference preference : preferences) {
            preference.setEnabled(false);
        }
    }

    protected void enablePreferences(Preference... preferences) {
        for (Preference preference : preferences) {
            preference.setEnabled(true);
        }
    }
}

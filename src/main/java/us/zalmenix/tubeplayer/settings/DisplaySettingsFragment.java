/*
 * Display settings screen that inflates its preferences, sets the title and opens the tab chooser
 * dialog when the choose tab entry is clicked. The default page and choose tab entries are gated
 * by a comparison of two fixed strings before being enabled.
 */
package us.zalmenix.tubeplayer.settings;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import com.github.machinarius.preferencefragment.PreferenceFragment;

import us.music.utils.DialogUtils;
import us.zalmenix.tubeplayer.R;
import us.zalmenix.tubeplayer.dialog.ChooseTabsDialog;

public final class DisplaySettingsFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener {
    private Preference chooseTabPref;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.display_settings);
        getActivity().setTitle(R.string.display);
        PreferenceScreen preferenceScreen = getPreferenceScreen();
        this.chooseTabPref = preferenceScreen.findPreference("choose_tab");
        this.chooseTabPref.setOnPreferenceClickListener(this);
        Preference findPreference = preferenceScreen.findPreference("default_page");
        // The two literals here differ, so equalsIgnoreCase returns false and execution goes on to
        // the lines that enable both entries.
        if ("free".equalsIgnoreCase("pluto")) {
            findPreference.setEnabled(false);
            this.chooseTabPref.setEnabled(false);
            findPreference.setSummary(R.string.buy_pro_version_for_feature);
            this.chooseTabPref.setSummary(R.string.buy_pro_version_for_feature);
            return;
        }
        findPreference.setEnabled(true);
        this.chooseTabPref.setEnabled(true);
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        if (preference == this.chooseTabPref) {
            ChooseTabsDialog chooseTabsDialog = new ChooseTabsDialog();
            // A new dialog instance is made on each click and shown on the current activity under
            // the tag Diag.
            DialogUtils.show(getActivity(), chooseTabsDialog, "Diag");
        }
        return false;
    }
}

/*
 * Shows the about preference screen and routes clicks on its entries. onCreate inflates the
 * preferences from XML, puts the installed version name in the version summary, and registers this
 * fragment as the click listener on each entry; it keeps six of them in fields so
 * onPreferenceClick can tell them apart by identity. A click either opens a bundled HTML page in a
 * WebView inside a dialog or hands a URL to another app. The author and version entries get the
 * listener but match no branch, so clicking them does nothing here.
 */
package us.zalmenix.tubeplayer.settings;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.support.v4.app.FragmentActivity;
import com.github.machinarius.preferencefragment.PreferenceFragment;
import android.webkit.WebView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.crash.report.ErrorLogger;

import us.music.utils.DialogUtils;
import us.music.utils.ToastUtils;
import us.zalmenix.tubeplayer.R;
import us.zalmenix.tubeplayer.utils.IntentUtils;

public final class AboutFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener {
    private Preference openSourcePref;
    private Preference changelogPref;
    private Preference translationPref;
    private Preference joinGooglePlusPref;
    private Preference joinBetaPref;
    private Preference privacyPref;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before getPreferenceScreen and the findPreference calls below, which work on
        // the screen this inflates.
        addPreferencesFromResource(R.xml.about_settings);
        getActivity().setTitle(R.string.about);
        PreferenceScreen preferenceScreen = getPreferenceScreen();
        preferenceScreen.findPreference("author").setOnPreferenceClickListener(this);
        Preference version = preferenceScreen.findPreference("version");
        version.setOnPreferenceClickListener(this);
        // If the package info cannot be read, the version summary stays unset; the exception is
        // printed and setup continues.
        try {
            PackageInfo packageInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), PackageManager.GET_META_DATA);
            version.setSummary(packageInfo.versionName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Stored fields let onPreferenceClick match the clicked entry by reference; each key must
        // exist in the XML, because findPreference returns null for a missing key and the next
        // call would throw NullPointerException.
        this.joinBetaPref = preferenceScreen.findPreference("join_beta_program");
        this.joinBetaPref.setOnPreferenceClickListener(this);
        this.openSourcePref = preferenceScreen.findPreference("open source");
        this.openSourcePref.setOnPreferenceClickListener(this);
        this.changelogPref = preferenceScreen.findPreference("changelog");
        this.changelogPref.setOnPreferenceClickListener(this);
        this.translationPref = preferenceScreen.findPreference("translation");
        this.translationPref.setOnPreferenceClickListener(this);
        this.joinGooglePlusPref = preferenceScreen.findPreference("joingp");
        this.joinGooglePlusPref.setOnPreferenceClickListener(this);
        this.privacyPref = preferenceScreen.findPreference("privacy_policy");
        this.privacyPref.setOnPreferenceClickListener(this);
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        if (preference == this.openSourcePref) {
            FragmentActivity activity = getActivity();
            FragmentActivity activity2 = getActivity();
            // Each page dialog builds a fresh WebView on the activity, loads a packaged asset page
            // and passes it as the dialog's custom view with the scroll-wrapping flag set to
            // false.
            WebView webView = new WebView(activity2);
            webView.loadUrl("file:///android_asset/licenses.html");
            DialogUtils.show(activity, new MaterialDialog.Builder(activity2).title(R.string.dialog_title).customView(webView, false).positiveText(R.string.dialog_button).build());
        } else if (preference == this.changelogPref) {
            FragmentActivity activity3 = getActivity();
            FragmentActivity activity4 = getActivity();
            WebView webView2 = new WebView(activity4);
            webView2.loadUrl("file:///android_asset/changelog.html");
            DialogUtils.show(activity3, new MaterialDialog.Builder(activity4).title(R.string.dialog_title).customView(webView2, false).positiveText(R.string.dialog_button).build());
        } else if (preference == this.joinBetaPref) {
            Activity activity = getActivity();
            // Builds the testing opt-in URL from this app's own package name, so it follows
            // whichever package is installed.
            String url = "https://play.google.com/apps/testing/" + getActivity().getPackageName();
            try {
                activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
            } catch (ActivityNotFoundException e) {
                ErrorLogger.logException(e);
                ToastUtils.show(activity, R.string.no_browser_found_search, Toast.LENGTH_LONG);
            }
        } else if (preference == this.translationPref) {
            // These three links go through IntentUtils.launch, which is passed
            // R.string.no_app_found along with the VIEW intent.
            IntentUtils.launch(getActivity(), new Intent("android.intent.action.VIEW", Uri.parse("http://ackuna.com/translate-/marine-music-player/")), R.string.no_app_found);
        } else if (preference == this.joinGooglePlusPref) {
            // The community and privacy links are read from string resources rather than written
            // in code.
            IntentUtils.launch(getActivity(), new Intent("android.intent.action.VIEW", Uri.parse(getActivity().getString(R.string.google_plus_community_link))), R.string.no_app_found);
        } else if (preference == this.privacyPref) {
            IntentUtils.launch(getActivity(), new Intent("android.intent.action.VIEW", Uri.parse(getActivity().getString(R.string.privacy_policy_link))), R.string.no_app_found);
        }
        return false;
    }
}

package us.music.activities;

import android.os.Bundle;
import android.preference.Preference;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;

import com.afollestad.materialdialogs.MaterialDialog;
import com.readystatesoftware.systembartint.SystemBarTintManager;

import us.music.utils.DialogUtils;
import us.music.utils.Preferences;
import us.zalmenix.tubeplayer.R;

/**
 * A settings host: it reads the base theme before its views are made, colours its bars with the
 * theme colour and asks for the shake, flip and headset-volume numbers its pages show.
 */
public abstract class BaseSettingsActivity extends AppCompatActivity {

    /** The base theme: 0 light, 1 dark, 2 transparent. */
    protected int themeIndex;
    protected SystemBarTintManager tintManager;

    /**
     * Returns the base theme index; called before the activity's views are made.
     */
    protected abstract int getThemeColor();

    public abstract void setActionBarColor(int color);

    public abstract void setStatusBarColor(int color);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        themeIndex = getThemeColor();
        if (isDarkTheme()) {
            setTheme(android.support.v7.appcompat.R.style.Theme_AppCompat);
        }
        super.onCreate(savedInstanceState);
        int color = Preferences.getInstance(this).getThemeColor();
        setActionBarColor(color);
        setStatusBarColor(color);
    }

    public boolean isDarkTheme() {
        return themeIndex == 1;
    }

    /** The force, in g, above which a shake skips to the next track. */
    public void showShakeThresholdDialog(Preference preference) {
        showNumberDialog(preference, "shake_threshold", Preferences.getInstance(this).shakeThreshold());
    }

    /** How far face down, in m/s², the phone must lie for playback to pause. */
    public void showFlipThresholdDialog(Preference preference) {
        showNumberDialog(preference, "flip_threshold", Preferences.getInstance(this).flipThreshold());
    }

    /** The volume, 0 to 1, set when a headset is plugged in; 0 leaves it as it is. */
    public void showHeadsetVolumeDialog(Preference preference) {
        showNumberDialog(preference, "headset_connect_volume", Preferences.getInstance(this).headsetConnectVolume());
    }

    /**
     * Asks for a number in place of value; a number is stored under key as a float and shown as
     * the preference's summary. Text that is no number changes nothing.
     */
    private void showNumberDialog(final Preference preference, final String key, float value) {
        DialogUtils.show(this, new MaterialDialog.Builder(this)
                .title(preference.getTitle())
                .inputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL)
                .input(null, value + "", false, new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(MaterialDialog dialog, CharSequence input) {
                        try {
                            float number = Float.parseFloat(input.toString());
                            Preferences.getInstance(BaseSettingsActivity.this).getPreferences().edit().putFloat(key, number).apply();
                            preference.setSummary(number + "");
                        } catch (NumberFormatException e) {
                            // Not a number: the stored value stays.
                        }
                    }
                })
                .positiveText(R.string.ok)
                .negativeText(R.string.cancel)
                .build());
    }
}

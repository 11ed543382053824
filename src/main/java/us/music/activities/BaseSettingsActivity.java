/*
 * Base for settings screens. In onCreate it colours the action bar and status bar with the
 * subclass's theme colour. It also offers slider dialogs for three float preferences. Each dialog
 * maps a SeekBar's integer progress onto a float range by a fixed step and shows the rounded value
 * live. On OK it writes the value under its key and uses it as the preference summary; Cancel
 * leaves the stored value alone.
 */
package us.music.activities;

import android.os.Bundle;
import android.preference.Preference;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.readystatesoftware.systembartint.SystemBarTintManager;

import us.music.utils.Preferences;
import us.music.utils.ThemeManager;

/**
 * The settings host: it colours its bars with the theme colour and offers the dialogs that set
 * the sensor thresholds and the headset volume.
 */
public abstract class BaseSettingsActivity extends AppCompatActivity {

    protected int themeIndex;
    protected SystemBarTintManager tintManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both bars take the same colour.
        final int color = getThemeColor();
        setActionBarColor(color);
        setStatusBarColor(color);
    }

    protected abstract int getThemeColor();

    public abstract void setActionBarColor(int color);

    public abstract void setStatusBarColor(int color);

    public boolean isDarkTheme() {
        return ThemeManager.getInstance().dark;
    }

    /**
     * Shake force, in multiples of gravity, above which the player skips a track.
     */
    public void showShakeThresholdDialog(Preference preference) {
        // (4 - 1.2) / 0.1 rounds to 28, so progress runs from 0 to 28.
        showValueDialog(preference, "shake_threshold", Preferences.getInstance(this).shakeThreshold(), 1.2f, 4f, 0.1f);
    }

    /**
     * Downward acceleration, in m/s², beyond which the phone counts as turned face down.
     */
    public void showFlipThresholdDialog(Preference preference) {
        // (9.8 - 0.1) / 0.1 rounds to 97, so progress runs from 0 to 97.
        showValueDialog(preference, "flip_threshold", Preferences.getInstance(this).flipThreshold(), 0.1f, 9.8f, 0.1f);
    }

    /**
     * Volume (0 to 1) set when a headset is plugged in; 0 leaves the volume as it is.
     */
    public void showHeadsetVolumeDialog(Preference preference) {
        // (1 - 0) / 0.05 gives 20 steps.
        showValueDialog(preference, "headset_connect_volume", Preferences.getInstance(this).headsetConnectVolume(), 0f, 1f, 0.05f);
    }

    /**
     * A slider from min to max in steps; OK stores the value under key and shows it as the
     * preference's summary.
     */
    private void showValueDialog(final Preference preference, final String key, float current,
                                 final float min, float max, final float step) {
        final TextView valueText = new TextView(this);
        final SeekBar seekBar = new SeekBar(this);
        // Rounding instead of truncating keeps float error from dropping the last step when the
        // quotient comes out a hair under a whole number.
        seekBar.setMax(Math.round((max - min) / step));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // The label follows every change, whether from the user or from setProgress below.
                valueText.setText(valueAt(min, step, progress) + "");
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
        // Snaps the stored value to the nearest step. A value below min clamps to 0, and the
        // SeekBar clamps one above max to its max. Example: current 2.5, min 1.2, step 0.1 gives
        // progress 13.
        seekBar.setProgress(Math.max(0, Math.round((current - min) / step)));
        // Set directly because setProgress fires no change callback when the progress stays at 0.
        valueText.setText(valueAt(min, step, seekBar.getProgress()) + "");
        final LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(valueText);
        layout.addView(seekBar);
        // Passing false to customView leaves the layout unwrapped by a scroll view.
        new MaterialDialog.Builder(this)
                .title(preference.getTitle())
                .customView(layout, false)
                .positiveText(android.R.string.ok)
                .negativeText(android.R.string.cancel)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // Reads the slider at OK time, so the stored value is exactly what valueAt
                        // gives for the final position.
                        final float value = valueAt(min, step, seekBar.getProgress());
                        // apply writes to disk in the background, but readers of the same
                        // SharedPreferences see the new value at once.
                        Preferences.getInstance(BaseSettingsActivity.this).getPreferences().edit().putFloat(key, value).apply();
                        preference.setSummary(value + "");
                    }
                })
                .show();
    }

    private static float valueAt(float min, float step, int progress) {
        // Rounds to two decimals to hide float noise. Example: min 0, step 0.05 and progress 7
        // give about 0.35, and multiplying by 100 and rounding makes it 35 / 100 = 0.35.
        return Math.round((min + progress * step) * 100) / 100f;
    }
}

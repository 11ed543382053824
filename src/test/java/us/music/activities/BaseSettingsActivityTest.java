/*
 * Opens the shake-threshold dialog from a BaseSettingsActivity host and works its custom view,
 * which has a value label at child 0 and a SeekBar at child 1. Host returns a fixed theme color
 * and empty bar-color setters so the activity can be built. Moving the bar updates the label, and
 * the positive button writes the value to Preferences and to the preference's summary.
 */
package us.music.activities;

import static org.junit.Assert.assertEquals;

import android.preference.Preference;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import us.music.utils.Preferences;

/** J45: the shake-threshold dialog starts at the stored value and OK stores the new one. */
@RunWith(RobolectricTestRunner.class)
public class BaseSettingsActivityTest {

    public static class Host extends BaseSettingsActivity {
        @Override
        protected int getThemeColor() {
            return 0xFF3F51B5;
        }

        @Override
        public void setActionBarColor(int color) {
        }

        @Override
        public void setStatusBarColor(int color) {
        }
    }

    @Test
    public void shakeDialogStoresTheChosenValue() {
        Host host = Robolectric.setupActivity(Host.class);
        Preference preference = new Preference(host);
        preference.setTitle("Shake");

        host.showShakeThresholdDialog(preference);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        LinearLayout layout = (LinearLayout) dialog.getCustomView();
        TextView value = (TextView) layout.getChildAt(0);
        SeekBar seekBar = (SeekBar) layout.getChildAt(1);
        // Stored default 2.5 in a 1.2 to 4 range with steps of 0.1.
        assertEquals("2.5", value.getText().toString());
        // (4 - 1.2) / 0.1 gives 28 steps, and the stored 2.5 sits at progress 13.
        assertEquals(28, seekBar.getMax());

        seekBar.setProgress(18);
        // Progress 18 maps to 1.2 + 18 × 0.1 = 3.0.
        assertEquals("3.0", value.getText().toString());
        dialog.getActionButton(DialogAction.POSITIVE).performClick();

        // A zero delta requires the stored float to be exactly 3.0.
        assertEquals(3.0f, Preferences.getInstance(host).shakeThreshold(), 0f);
        assertEquals("3.0", preference.getSummary().toString());
    }
}

/*
 * Lets the user start a sleep timer in minutes or stop a running one. onCreateDialog checks
 * whether a timer is running. If one is, it shows the minutes left, hides the inputs and labels
 * the button Stop; otherwise it shows the minute field and a checkbox. The positive callback
 * checks the timer state again. It either cancels the timer, or validates the input, stores the
 * start time, minutes and checkbox in Preferences and starts the timer.
 */
package us.zalmenix.tubeplayer.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;

import us.music.utils.Preferences;
import us.music.utils.ToastUtils;
import us.zalmenix.tubeplayer.R;
import us.zalmenix.tubeplayer.utils.MusicUtils;

public final class SleepTimerDialog extends DialogFragment {
    private AppCompatActivity activity;
    int buttonLabel = R.string.ok;
    private CheckBox completeCheckBox;
    /**
     * Points at this fragment so the button callbacks can dismiss it.
     */
    private DialogFragment dialog;
    private EditText timeInput;

    @Override // android.support.v4.app.DialogFragment
    public final Dialog onCreateDialog(Bundle bundle) {
        this.activity = (AppCompatActivity) getActivity();
        this.dialog = this;
        View view = this.activity.getLayoutInflater().inflate(R.layout.dialog_sleep_timer, null, false);
        this.timeInput = (EditText) view.findViewById(R.id.time);
        this.completeCheckBox = (CheckBox) view.findViewById(R.id.letsongcomplete);
        MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity()).title(R.string.sleep_timer);
        if (MusicUtils.isSleepTimerActive()) {
            long startedAt = Preferences.getInstance(this.activity).getLong("sleep_timer_started");
            long elapsed = System.currentTimeMillis() - startedAt;
            // Minutes left are the stored minutes minus whole elapsed minutes. A 30-minute timer
            // started 12.5 minutes ago gives 30 − 12 = 18, since the division truncates.
            long minutesLeft = Preferences.getInstance(this.activity).getInt("sleep_timer", 0) - (elapsed / 60000);
            builder.title(String.format(getString(R.string.minutes_left), Integer.valueOf((int) minutesLeft)));
            this.buttonLabel = R.string.stop;
            // A running timer can only be stopped, not edited.
            this.timeInput.setVisibility(View.GONE);
            this.completeCheckBox.setVisibility(View.GONE);
        }
        return builder.customView(view, false).positiveText(this.buttonLabel).negativeText(R.string.cancel).callback(new MaterialDialog.ButtonCallback() {
            @Override // com.afollestad.materialdialogs.MaterialDialog.ButtonCallback
            public final void onPositive(MaterialDialog materialDialog) {
                // Checks the timer state again at click time, so the action matches the current
                // state even if it changed while the dialog was open.
                if (!MusicUtils.isSleepTimerActive()) {
                    // Empty input just closes the dialog without starting anything.
                    if (SleepTimerDialog.this.timeInput.getText().toString().equalsIgnoreCase("")) {
                        SleepTimerDialog.this.dialog.dismiss();
                        return;
                    }
                    int minutes;
                    try {
                        // Text that is not an integer shows a toast and returns without
                        // dismissing, so the user can correct it.
                        minutes = Integer.parseInt(SleepTimerDialog.this.timeInput.getText().toString());
                    } catch (NumberFormatException e) {
                        ToastUtils.show(SleepTimerDialog.this.activity, R.string.not_a_number_error, Toast.LENGTH_LONG);
                        return;
                    }
                    // The start time and minutes stored here are what the running branch of
                    // onCreateDialog reads to work out the minutes left.
                    Preferences.getInstance(SleepTimerDialog.this.activity).putLong("sleep_timer_started", System.currentTimeMillis());
                    Preferences.getInstance(SleepTimerDialog.this.activity).putInt("sleep_timer", minutes);
                    Preferences.getInstance(SleepTimerDialog.this.activity).putBoolean("sleep_timer_complete", Boolean.valueOf(SleepTimerDialog.this.completeCheckBox.isChecked()));
                    MusicUtils.startSleepTimer(minutes, SleepTimerDialog.this.completeCheckBox.isChecked());
                    ToastUtils.show(SleepTimerDialog.this.activity, String.format(SleepTimerDialog.this.getString(R.string.sleep_timer_set), SleepTimerDialog.this.timeInput.getText().toString()), Toast.LENGTH_LONG);
                } else {
                    MusicUtils.cancelSleepTimer();
                    ToastUtils.show(SleepTimerDialog.this.activity, R.string.sleep_timer_cancelled, Toast.LENGTH_LONG);
                }
                // Reached after starting or cancelling; the parse-error path returned earlier and
                // keeps the dialog open.
                SleepTimerDialog.this.dialog.dismiss();
            }

            @Override // com.afollestad.materialdialogs.MaterialDialog.ButtonCallback
            public final void onNegative(MaterialDialog materialDialog) {
                SleepTimerDialog.this.dialog.dismiss();
            }
        }).build();
    }
}

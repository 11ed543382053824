/*
 * Handles the positive button of the save-preset dialog by reading the typed name, deleting any
 * preset with that name, then adding one with the fragment's seven current level fields. Saving
 * under an existing name therefore replaces that preset. Afterwards it shows a toast and calls
 * loadPresetNames so that the spinner lists the new name.
 */
package us.zalmenix.tubeplayer.fragments;

import android.widget.EditText;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import us.zalmenix.tubeplayer.R;
import us.zalmenix.tubeplayer.notification.PresetDatabase;
import us.music.utils.ToastUtils;

final class SavePresetCallback implements MaterialDialog.SingleButtonCallback {

    final EqualizerFragment fragment;
    final EditText nameField;

    SavePresetCallback(EqualizerFragment fragment, EditText nameField) {
        this.fragment = fragment;
        this.nameField = nameField;
    }

    @Override
    public void onClick(MaterialDialog dialog, DialogAction action) {
        // The name is used exactly as typed, and an empty string is not rejected here.
        String presetName = nameField.getText().toString();
        PresetDatabase.getInstance(fragment.activity).deletePreset(presetName);

        PresetDatabase.getInstance(fragment.activity).addPreset(
                presetName,
                fragment.level50Hz,
                fragment.level130Hz,
                fragment.level320Hz,
                fragment.level800Hz,
                fragment.level2kHz,
                fragment.level5kHz,
                fragment.level12_5kHz);
        ToastUtils.show(fragment.activity, R.string.preset_saved, Toast.LENGTH_LONG);
        fragment.loadPresetNames();
    }
}

/*
 * Shows the equalizer screen: an on/off switch, seven band seek bars, a preset spinner, and save
 * and reset buttons. Each bar has its own listener that turns the bar's progress into a band level
 * centred on 16, passes it to MusicUtils, and then records the progress in a level field. Once an
 * activity is attached, initPresets stores it and starts two loaders: one restores saved levels
 * through setLevels, and the other fills the spinner with preset names. Choosing a preset also
 * goes through setLevels, which moves the bars so that their listeners apply the values.
 * SavePresetCallback reads the shared level fields to save a named preset, and saveLevels writes
 * them to PresetDatabase on pause and on destroy.
 */
package us.zalmenix.tubeplayer.fragments;

import android.annotation.SuppressLint;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Spinner;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;

import us.zalmenix.tubeplayer.R;
import us.zalmenix.tubeplayer.notification.PresetDatabase;
import us.zalmenix.tubeplayer.utils.MusicUtils;
import us.zalmenix.tubeplayer.loader.IntArrayLoader;
import us.zalmenix.tubeplayer.loader.StringArrayLoader;
import us.music.utils.AppUtils;
import us.music.utils.DialogUtils;
import us.music.utils.ThemeManager;
import us.music.utils.ToastUtils;

/**
 * An {@link Fragment} that displays all the settings one can use with the sound equalizer
 *
 */
public class EqualizerFragment extends Fragment implements LoaderCallbacks<String[]>, OnItemSelectedListener {

    /**
     * The {@link android.support.v4.app.FragmentActivity}.
     */
    protected AppCompatActivity activity;
    private AppCompatButton saveButton, resetButton;
    /**
     * There is one bar per band, each wired to the matching listener below; updateEnabledState
     * enables or disables all seven together.
     */
    private SeekBar seekBar50Hz, seekBar130Hz, seekBar320Hz, seekBar800Hz, seekBar2kHz, seekBar5kHz, seekBar12_5kHz;
    private Spinner presetSpinner;

    /**
     * Mirrors the switch and is read by updateEnabledState to enable or disable every band
     * control, both buttons and the spinner.
     */
    private boolean equalizerEnabled;

    /**
     * Holds the last progress applied to each band, in the same order that setLevels and saved
     * presets use. 16 is the neutral midpoint that the listeners map to level 0. These fields are
     * package-visible because SavePresetCallback reads them directly when saving a preset.
     */
    int level50Hz = 16, level130Hz = 16, level320Hz = 16, level800Hz = 16, level2kHz = 16, level5kHz = 16,
            level12_5kHz = 16;

    @Override
    public void onLoadFinished(Loader<String[]> loader, String[] presets) {
        if (presets != null) {
            ArrayAdapter<String> adapter = new ArrayAdapter<>
                    (activity, android.R.layout.simple_spinner_item, presets);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            // The selection listener is removed for the duration of setAdapter and reattached
            // immediately afterwards.
            presetSpinner.setOnItemSelectedListener(null);
            presetSpinner.setAdapter(adapter);
            presetSpinner.setOnItemSelectedListener(this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_equalizer, container, false);
    }

    /**
     * Maps progress to a band level around the midpoint 16. At 16 the level is 0, each step below
     * subtracts 100, each step above adds 100, and progress 0 is pinned to -1500. For example,
     * progress 10 gives -(16-10)*100 = -600 and progress 20 gives (20-16)*100 = 400. The other six
     * listeners repeat this mapping and differ only in the constant passed to MusicUtils.getBand
     * and the field they update.
     */
    private OnSeekBarChangeListener listener50Hz = new OnSeekBarChangeListener() {

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            try {
                int bandidx = 50000;
                // The returned band is narrowed to short when it is passed to setBandLevel.
                int band = MusicUtils.getBand(bandidx);

                if (progress == 16) {

                    MusicUtils.setBandLevel((short) band, 0);

                } else if (progress < 16) {
                    // Progress 0 is pinned to -1500 instead of the -1600 the formula below would
                    // give, so progress 0 and progress 1 both set -1500.
                    if (progress == 0) {

                        MusicUtils.setBandLevel((short) band, -1500);

                    } else {
                        int progressdiff = 16 - progress;

                        MusicUtils.setBandLevel((short) band, -(progressdiff * 100));

                    }

                } else if (progress > 16) {
                    MusicUtils.setBandLevel((short) band, (progress
                            - 16)
                            * 100);

                }

                // This is stored only after the band call returns, so if getBand or setBandLevel
                // throws, the catch below prints the error and the field keeps its previous value.
                level50Hz = progress;


            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };

    /**
     * Applies the same mapping as listener50Hz to the band found with its own getBand constant and
     * keeps the progress in level130Hz.
     */
    private OnSeekBarChangeListener listener130Hz = new OnSeekBarChangeListener() {

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            try {
                int bandidx = 130000;
                int band = MusicUtils.getBand(bandidx);

                if (progress == 16) {

                    MusicUtils.setBandLevel((short) band, 0);

                } else if (progress < 16) {
                    if (progress == 0) {

                        MusicUtils.setBandLevel((short) band, -1500);

                    } else {
                        int progressdiff = 16 - progress;

                        MusicUtils.setBandLevel((short) band, -(progressdiff * 100));

                    }

                } else if (progress > 16) {
                    MusicUtils.setBandLevel((short) band, (progress
                            - 16)
                            * 100);

                }
                level130Hz = progress;


            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };

    /**
     * Applies the same mapping as listener50Hz with its own getBand constant; the progress lands
     * in level320Hz only when the band call succeeds.
     */
    private OnSeekBarChangeListener listener320Hz = new OnSeekBarChangeListener() {

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            try {
                int bandidx = 320000;
                int band = MusicUtils.getBand(bandidx);

                if (progress == 16) {

                    MusicUtils.setBandLevel((short) band, 0);

                } else if (progress < 16) {
                    if (progress == 0) {

                        MusicUtils.setBandLevel((short) band, -1500);

                    } else {
                        int progressdiff = 16 - progress;

                        MusicUtils.setBandLevel((short) band, -(progressdiff * 100));

                    }

                } else if (progress > 16) {
                    MusicUtils.setBandLevel((short) band, (progress
                            - 16)
                            * 100);

                }

                level320Hz = progress;


            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };

    /**
     * Applies the same midpoint-16 mapping for the band found with its own constant and records
     * the progress in level800Hz.
     */
    private OnSeekBarChangeListener listener800Hz = new OnSeekBarChangeListener() {

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            try {
                int bandidx = 800000;
                int band = MusicUtils.getBand(bandidx);

                if (progress == 16) {

                    MusicUtils.setBandLevel((short) band, 0);

                } else if (progress < 16) {
                    if (progress == 0) {

                        MusicUtils.setBandLevel((short) band, -1500);

                    } else {
                        int progressdiff = 16 - progress;

                        MusicUtils.setBandLevel((short) band, -(progressdiff * 100));

                    }

                } else if (progress > 16) {
                    MusicUtils.setBandLevel((short) band, (progress
                            - 16)
                            * 100);

                }

                level800Hz = progress;


            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };

    /**
     * Applies the same midpoint-16 mapping for the band found with its own constant and records
     * the progress in level2kHz.
     */
    private OnSeekBarChangeListener listener2kHz = new OnSeekBarChangeListener() {

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            try {
                int bandidx = 2000000;
                int band = MusicUtils.getBand(bandidx);

                if (progress == 16) {

                    MusicUtils.setBandLevel((short) band, 0);

                } else if (progress < 16) {
                    if (progress == 0) {

                        MusicUtils.setBandLevel((short) band, -1500);

                    } else {
                        int progressdiff = 16 - progress;

                        MusicUtils.setBandLevel((short) band, -(progressdiff * 100));

                    }

                } else if (progress > 16) {
                    MusicUtils.setBandLevel((short) band, (progress
                            - 16)
                            * 100);

                }

                level2kHz = progress;


            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };

    /**
     * Applies the same midpoint-16 mapping for the band found with its own constant and records
     * the progress in level5kHz.
     */
    private OnSeekBarChangeListener listener5kHz = new OnSeekBarChangeListener() {

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            try {
                int bandidx = 5000000;
                int band = MusicUtils.getBand(bandidx);

                if (progress == 16) {

                    MusicUtils.setBandLevel((short) band, 0);

                } else if (progress < 16) {
                    if (progress == 0) {

                        MusicUtils.setBandLevel((short) band, -1500);

                    } else {
                        int progressdiff = 16 - progress;

                        MusicUtils.setBandLevel((short) band, -(progressdiff * 100));

                    }

                } else if (progress > 16) {
                    MusicUtils.setBandLevel((short) band, (progress
                            - 16)
                            * 100);

                }

                level5kHz = progress;


            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Applies the same midpoint-16 mapping for the band found with its own getBand constant and
     * records the progress in level12_5kHz.
     */
    private OnSeekBarChangeListener listener12_5kHz = new OnSeekBarChangeListener() {

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            try {
                int bandidx = 9000000;
                int band = MusicUtils.getBand(bandidx);

                if (progress == 16) {

                    MusicUtils.setBandLevel((short) band, 0);

                } else if (progress < 16) {
                    if (progress == 0) {

                        MusicUtils.setBandLevel((short) band, -1500);

                    } else {
                        int progressdiff = 16 - progress;

                        MusicUtils.setBandLevel((short) band, -(progressdiff * 100));

                    }

                } else if (progress > 16) {
                    MusicUtils.setBandLevel((short) band, (progress
                            - 16)
                            * 100);

                }

                level12_5kHz = progress;

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };

    /**
     * Wires the screen in a fixed order: the switch, then the view lookups, tinting, enabled
     * state, bar listeners and button handlers, and last the presets once an activity is attached.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // When the stored state says the equalizer is on, it is switched on again through
        // MusicUtils; when it is off, no MusicUtils call is made here.
        equalizerEnabled = MusicUtils.isEqualizerEnabled();
        if (equalizerEnabled) {
            MusicUtils.setEqualizerEnabled(equalizerEnabled);
        }
        SwitchCompat switchEq = (SwitchCompat) view.findViewById(R.id.switch_eq);
        // The checked state is set before the listener is attached, so restoring it does not fire
        // onCheckedChanged, whose updateEnabledState call would touch views not yet looked up.
        switchEq.setChecked(equalizerEnabled);
        switchEq.setThumbTintList(ColorStateList.valueOf(ThemeManager.getInstance().getAccentColor()));
        switchEq.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean state) {

                // Keeps the field, the MusicUtils state and the enabled controls in step on every
                // toggle.
                equalizerEnabled = state;
                MusicUtils.setEqualizerEnabled(state);
                updateEnabledState();

            }
        });

        presetSpinner = (Spinner) view.findViewById(R.id.spn_select_preset);
        seekBar50Hz = (SeekBar) view.findViewById(R.id.equalizer50Hz);
        seekBar130Hz = (SeekBar) view.findViewById(R.id.equalizer130Hz);
        seekBar320Hz = (SeekBar) view.findViewById(R.id.equalizer320Hz);
        seekBar800Hz = (SeekBar) view.findViewById(R.id.equalizer800Hz);
        seekBar2kHz = (SeekBar) view.findViewById(R.id.equalizer2kHz);
        seekBar5kHz = (SeekBar) view.findViewById(R.id.equalizer5kHz);
        seekBar12_5kHz = (SeekBar) view.findViewById(R.id.equalizer12_5kHz);

        saveButton = (AppCompatButton) view.findViewById(R.id.saveAsPresetButton);
        resetButton = (AppCompatButton) view.findViewById(R.id.resetAllButton);

        saveButton.setSupportBackgroundTintList(ColorStateList.valueOf(ThemeManager.getInstance().getAccentColor()));
        resetButton.setSupportBackgroundTintList(ColorStateList.valueOf(ThemeManager.getInstance().getAccentColor()));

        tintSeekBar(seekBar50Hz);
        tintSeekBar(seekBar130Hz);
        tintSeekBar(seekBar320Hz);
        tintSeekBar(seekBar800Hz);
        tintSeekBar(seekBar2kHz);
        tintSeekBar(seekBar5kHz);
        tintSeekBar(seekBar12_5kHz);
        switchEq.setThumbTintList(ColorStateList.valueOf(ThemeManager.getInstance().getAccentColor()));

        // This must run after every findViewById above, because it touches all seven bars, both
        // buttons and the spinner.
        updateEnabledState();

        //Linking the listeners
        seekBar50Hz.setOnSeekBarChangeListener(listener50Hz);
        // From here on, any setProgress that changes a bar goes through the matching listener and
        // reaches the equalizer, including the calls setLevels makes when the loaders finish.
        seekBar130Hz.setOnSeekBarChangeListener(listener130Hz);
        seekBar320Hz.setOnSeekBarChangeListener(listener320Hz);
        seekBar800Hz.setOnSeekBarChangeListener(listener800Hz);
        seekBar2kHz.setOnSeekBarChangeListener(listener2kHz);
        seekBar5kHz.setOnSeekBarChangeListener(listener5kHz);
        seekBar12_5kHz.setOnSeekBarChangeListener(listener12_5kHz);

        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Moves every bar to the neutral 16. A bar already at 16 gets no callback from
                // setProgress, which is why refreshBands follows.
                seekBar50Hz.setProgress(16);
                seekBar130Hz.setProgress(16);
                seekBar320Hz.setProgress(16);
                seekBar800Hz.setProgress(16);
                seekBar2kHz.setProgress(16);
                seekBar5kHz.setProgress(16);
                seekBar12_5kHz.setProgress(16);
                // Reapplies all seven current values whether or not the bars moved, so the
                // equalizer matches the bars after a reset.
                refreshBands();

                ToastUtils.show(activity, R.string.eq_reset, Toast.LENGTH_LONG);
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog view is inflated with no parent because it is handed to the dialog as
                // its custom view, which is why the lint warning is suppressed.
                @SuppressLint("InflateParams") final View content = LayoutInflater.from(activity)
                        .inflate(R.layout.dialog_add_new_equalizer_preset, null);
                EditText editText = (EditText) content.findViewById(R.id.new_preset_name_text_field);

                // On the positive button, SavePresetCallback stores the fragment's current level
                // fields under the typed name; the cancel button has no callback attached.
                MaterialDialog.Builder builder = new MaterialDialog.Builder(activity)
                        .title(R.string.save_preset)
                        .customView(content, false)
                        .positiveText(R.string.done)
                        .negativeText(R.string.cancel)
                        .onPositive(new SavePresetCallback(EqualizerFragment.this, editText));

                DialogUtils.show(activity, builder.build());
            }
        });

        // initPresets needs a non-null activity; when none is attached yet, onActivityCreated
        // makes the call instead.
        if (getActivity() != null) {
            initPresets();
        }

    }

    /**
     * Calls each listener directly with its bar's current progress, applying all seven levels and
     * rewriting the level fields without depending on setProgress firing a callback.
     */
    public final void refreshBands() {
        listener50Hz.onProgressChanged(seekBar50Hz, seekBar50Hz.getProgress(), true);
        listener130Hz.onProgressChanged(seekBar130Hz, seekBar130Hz.getProgress(), true);
        listener320Hz.onProgressChanged(seekBar320Hz, seekBar320Hz.getProgress(), true);
        listener800Hz.onProgressChanged(seekBar800Hz, seekBar800Hz.getProgress(), true);
        listener2kHz.onProgressChanged(seekBar2kHz, seekBar2kHz.getProgress(), true);
        listener5kHz.onProgressChanged(seekBar5kHz, seekBar5kHz.getProgress(), true);
        listener12_5kHz.onProgressChanged(seekBar12_5kHz, seekBar12_5kHz.getProgress(), true);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Acts as the fallback when onViewCreated ran before an activity was attached; the null
        // check stops initPresets from running a second time.
        super.onActivityCreated(savedInstanceState);

        // The activity is only set once the presets have been initialised.
        if (activity == null)
            initPresets();
    }


    /**
     * Stores the host activity and gives the spinner an empty adapter until the names arrive. It
     * then starts loader 300, whose EqualizerValuesCallback loads saved levels into the bars, and
     * loader 100 (through loadPresetNames) for the preset names. restartLoader discards any
     * earlier loader with the same id, so each call starts fresh loads.
     */
    private void initPresets() {
        activity = (AppCompatActivity) getActivity();
        ArrayAdapter<String> adapter = new ArrayAdapter<>(activity,
                android.R.layout.simple_spinner_item, new String[]{});
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        presetSpinner.setAdapter(adapter);
        activity.getSupportLoaderManager().restartLoader(300, null, new EqualizerValuesCallback());

        loadPresetNames();
    }

    /**
     * Applies equalizerEnabled to every control except the switch itself, so the bars, buttons and
     * spinner can be used only while the equalizer is on.
     */
    private void updateEnabledState() {
        seekBar12_5kHz.setEnabled(equalizerEnabled);
        seekBar130Hz.setEnabled(equalizerEnabled);
        seekBar2kHz.setEnabled(equalizerEnabled);
        seekBar50Hz.setEnabled(equalizerEnabled);
        seekBar320Hz.setEnabled(equalizerEnabled);
        seekBar800Hz.setEnabled(equalizerEnabled);
        seekBar5kHz.setEnabled(equalizerEnabled);
        resetButton.setEnabled(equalizerEnabled);
        saveButton.setEnabled(equalizerEnabled);
        presetSpinner.setEnabled(equalizerEnabled);
    }

    /**
     * Tints with the theme accent color. The progress track uses a tint list where AppUtils
     * reports support and a SRC_ATOP color filter otherwise. The thumb is filtered only when thumb
     * tint is supported and is left untouched otherwise.
     */
    private static void tintSeekBar(SeekBar bar) {
        if (AppUtils.supportsProgressTint()) {
            bar.setProgressTintList(ColorStateList.valueOf(ThemeManager.getInstance().getAccentColor()));
        } else {
            bar.getProgressDrawable().setColorFilter(new PorterDuffColorFilter(
                    ThemeManager.getInstance().getAccentColor(), PorterDuff.Mode.SRC_ATOP));
        }
        if (AppUtils.supportsThumbTint()) {
            bar.getThumb().setColorFilter(new PorterDuffColorFilter(
                    ThemeManager.getInstance().getAccentColor(), PorterDuff.Mode.SRC_ATOP));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving on pause keeps the stored levels current even if onDestroy is never reached;
        // onDestroy saves again.
        saveLevels();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        saveLevels();
    }

    /**
     * Writes the seven level fields in band order, with hasLevels choosing between insert and
     * update. This relies on activity already having been set by initPresets.
     */
    private void saveLevels() {
        if (!PresetDatabase.getInstance(activity).hasLevels()) {
            PresetDatabase.getInstance(activity).insertLevels(level50Hz, level130Hz, level320Hz, level800Hz, level2kHz,
                    level5kHz, level12_5kHz);
        } else {
            PresetDatabase.getInstance(activity).updateLevels(level50Hz, level130Hz, level320Hz, level800Hz, level2kHz,
                    level5kHz, level12_5kHz);
        }
        Log.e("values", level50Hz + " " + level130Hz);
    }

    /**
     * Restarts loader 100 with this fragment as its callbacks, so onCreateLoader builds a
     * StringArrayLoader and onLoadFinished rebuilds the spinner. SavePresetCallback calls this
     * after saving so that the new name appears.
     */
    final void loadPresetNames() {
        activity.getSupportLoaderManager().restartLoader(100, null, this);


    }


    @Override
    public Loader<String[]> onCreateLoader(int i, Bundle bundle) {
        return new StringArrayLoader(activity);
    }

    @Override
    public void onLoaderReset(Loader<String[]> loader) {
        // Do nothing.
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        // Position 0 never loads a preset; entries from index 1 onward are looked up in
        // PresetDatabase by the name the spinner shows.
        if (pos > 0) {
            int[] newLevels = PresetDatabase.getInstance(activity).getPreset((String) presetSpinner.getAdapter().getItem(pos));
            setLevels(newLevels);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // Do nothing.
    }

    /**
     * Expects at least seven values in the field order 50Hz through 12_5kHz. The fields are set
     * first and then the bars are moved. A bar whose progress changes calls its listener, which
     * applies the level and writes the same value back; a bar already at that value applies
     * nothing to the equalizer.
     */
    private void setLevels(final int[] newLevels) {
        this.level50Hz = newLevels[0];
        this.level130Hz = newLevels[1];
        Log.e("values1", level50Hz + " " + level130Hz);
        this.level320Hz = newLevels[2];
        this.level800Hz = newLevels[3];
        this.level2kHz = newLevels[4];
        this.level5kHz = newLevels[5];
        this.level12_5kHz = newLevels[6];

        setBarProgress(newLevels, seekBar50Hz, seekBar130Hz, seekBar320Hz, seekBar800Hz, seekBar2kHz,
                seekBar5kHz, seekBar12_5kHz);
    }

    /**
     * Pairs levels[b] with bars[b] for exactly seven positions, so both arrays need at least seven
     * entries in matching order.
     */
    private static void setBarProgress(final int[] levels, SeekBar... bars) {
        for (int b = 0; b < 7; b++) {
            bars[b].setProgress(levels[b]);
        }
    }

    /**
     * Provides the callbacks for loader 300: an IntArrayLoader supplies the saved levels, and
     * onLoadFinished applies them with setLevels, which moves the bars and, through their
     * listeners, the equalizer.
     */
    private final class EqualizerValuesCallback implements LoaderCallbacks<int[]> {

        @Override
        public void onLoadFinished(Loader<int[]> loader, int[] levels) {
            setLevels(levels);
        }

        @Override
        public Loader<int[]> onCreateLoader(int i, Bundle bundle) {
            return new IntArrayLoader(activity);
        }

        @Override
        public void onLoaderReset(Loader<int[]> loader) {
            // Do nothing.
        }
    }

}

/*
 * Shows controls for bass boost, virtualizer, loudness gain, reverb preset and music stream
 * volume, pushing each change straight to MusicUtils and keeping the last values in fields. Views
 * are found in onViewCreated. initControls needs the activity, so it runs there or in
 * onActivityCreated; it sets the volume bar, starts the effects loader and fills the reverb
 * spinner. When the loader returns, onLoadFinished copies the saved values into the fields and
 * moves the controls, whose listeners then reapply the effects. onPause and onDestroy write the
 * fields to PresetDatabase, inserting a row on the first save and updating it after that.
 */
package us.zalmenix.tubeplayer.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.media.AudioManager;
import android.media.audiofx.PresetReverb;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import us.music.utils.AppUtils;
import us.music.utils.ThemeManager;
import us.music.utils.ToastUtils;
import us.zalmenix.tubeplayer.R;
import us.zalmenix.tubeplayer.notification.PresetDatabase;
import us.zalmenix.tubeplayer.loader.EffectsLoader;
import us.zalmenix.tubeplayer.utils.MusicUtils;

public class SoundEffectsFragment extends Fragment implements LoaderManager.LoaderCallbacks<int[]>,
        CompoundButton.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener {

    /**
     * Assigned only in initControls and null before that; onActivityCreated tests for null to
     * decide whether initControls still has to run.
     */
    protected AppCompatActivity activity;

    /**
     * Last strengths sent to MusicUtils or read from the loader, in seek bar units: 0 to 1000 for
     * virtualizer and bass boost, 0 to 4000 for loudness. saveEffects writes these values.
     */
    private int virtualizerStrength;
    private int bassBoostStrength;

    private int loudnessStrength;
    private SeekBar virtualizerSeekBar;
    private SeekBar bassBoostSeekBar;
    private TextView bassBoostValue;
    private TextView loudnessValue;
    private SeekBar loudnessSeekBar;
    private SeekBar volumeSeekBar;
    private AppCompatSpinner reverbSpinner;
    private TextView virtualizerValue;
    /**
     * Read from MusicUtils in onViewCreated and changed by onCheckedChanged; updateEnabledStates
     * copies them onto the matching controls.
     */
    private boolean bassBoostEnabled;
    private boolean virtualizerEnabled;
    private boolean loudnessEnabled;
    private boolean reverbEnabled;
    /**
     * Holds the reverb spinner position, not the value passed to MusicUtils.
     * onLoadFinished feeds it back to setSelection, so the saved value must stay a position.
     */
    public int reverbPreset = 0;

    /**
     * Maps each spinner position to a PresetReverb constant, following the order of the labels
     * added in initControls. A position outside 0 to 6 stores 0 without calling MusicUtils. If
     * MusicUtils throws, the assignment after the call is skipped, so reverbPreset keeps its
     * previous value and a not-supported toast is shown.
     */
    private AdapterView.OnItemSelectedListener reverbListener = new AdapterView.OnItemSelectedListener() {

        @SuppressLint("InlinedApi")
        @Override
        public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            try {
                if (position == 0) {
                    MusicUtils.setReverbPreset(PresetReverb.PRESET_NONE);
                    reverbPreset = 0;
                } else if (position == 1) {
                    MusicUtils.setReverbPreset(PresetReverb.PRESET_LARGEHALL);
                    reverbPreset = 1;
                } else if (position == 2) {
                    MusicUtils.setReverbPreset(PresetReverb.PRESET_LARGEROOM);
                    reverbPreset = 2;
                } else if (position == 3) {
                    MusicUtils.setReverbPreset(PresetReverb.PRESET_MEDIUMHALL);
                    reverbPreset = 3;
                } else if (position == 4) {
                    MusicUtils.setReverbPreset(PresetReverb.PRESET_MEDIUMROOM);
                    reverbPreset = 4;
                } else if (position == 5) {
                    MusicUtils.setReverbPreset(PresetReverb.PRESET_SMALLROOM);
                    reverbPreset = 5;
                } else if (position == 6) {
                    MusicUtils.setReverbPreset(PresetReverb.PRESET_PLATE);
                    reverbPreset = 6;
                } else {
                    reverbPreset = 0;
                }
            } catch (UnsupportedOperationException e) {
                ToastUtils.show(activity, R.string.effect_not_supported, Toast.LENGTH_LONG);
            } catch (NullPointerException e) {
                ToastUtils.show(activity, R.string.effect_not_supported, Toast.LENGTH_LONG);
            } catch (Exception e) {
                ToastUtils.show(activity, R.string.effect_not_supported, Toast.LENGTH_LONG);
            }
        }

        @Override
        public final void onNothingSelected(AdapterView<?> parent) {

        }
    };

    /**
     * Applies every progress change, including ones made from code by onLoadFinished, because
     * fromUser is not checked. The label shows percent of the bar's maximum: progress 250 with a
     * maximum of 1000 gives 250 * 100 / 1000 = 25 %.
     */
    private SeekBar.OnSeekBarChangeListener bassBoostListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public final void onProgressChanged(SeekBar seekBar, int progress,
                                            boolean fromUser) {

            try {
                MusicUtils.setBassBoostStrength(progress);
                bassBoostStrength = (short) progress;
                bassBoostValue.setText(progress * 100 / seekBar.getMax() + " %");
            } catch (final UnsupportedOperationException ex) {
                ToastUtils.show(activity, R.string.effect_not_supported, Toast.LENGTH_LONG);
            }
        }

        @Override
        public final void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public final void onStopTrackingTouch(SeekBar seekBar) {

        }
    };

    /**
     * Sends the raw progress, 0 to 4000, as the gain and shows that same number in the label. Only
     * UnsupportedOperationException is caught here.
     */
    private SeekBar.OnSeekBarChangeListener loudnessListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public final void onProgressChanged(SeekBar seekBar, int progress,
                                            boolean fromUser) {

            try {
                MusicUtils.setLoudnessGain(progress);
                loudnessStrength = progress;
                loudnessValue.setText(progress + " mDB");
            } catch (final UnsupportedOperationException ex) {
                ToastUtils.show(activity, R.string.effect_not_supported, Toast.LENGTH_LONG);
            }
        }

        @Override
        public final void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public final void onStopTrackingTouch(SeekBar seekBar) {

        }
    };

    /**
     * Progress is cast to short before it is passed on; with the maximum of 1000 set in
     * onViewCreated, the value always fits. This listener catches any exception, not only
     * UnsupportedOperationException.
     */
    private SeekBar.OnSeekBarChangeListener virtualizerListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public final void onProgressChanged(SeekBar seekBar, int progress,
                                            boolean fromUser) {
            try {
                MusicUtils.setVirtualizerStrength((short) progress);
                virtualizerStrength = (short) progress;
                virtualizerValue.setText(progress + " mDB");
            } catch (Exception ex) {
                ToastUtils.show(activity, R.string.effect_not_supported, Toast.LENGTH_LONG);
            }
        }

        @Override
        public final void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public final void onStopTrackingTouch(SeekBar seekBar) {

        }
    };

    /**
     * Expects at least four entries, in the order bass boost, reverb position, virtualizer,
     * loudness. A reverb index at or above the spinner's count leaves the selection unchanged,
     * although the field still takes the loaded value. setProgress calls a bar's listener only
     * when the value differs from what the bar already shows, so unchanged strengths are not
     * re-sent to MusicUtils.
     */
    @Override
    public void onLoadFinished(Loader<int[]> loader, int[] effects) {
        bassBoostStrength = effects[0];
        reverbPreset = effects[1];
        virtualizerStrength = effects[2];
        loudnessStrength = effects[3];
        if (reverbPreset < reverbSpinner.getCount()) {
            reverbSpinner.setSelection(reverbPreset);
        }
        bassBoostSeekBar.setProgress(bassBoostStrength);
        virtualizerSeekBar.setProgress(virtualizerStrength);
        loudnessSeekBar.setProgress(loudnessStrength);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_sound_effects, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        //获取view
        bassBoostSeekBar = (SeekBar) view.findViewById(R.id.bass_boost_seekbar);
        loudnessSeekBar = (SeekBar) view.findViewById(R.id.loudness_seekbar);
        virtualizerSeekBar = (SeekBar) view.findViewById(R.id.virtualizer_seekbar);
        volumeSeekBar = (SeekBar) view.findViewById(R.id.volume_seekbar);
        reverbSpinner = (AppCompatSpinner) view.findViewById(R.id.reverb_spinner);
        virtualizerValue = (TextView) view.findViewById(R.id.virtualizer_title_text);
        bassBoostValue = (TextView) view.findViewById(R.id.bass_boost_value);
        loudnessValue = (TextView) view.findViewById(R.id.loudness_value);
        ImageView volumeIcon = (ImageView) view.findViewById(R.id.img_volume);


        //根据主题显示不同的图标
        if (ThemeManager.getInstance().dark) {
            volumeIcon.setImageResource(R.drawable.ic_volume_up_white_24dp);
        } else {
            volumeIcon.setImageResource(R.drawable.ic_volume_up_black_24dp);
        }

        //是否显示响度设置
        if (AppUtils.supportsLoudness()) {
            view.findViewById(R.id.loudness_fx_layout).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.loudness_fx_layout).setVisibility(View.GONE);
        }

        //seekbar染色
        tintSeekBar(bassBoostSeekBar);
        tintSeekBar(loudnessSeekBar);
        tintSeekBar(volumeSeekBar);

        // These maximums set the units that are stored and sent to MusicUtils. The volume bar is a
        // 0 to 100 percent scale that onProgressChanged converts to stream steps.
        virtualizerSeekBar.setMax(1000);
        bassBoostSeekBar.setMax(1000);
        volumeSeekBar.setMax(100);
        loudnessSeekBar.setMax(4000);

        //设置seekbar滑动监听
        virtualizerSeekBar.setOnSeekBarChangeListener(virtualizerListener);
        bassBoostSeekBar.setOnSeekBarChangeListener(bassBoostListener);
        loudnessSeekBar.setOnSeekBarChangeListener(loudnessListener);
        volumeSeekBar.setOnSeekBarChangeListener(this);


        // Read before initControls, because updateEnabledStates, which initControls calls, uses
        // these flags to disable the controls of effects that are off.
        bassBoostEnabled = MusicUtils.isBassBoostEnabled();
        loudnessEnabled = MusicUtils.isLoudnessEnabled();
        virtualizerEnabled = MusicUtils.isVirtualizerEnabled();
        reverbEnabled = MusicUtils.isReverbEnabled();

        // initControls dereferences the activity; when it is not attached yet, onActivityCreated
        // makes the call instead.
        if(getActivity() !=null)
        {
            initControls();
        }

        SwitchCompat bbSwitch = (SwitchCompat) view.findViewById(R.id.switch_bass_boost);
        bbSwitch.setThumbTintList(ColorStateList.valueOf(ThemeManager.getInstance().getAccentColor()));
        // setChecked runs before the listeners are attached at the end, so the initial state is
        // not sent back to MusicUtils.
        bbSwitch.setChecked(bassBoostEnabled);

        SwitchCompat loSwitch = (SwitchCompat) view.findViewById(R.id.switch_loudness);
        loSwitch.setThumbTintList(ColorStateList.valueOf(ThemeManager.getInstance().getAccentColor()));
        loSwitch.setChecked(loudnessEnabled);

        SwitchCompat vSwitch = (SwitchCompat) view.findViewById(R.id.switch_virtualizer);
        vSwitch.setThumbTintList(ColorStateList.valueOf(ThemeManager.getInstance().getAccentColor()));
        vSwitch.setChecked(virtualizerEnabled);

        SwitchCompat rvSwitch = (SwitchCompat) view.findViewById(R.id.switch_reverb);
        rvSwitch.setThumbTintList(ColorStateList.valueOf(ThemeManager.getInstance().getAccentColor()));
        rvSwitch.setChecked(reverbEnabled);
        rvSwitch.setOnCheckedChangeListener(this);

        vSwitch.setOnCheckedChangeListener(this);
        bbSwitch.setOnCheckedChangeListener(this);
        loSwitch.setOnCheckedChangeListener(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs initControls only if onViewCreated skipped it, which stops the loader and spinner
        // from being set up twice.
        if(activity == null)
        {
            initControls();
        }
    }

    private void initControls() {
        activity = (AppCompatActivity)getActivity();
        AudioManager mAudioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        int v = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        int mx = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Shows the current stream volume as a percent of its maximum, using integer division: 7
        // of 15 gives 7 * 100 / 15 = 46.
        volumeSeekBar.setProgress((v * 100) / mx);

        updateEnabledStates();

        // restartLoader replaces any existing loader with id 455, so the saved effects are loaded
        // again each time initControls runs.
        activity.getSupportLoaderManager().restartLoader(455, null, this);
        ArrayList<String> reverbStrs = new ArrayList<String>();
        // The label order must match the position checks in reverbListener, or a label will apply
        // another label's preset.
        reverbStrs.add("None");
        reverbStrs.add("Large Hall");
        reverbStrs.add("Large Room");
        reverbStrs.add("Medium Hall");
        reverbStrs.add("Medium Room");
        reverbStrs.add("Small Room");
        reverbStrs.add("Plate");
        ArrayAdapter< String > adapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, reverbStrs);
        adapter.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
        reverbSpinner.setAdapter(adapter);
        reverbSpinner.setOnItemSelectedListener(reverbListener);
    }

    @Override
    public void onPause() {
        super.onPause();
        saveEffects();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        saveEffects();
    }

    /**
     * Writes the four fields in the order virtualizer, bass boost, reverb position, loudness.
     * hasEffects decides between inserting the first row and updating it, so repeated saves from
     * onPause and onDestroy do not add new rows.
     */
    private void saveEffects() {
        if (!PresetDatabase.getInstance(activity).hasEffects()) {
            PresetDatabase.getInstance(activity).insertEffects(virtualizerStrength,
                    bassBoostStrength,reverbPreset, loudnessStrength);
        } else {
            PresetDatabase.getInstance(activity).updateEffects(virtualizerStrength,
                    bassBoostStrength, reverbPreset, loudnessStrength);
        }
    }

    /**
     * Changes only whether the controls accept input; onCheckedChanged is where the effects
     * themselves are switched on or off.
     */
    private void updateEnabledStates() {
        bassBoostSeekBar.setEnabled(bassBoostEnabled);
        loudnessSeekBar.setEnabled(loudnessEnabled);
        virtualizerSeekBar.setEnabled(virtualizerEnabled);
        reverbSpinner.setEnabled(reverbEnabled);
    }

    /**
     * Uses a progress tint list where AppUtils reports support, and otherwise colours the progress
     * drawable with SRC_ATOP. The thumb is coloured only where thumb tint is supported.
     */
    private static void tintSeekBar(SeekBar seekBar) {
        if (AppUtils.supportsProgressTint()) {
            seekBar.setProgressTintList(ColorStateList.valueOf(ThemeManager.getInstance().getAccentColor()));
        } else {
            seekBar.getProgressDrawable().setColorFilter(new PorterDuffColorFilter(ThemeManager.getInstance().getAccentColor(), PorterDuff.Mode.SRC_ATOP));
        }

        if (AppUtils.supportsThumbTint()) {
            seekBar.getThumb().setColorFilter(new PorterDuffColorFilter(ThemeManager.getInstance().getAccentColor(), PorterDuff.Mode.SRC_ATOP));
        }
    }

    @Override
    public void onLoaderReset(Loader<int[]> loader) {

    }

    /**
     * The id is ignored; initControls starts this fragment's loader with id 455.
     */
    @Override
    public Loader<int[]> onCreateLoader(int id, Bundle args) {
        return new EffectsLoader(activity);
    }

    /**
     * Stores the new switch state, forwards it to MusicUtils, then refreshes which controls accept
     * input. A view id outside the four cases only triggers the refresh.
     */
    @Override
    public void onCheckedChanged(CompoundButton switchCompat, boolean enable) {
        switch (switchCompat.getId()) {
            case R.id.switch_bass_boost:
                bassBoostEnabled = enable;
                MusicUtils.setBassBoostEnabled(bassBoostEnabled);
                break;
            case R.id.switch_virtualizer:
                virtualizerEnabled = enable;
                MusicUtils.setVirtualizerEnabled(virtualizerEnabled);
                break;
            case R.id.switch_reverb:
                reverbEnabled = enable;
                MusicUtils.setReverbEnabled(reverbEnabled);
                break;
            case R.id.switch_loudness:
                loudnessEnabled = enable;
                MusicUtils.setLoudnessEnabled(loudnessEnabled);
                break;
        }
        updateEnabledStates();
    }

    /**
     * Only the volume bar is wired to this listener. The fromUser check keeps the setProgress call
     * in initControls from writing the volume back.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
                                  boolean fromUser) {

        if (fromUser) {
            int mx = seekBar.getMax();

            AudioManager mAudioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
            float mxL = (float) mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            // Converts the percent to stream steps by truncation: 50 of 100 with a stream maximum
            // of 15 gives 0.5 * 15 = 7.5, which is set as 7.
            int vtemp = (int) (((float) progress / (float) mx) * mxL);
            try {
                mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, vtemp, 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The broadcast is sent even if setStreamVolume threw and only printed its stack
            // trace.
            activity.sendBroadcast(new Intent("volume_change"));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }
}

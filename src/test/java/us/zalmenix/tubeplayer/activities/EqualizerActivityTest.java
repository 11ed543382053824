/*
 * Robolectric tests of the effects screen, opened the way the player opens it. A real MusicService
 * is created, registered for binding and bound from a plain activity, and the intent that
 * IntentUtils.openEqualizer starts is captured and used to build the screen. The tests move
 * switches, seek bars and spinners, then read the service's live AudioEffect objects by
 * reflection, and PresetDatabase, to check that values reach playback and outlive the screen. A
 * shadow stands in for the device equalizer so that frequency lookups resolve to seven bands.
 * Every screen opened is recorded so tearDown can destroy it, unbind and empty the shared preset
 * tables.
 */
package us.zalmenix.tubeplayer.activities;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.LoudnessEnhancer;
import android.media.audiofx.PresetReverb;
import android.media.audiofx.Virtualizer;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEqualizer;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.BooleanSupplier;

import us.zalmenix.tubeplayer.R;
import us.zalmenix.tubeplayer.notification.PresetDatabase;
import us.zalmenix.tubeplayer.service.MusicService;
import us.zalmenix.tubeplayer.testing.MediaFixture;
import us.zalmenix.tubeplayer.utils.IntentUtils;
import us.zalmenix.tubeplayer.utils.MusicUtils;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The effects screen as the player opens it (IntentUtils.openEqualizer), with
 * the playback service created and bound the way Android would; each test plays its song when it needs one.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = EqualizerActivityTest.SevenBandEqualizer.class)
public class EqualizerActivityTest {
    /**
     * Holds the library's song file for the length of one test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application app;
    /**
     * A bare activity standing in as the player: it binds to the service and starts the equalizer
     * screen.
     */
    private Activity player;
    /**
     * Returned by bindToService and handed back to unbindFromService in tearDown.
     */
    private MusicUtils.ServiceToken token;
    /**
     * The service whose effect fields the tests read; its binder is what bindService returns, so
     * the screen and the tests reach the same instance.
     */
    private MusicService service;
    /**
     * Library id of the single song, passed to playTracks.
     */
    private long song;
    /**
     * Every screen built, so tearDown can destroy the ones a test left open.
     */
    private final List<ActivityController<EqualizerActivity>> screens = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // One song of 60 seconds, indexed so playTracks can find it by id.
        song = MediaFixture.in(folder.newFolder()).song("One", "Ann", "First", "Rock", 60_000).index().id("One");
        service = Robolectric.buildService(MusicService.class).create().get();
        // Robolectric answers any bindService for MusicService with this service's binder, so
        // binding from the player reaches the instance built above.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MusicService.class),
                service.onBind(new Intent()));
        player = Robolectric.buildActivity(Activity.class).create().get();
        // The connection is delivered through the looper, so it is drained next before anything
        // goes through MusicUtils.
        token = MusicUtils.bindToService(player, null, new Intent());
        shadowOf(getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        for (ActivityController<EqualizerActivity> screen : screens) {
            // Screens that a test already destroyed are skipped, so each controller is destroyed
            // once.
            if (!screen.get().isDestroyed()) {
                screen.pause().stop().destroy();
            }
        }
        MusicUtils.unbindFromService(token);
        // PresetDatabase is one for the process: the next test starts with no presets or values
        SQLiteDatabase db = PresetDatabase.getInstance(app).getWritableDatabase();
        // Emptying all three tables means the next test's first screen starts with no levels or
        // presets stored by this one.
        for (String table : new String[]{"presets", "levels", "effects"}) {
            db.delete(table, null, null);
        }
    }

    private ActivityController<EqualizerActivity> open() throws InterruptedException {
        // Goes through the player's own call, so the screen gets the intent and extras the app
        // sends; getNextStartedActivity then takes that intent off the shadow's queue.
        IntentUtils.openEqualizer(player);
        Intent intent = shadowOf(player).getNextStartedActivity();
        ActivityController<EqualizerActivity> screen = Robolectric.buildActivity(EqualizerActivity.class, intent)
                .setup().visible();
        screens.add(screen);
        // the loaders read PresetDatabase off the main thread
        waitFor(() -> ((Spinner) screen.get().findViewById(R.id.spn_select_preset)).getCount() > 0);
        return screen;
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Drains the main looper before each check, for up to 200 rounds 10 ms apart, so about two
        // seconds; on timeout it returns quietly and the caller's assertion reports the failure.
        for (int i = 0; i < 200; i++) {
            shadowOf(getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
    }

    /**
     * The service's live effect of that type (on sdk 35 Robolectric's shadow keeps no list of them).
     */
    private <T extends AudioEffect> T effect(Class<T> type) throws ReflectiveOperationException {
        // Scans MusicService's own declared fields for one whose declared type is exactly the
        // requested class; a field typed as a superclass or subclass does not match.
        for (Field field : MusicService.class.getDeclaredFields()) {
            if (field.getType() == type) {
                field.setAccessible(true);
                // The field is read at call time, so after playTracks the newly built effect comes
                // back; a field still unset gives null.
                return type.cast(field.get(service));
            }
        }
        // If no field has that type, the test fails with the class name.
        throw new NoSuchFieldException(type.getName());
    }

    private short level(int frequency) throws ReflectiveOperationException {
        Equalizer equalizer = effect(Equalizer.class);
        // getBand takes a frequency in milliHertz, so level(50000) reads the band that holds 50
        // Hz, which the shadow below maps to band 0.
        return equalizer.getBandLevel(equalizer.getBand(frequency));
    }

    /**
     * The device's equalizer: a band for each of the screen's seven frequencies (Robolectric's
     * shadow answers no getBand).
     */
    @Implements(Equalizer.class)
    public static class SevenBandEqualizer extends ShadowEqualizer {
        /**
         * Upper frequency bound, in milliHertz, of bands 0 to 5; anything above the last edge
         * falls in band 6, which makes seven bands.
         */
        private static final int[] UPPER_EDGES = {90_000, 225_000, 560_000, 1_400_000, 3_500_000, 7_000_000};

        @Override
        protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer parameter) {
            // The ints are read back in native order, so the order is set before reading.
            parameter.order(ByteOrder.nativeOrder());
            // A getBand request is 8 bytes, with the parameter code at offset 0 and the frequency
            // at offset 4; every other request goes to Robolectric's own handling.
            if (parameter.capacity() == 8 && parameter.getInt(0) == Equalizer.PARAM_GET_BAND) {
                short band = 0;
                // Stops at the first band whose edge is not below the frequency: for 50000 the
                // first comparison already fails, giving band 0; 9000000 exceeds every edge,
                // giving band 6.
                while (band < UPPER_EDGES.length && parameter.getInt(4) > UPPER_EDGES[band]) {
                    band++;
                }
                // The answer is a single native-order short holding the band index.
                return Optional.of(ByteBuffer.allocate(2).order(ByteOrder.nativeOrder()).putShort(0, band));
            }
            return super.getDefaultParameter(parameter);
        }
    }

    @Test
    public void bandMovedPresetSavedChosenAndReset() throws Exception {
        // Playing first makes the service build its effects, so they can be read below.
        MusicUtils.playTracks(new long[]{song}, 0, 0);
        ActivityController<EqualizerActivity> screen = open();
        EqualizerActivity activity = screen.get();
        SeekBar bass = activity.findViewById(R.id.equalizer50Hz);
        // The band bars stay disabled while the equalizer switch is off.
        assertFalse("off until switched on", bass.isEnabled());
        ((CompoundButton) activity.findViewById(R.id.switch_eq)).performClick();
        assertTrue(effect(Equalizer.class).getEnabled());
        assertTrue(bass.isEnabled());

        // Progress 20 on the lowest bar and 0 on the highest bar are expected to play as levels
        // 400 and -1500 millibels, read back from the bands at 50 Hz and 9 kHz.
        bass.setProgress(20);
        ((SeekBar) activity.findViewById(R.id.equalizer12_5kHz)).setProgress(0);
        assertEquals(400, level(50000));
        assertEquals(-1500, level(9000000));

        activity.findViewById(R.id.saveAsPresetButton).performClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.new_preset_name_text_field)).setText("Mine");
        // Saving stores the progress of all seven bars, and the five untouched bars read 16.
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertArrayEquals(new int[]{20, 16, 16, 16, 16, 16, 0}, PresetDatabase.getInstance(app).getPreset("Mine"));
        Spinner presets = activity.findViewById(R.id.spn_select_preset);
        // The new name reaches the spinner through a loader, so the test waits for the second
        // entry.
        waitFor(() -> presets.getCount() == 2);
        assertEquals("Mine", presets.getItemAtPosition(1));

        // Reset puts every bar at progress 16, which the service plays as level 0, a flat band.
        activity.findViewById(R.id.resetAllButton).performClick();
        assertEquals(16, bass.getProgress());
        assertEquals(0, level(50000));
        assertEquals(0, level(9000000));

        // Choosing the saved preset puts its progress back on the bars and its levels on the
        // effect.
        presets.setSelection(1);
        shadowOf(getMainLooper()).idle();
        assertEquals(20, bass.getProgress());
        assertEquals(400, level(50000));

        // leaving the screen keeps the levels: the next screen shows them, the next song plays them
        screen.pause().stop().destroy();
        // The current levels are stored when the screen goes, including the 0 on the last bar.
        assertArrayEquals(new int[]{20, 16, 16, 16, 16, 16, 0}, PresetDatabase.getInstance(app).getLevels());
        // Playing again builds new effects from the stored levels and the switch state.
        MusicUtils.playTracks(new long[]{song}, 0, 0);
        assertEquals(400, level(50000));
        assertEquals(-1500, level(9000000));
        assertTrue(effect(Equalizer.class).getEnabled());
        activity = open().get();
        assertTrue(((CompoundButton) activity.findViewById(R.id.switch_eq)).isChecked());
        SeekBar restored = activity.findViewById(R.id.equalizer50Hz);
        // The bars are restored by a loader, so the test waits for the value.
        waitFor(() -> restored.getProgress() == 20);
        assertEquals(20, restored.getProgress());
    }

    @Test
    public void eachEffectSwitchedOnWithAStrength() throws Exception {
        MusicUtils.playTracks(new long[]{song}, 0, 0);
        ActivityController<EqualizerActivity> screen = open();
        EqualizerActivity activity = screen.get();
        SeekBar bassBoost = activity.findViewById(R.id.bass_boost_seekbar);
        // Each effect's bar stays disabled until its own switch is on.
        assertFalse(bassBoost.isEnabled());
        // One click per switch turns on bass boost, virtualizer, loudness and reverb.
        for (int id : new int[]{R.id.switch_bass_boost, R.id.switch_virtualizer, R.id.switch_loudness, R.id.switch_reverb}) {
            ((CompoundButton) activity.findViewById(id)).performClick();
        }
        assertTrue(bassBoost.isEnabled());
        // As the asserted values below show, bar progress reaches each effect unchanged: 600, 300
        // and 2000 come back as strength or target gain.
        bassBoost.setProgress(600);
        ((SeekBar) activity.findViewById(R.id.virtualizer_seekbar)).setProgress(300);
        ((SeekBar) activity.findViewById(R.id.loudness_seekbar)).setProgress(2000);
        ((Spinner) activity.findViewById(R.id.reverb_spinner)).setSelection(1);
        shadowOf(getMainLooper()).idle();
        // The label shows the bass boost strength as a percentage, so progress 600 reads as 60 %.
        assertEquals("60 %", ((TextView) activity.findViewById(R.id.bass_boost_value)).getText().toString());

        for (AudioEffect effect : new AudioEffect[]{effect(BassBoost.class), effect(Virtualizer.class),
                effect(LoudnessEnhancer.class), effect(PresetReverb.class)}) {
            assertTrue(effect.getClass().getSimpleName(), effect.getEnabled());
        }
        assertEquals(600, effect(BassBoost.class).getRoundedStrength());
        assertEquals(300, effect(Virtualizer.class).getRoundedStrength());
        assertEquals(2000, effect(LoudnessEnhancer.class).getTargetGain(), 0f);
        // Spinner position 1 is the large-hall preset.
        assertEquals("Large Hall", PresetReverb.PRESET_LARGEHALL, effect(PresetReverb.class).getPreset());

        // going home and coming back keeps them
        screen.pause().stop().restart().start().resume();
        shadowOf(getMainLooper()).idle();
        // After coming back, both the bar and the live effect keep their strength.
        assertEquals(600, bassBoost.getProgress());
        assertEquals(600, effect(BassBoost.class).getRoundedStrength());

        // leaving the screen keeps the values: the next song plays them, the next screen shows them
        screen.pause().stop().destroy();
        MusicUtils.playTracks(new long[]{song}, 0, 0);
        // The new song's effects are set from the stored strengths.
        assertEquals(600, effect(BassBoost.class).getRoundedStrength());
        assertEquals(300, effect(Virtualizer.class).getRoundedStrength());
        assertEquals(2000, effect(LoudnessEnhancer.class).getTargetGain(), 0f);
        assertEquals(PresetReverb.PRESET_LARGEHALL, effect(PresetReverb.class).getPreset());
        assertTrue(effect(BassBoost.class).getEnabled());
        activity = open().get();
        SeekBar restored = activity.findViewById(R.id.bass_boost_seekbar);
        waitFor(() -> restored.getProgress() == 600);
        assertEquals(600, restored.getProgress());
        assertEquals(300, ((SeekBar) activity.findViewById(R.id.virtualizer_seekbar)).getProgress());
        assertEquals(2000, ((SeekBar) activity.findViewById(R.id.loudness_seekbar)).getProgress());
        // The spinner is restored to position 1, the same preset.
        assertEquals(1, ((Spinner) activity.findViewById(R.id.reverb_spinner)).getSelectedItemPosition());
        assertTrue(((CompoundButton) activity.findViewById(R.id.switch_virtualizer)).isChecked());
    }

    @Test
    public void bandMovedWhileNothingPlaysIsKeptForTheNextSong() throws Exception {
        // Nothing is playing, so the service has no live effects here and the change can only be
        // stored.
        ActivityController<EqualizerActivity> screen = open();
        ((CompoundButton) screen.get().findViewById(R.id.switch_eq)).performClick();
        ((SeekBar) screen.get().findViewById(R.id.equalizer50Hz)).setProgress(20);
        screen.pause().stop().destroy();
        // Only the moved bar differs; the others hold the flat progress 16.
        assertArrayEquals(new int[]{20, 16, 16, 16, 16, 16, 16}, PresetDatabase.getInstance(app).getLevels());
        MusicUtils.playTracks(new long[]{song}, 0, 0);
        // The first song played afterwards starts with the stored level and with the equalizer on.
        assertEquals(400, level(50000));
        assertTrue(effect(Equalizer.class).getEnabled());
    }
}

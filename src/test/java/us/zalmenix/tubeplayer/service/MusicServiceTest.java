/*
 * Runs MusicService end to end under Robolectric against a small library of three indexed songs of
 * 3 s, 4 s and 90 s. Each test acts as a user or the system would: through MusicUtils calls,
 * clicks on applied widget and notification views, key events and system broadcasts. It then
 * checks the queue, the current track, the play state, the broadcasts sent and what was stored.
 * Intents the service starts for itself only reach it through deliver(), so most steps that go
 * through an intent are followed by it. Song ends and timers are reached by idling the main
 * looper's fake clock forward.
 */
package us.zalmenix.tubeplayer.service;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import us.music.database.MusicDatabase;
import us.music.utils.Preferences;
import us.zalmenix.tubeplayer.R;
import us.zalmenix.tubeplayer.notification.NotificationController;
import us.zalmenix.tubeplayer.receiver.buttonIntentReceiver;
import us.zalmenix.tubeplayer.testing.MediaFixture;
import us.zalmenix.tubeplayer.utils.MusicUtils;
import us.zalmenix.tubeplayer.widgets.AppWidgetExtraLargeAlternate;
import us.zalmenix.tubeplayer.widgets.AppWidgetLarge;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Drives MusicService as the app does: through MusicUtils bound to an activity, and through the
 * intents of the widgets, the notification and the headset buttons. The test does the host's
 * part: it creates the service, hands its binder to bindService and passes each started intent to
 * onStartCommand.
 */
@RunWith(RobolectricTestRunner.class)
public class MusicServiceTest {
    /**
     * The song files live here for one test and are removed after it.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application app;
    private MediaFixture media;
    /**
     * Replaced on every startService, so tearDown destroys only the service built last.
     */
    private ServiceController<MusicService> controller;
    private MusicService service;
    private MusicUtils.ServiceToken token;
    private Activity activity;
    /**
     * Media ids looked up after indexing; tests use them as queue entries and compare them to the
     * ids the service reports.
     */
    private long one, two, three;
    /**
     * Keeps rising across service restarts, so every onStartCommand gets a start id never used
     * before in the test.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The durations are 3000, 4000 and 90000 ms. The two short songs let a test reach a song's
        // end with a few seconds of idling. The long one keeps playing through a 61 s sleep timer.
        media = MediaFixture.in(folder.newFolder())
                .song("One", "Ann", "First", "Rock", 3000)
                .song("Two", "Bob", "Second", "Jazz", 4000)
                .song("Three", "Cy", "Third", "Pop", 90000)
                .index();
        one = media.id("One");
        two = media.id("Two");
        three = media.id("Three");
        startService();
    }

    @After
    public void tearDown() {
        // Unbinds before destroying, so MusicUtils drops its binder before the service goes.
        MusicUtils.unbindFromService(token);
        controller.destroy();
    }

    private void startService() {
        // create() runs onCreate only; binding and start commands are done by hand below.
        controller = Robolectric.buildService(MusicService.class).create();
        service = controller.get();
        // Registers this instance's binder, so the bindService call inside MusicUtils connects to
        // this very service and not a new one.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MusicService.class),
                service.onBind(new Intent()));
        activity = Robolectric.buildActivity(Activity.class).create().get();
        // The connection callback is posted to the main looper; the deliver() below runs it and
        // forwards any intents started while the service was created.
        token = MusicUtils.bindToService(activity, null, new Intent());
        deliver();
    }

    /**
     * Android's part: every intent started for MusicService reaches onStartCommand.
     */
    private void deliver() {
        // Idles first so posted work, such as a service connection or handler messages, can start
        // intents before the queue is read.
        shadowOf(getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Only intents for MusicService are forwarded; intents started for other components
            // are taken off the queue and dropped.
            if (MusicService.class.getName().equals(intent.getComponent().getClassName())) {
                service.onStartCommand(intent, 0, ++startId);
            }
            // Idles after each command, so work that onStartCommand posted can start more intents,
            // which the loop then picks up too.
            shadowOf(getMainLooper()).idle();
        }
    }

    /**
     * The widget's view once it shows expected in textId, or after two seconds. The extra large
     * widget pushes its views only when its artwork has loaded on a background thread.
     */
    private View widgetShowing(AppWidgetManager manager, int widget, int textId, String expected)
            throws InterruptedException {
        View view = null;
        // 100 tries of 20 ms cap the wait at about 2 s. If the text never matches, the last view
        // is still returned, so the caller's assertion reports the mismatch.
        for (int i = 0; i < 100; i++) {
            deliver();
            view = shadowOf(manager).getViewFor(widget);
            if (expected.equals(text(view, textId))) {
                break;
            }
            Thread.sleep(20);
        }
        return view;
    }

    /**
     * Holds every broadcast sent since the test began, in order, so a contains check also matches
     * broadcasts from earlier steps.
     */
    private List<String> broadcasts() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    /**
     * Returns the latest broadcast with this action, or null when none was sent.
     */
    private Intent lastBroadcast(String action) {
        Intent last = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                last = intent;
            }
        }
        return last;
    }

    private void sendKey(android.content.BroadcastReceiver receiver, int keyCode) {
        // A press is a down then an up, as a headset sends it; the receiver reacts by starting the
        // service, hence deliver() after both.
        for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            receiver.onReceive(app, new Intent(Intent.ACTION_MEDIA_BUTTON)
                    .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(0, 0, action, keyCode, 0)));
        }
        deliver();
    }

    private static void seek(int ms) {
        MusicUtils.seek(ms);
        // Idles so that the position update the seek posts lands before the test reads the
        // position.
        shadowOf(getMainLooper()).idle();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void playTracksReplacesInsertsAndAppendsTheQueue() {
        // Mode 0 replaces the queue and starts at index 1, so Two plays.
        MusicUtils.playTracks(new long[]{one, two}, 0, 1);
        deliver();
        assertTrue(MusicUtils.isPlaying());
        assertEquals("Two", MusicUtils.getTrackName());
        assertEquals("Bob", MusicUtils.getArtistName());
        assertEquals(two, MusicUtils.getCurrentSongId());
        assertEquals(media.file("Two").getPath(), MusicUtils.getPath());
        assertTrue(broadcasts().contains(MusicService.QUEUE_CHANGED));
        // META_CHANGED carries the current song's id as the "id" extra.
        assertEquals(two, lastBroadcast(MusicService.META_CHANGED).getLongExtra("id", -1));

        // Mode 1 inserts after the current track. Current index 1 of {one, two} gives {one, two,
        // three}; then inserting one gives {one, two, one, three}, and mode 2 appends two at the
        // end.
        MusicUtils.playTracks(new long[]{three}, 1, 1);
        assertArrayEquals(new long[]{one, two, three}, MusicUtils.getQueue());
        MusicUtils.playTracks(new long[]{one}, 1, 1);
        MusicUtils.playTracks(new long[]{two}, 2, 2);
        assertArrayEquals(new long[]{one, two, one, three, two}, MusicUtils.getQueue());
        assertEquals("the current track stays", 1, MusicUtils.getQueuePosition());

        // Mode 0 throws the old queue away even when it was longer.
        MusicUtils.playTracks(new long[]{three, one}, 0, 0);
        assertArrayEquals(new long[]{three, one}, MusicUtils.getQueue());
        assertEquals("Three", MusicUtils.getTrackName());
    }

    @Test
    public void transportControlsMoveThroughTheQueue() {
        MusicUtils.playTracks(new long[]{one, two, three}, 0, 0);
        // playTracks started playback, so this toggle pauses.
        MusicUtils.togglePlayback();
        assertFalse(MusicUtils.isPlaying());
        assertTrue(broadcasts().contains(MusicService.PLAYSTATE_CHANGED));
        MusicUtils.play();
        assertTrue(MusicUtils.isPlaying());

        MusicUtils.next();
        assertEquals("Two", MusicUtils.getTrackName());
        MusicUtils.playAt(2);
        assertEquals("Three", MusicUtils.getTrackName());
        // Allows 100 ms of slack against the fixture's 90000 ms.
        assertEquals(90000, MusicUtils.getDuration(), 100);
        seek(30000);
        assertEquals(30000, MusicUtils.getPosition());
        // Without the restart setting, previous goes back a track even 30 s into a song.
        MusicUtils.previous();
        assertEquals("Two", MusicUtils.getTrackName());
        // From Two, previous reaches One, and the next previous wraps to the last track, Three.
        MusicUtils.previous();
        MusicUtils.previous();
        assertEquals("previous wraps to the end", "Three", MusicUtils.getTrackName());
        MusicUtils.next();
        assertFalse("next stops at the end without repeat", MusicUtils.isPlaying());

        // One step from no repeat gives repeat all, reported as 1 in MODE_CHANGED.
        MusicUtils.cycleRepeat();
        assertEquals(1, lastBroadcast(MusicService.MODE_CHANGED).getIntExtra("repeat_mode", -1));
        MusicUtils.playAt(2);
        MusicUtils.next();
        assertEquals("repeat all wraps", "One", MusicUtils.getTrackName());
        assertTrue(MusicUtils.isPlaying());
    }

    @Test
    public void shuffleKeepsTheCurrentTrackAndRestoresTheOrder() {
        // Eight entries with repeats, played from index 4 (Two), so the shuffle has to keep
        // duplicates apart.
        long[] ids = {one, two, three, one, two, three, one, two};
        MusicUtils.playTracks(ids, 0, 4);
        MusicUtils.toggleShuffle();
        assertEquals(1, MusicUtils.getShuffleMode());
        assertEquals(1, lastBroadcast(MusicService.MODE_CHANGED).getIntExtra("shuffle_mode", -1));
        assertEquals("Two", MusicUtils.getTrackName());
        // Sorting both arrays compares their contents regardless of order: the shuffled queue is a
        // permutation of the original.
        long[] shuffled = MusicUtils.getQueue().clone();
        java.util.Arrays.sort(shuffled);
        long[] sorted = ids.clone();
        java.util.Arrays.sort(sorted);
        assertArrayEquals(sorted, shuffled);
        // Turning shuffle off restores the exact original order and leaves Two current.
        MusicUtils.toggleShuffle();
        assertArrayEquals(ids, MusicUtils.getQueue());
        assertEquals(two, MusicUtils.getCurrentSongId());

        // play next and add to queue while shuffled: both orders take them
        MusicUtils.playTracks(ids, 0, 4);
        MusicUtils.toggleShuffle();
        // In the shuffled order the play-next track lands at index 5. Eight entries plus one plus
        // five appended make 14.
        MusicUtils.playTracks(new long[]{three}, 1, 1);
        MusicUtils.playTracks(new long[]{one, one, one, one, one}, 2, 2);
        assertEquals(three, MusicUtils.getQueue()[5]);
        assertEquals(14, MusicUtils.getQueueSize());
        // The unshuffled order takes the edits too: three goes right after the current Two at
        // index 4, and the five ones go at the end.
        MusicUtils.toggleShuffle();
        assertArrayEquals(new long[]{one, two, three, one, two, three, three, one, two, one, one, one, one, one},
                MusicUtils.getQueue());

        // Mode 3 plays with shuffle, which switches shuffle mode on.
        MusicUtils.playTracks(new long[]{one, two}, 3, 0);
        assertEquals("shuffle play turns shuffle on", 1, MusicUtils.getShuffleMode());
    }

    @Test
    public void theEndOfASongPlaysTheNextAndTheEndOfTheQueueStops() {
        MusicUtils.playTracks(new long[]{one, two}, 0, 0);
        // One lasts 3000 ms, so 3.5 s of fake time passes its end, and completion moves on to Two.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(3500));
        assertEquals("Two", MusicUtils.getTrackName());
        assertTrue(MusicUtils.isPlaying());
        // Another 4.5 s passes Two's 4000 ms end. Two is the last track and repeat is off, so
        // playback stops.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(4500));
        assertFalse(MusicUtils.isPlaying());

        // Two steps from no repeat reach repeat one, mode 2.
        MusicUtils.cycleRepeat();
        MusicUtils.cycleRepeat();
        assertEquals(2, MusicUtils.getRepeatMode());
        MusicUtils.playAt(0);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(3500));
        assertEquals("repeat one plays the song again", "One", MusicUtils.getTrackName());
        assertTrue(MusicUtils.isPlaying());

        MusicUtils.cycleRepeat();
        // With stop_after_each_song the next track is loaded but does not play.
        MusicUtils.setBoolPref("stop_after_each_song", true);
        MusicUtils.playAt(0);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(3500));
        assertEquals("Two", MusicUtils.getTrackName());
        assertFalse(MusicUtils.isPlaying());
    }

    @Test
    public void queueEditsFollowTheCurrentTrack() {
        MusicUtils.playTracks(new long[]{one, two, three}, 0, 1);
        // The return value is the current track's new position: Two moves from index 1 to 0.
        assertEquals("moving the current track moves the position", 0, MusicUtils.moveQueueItem(1, 0));
        assertArrayEquals(new long[]{two, one, three}, MusicUtils.getQueue());

        // removeFromQueue removes only when the given position holds that id. Two is at 0 here, so
        // it goes, and One, now at that index, plays on.
        MusicUtils.removeFromQueue(two, 0);
        assertArrayEquals(new long[]{one, three}, MusicUtils.getQueue());
        assertEquals("the next track takes over", "One", MusicUtils.getTrackName());
        assertTrue(MusicUtils.isPlaying());
        // Index 0 holds one, not three, so nothing is removed.
        MusicUtils.removeFromQueue(three, 0);
        assertEquals("a stale position removes nothing", 2, MusicUtils.getQueueSize());

        // Returns how many entries were removed: the one three.
        assertEquals(1, MusicUtils.removeTrack(three, false));
        MusicUtils.removeTrack(one, true);
        // An emptied queue stops playback and leaves no track name.
        assertEquals(0, MusicUtils.getQueueSize());
        assertFalse(MusicUtils.isPlaying());
        assertNull(MusicUtils.getTrackName());

        MusicUtils.playTracks(new long[]{one, two}, 0, 0);
        MusicUtils.clearQueue();
        assertEquals(0, MusicUtils.getQueueSize());
        assertFalse(MusicUtils.isPlaying());
    }

    @Test
    public void aQueueWithNoPositionSetYetHasNoCurrentTrack() {
        // Built directly, without the service, to check the queue model alone.
        PlayQueue queue = new PlayQueue();
        queue.setQueue(new long[]{one, two});
        // With no position set, 0 is returned as the current id.
        assertEquals(0L, queue.getCurrentId());
    }

    @Test
    public void theQueueIsSavedAndRestoredByTheNextService() {
        MusicUtils.playTracks(new long[]{three, one, two}, 0, 0);
        // The seek, the repeat change and the queue must all survive the service's own save in
        // onDestroy.
        seek(12000);
        MusicUtils.cycleRepeat();
        MusicUtils.unbindFromService(token);
        controller.destroy();

        startService();
        assertArrayEquals(new long[]{three, one, two}, MusicUtils.getQueue());
        assertEquals("Three", MusicUtils.getTrackName());
        assertEquals(12000, MusicUtils.getPosition());
        assertEquals(1, MusicUtils.getRepeatMode());
        // A restored queue is loaded paused, not played.
        assertFalse(MusicUtils.isPlaying());

        // the process goes without the service's own save: the unshuffled order and a repeat
        // change made after the last song change come back too
        long[] ids = {one, two, three, one, two, three, one, two};
        MusicUtils.playTracks(ids, 0, 0);
        MusicUtils.toggleShuffle();
        MusicUtils.cycleRepeat();
        // The old service is replaced without destroy, so only what was already stored can come
        // back. Repeat went from 1 to 2 after the song change.
        startService();
        assertEquals(2, MusicUtils.getRepeatMode());
        // Turning shuffle off after the restore gives the original order, so the unshuffled order
        // was stored alongside the shuffled one.
        MusicUtils.toggleShuffle();
        assertArrayEquals(ids, MusicUtils.getQueue());
    }

    @Test
    public void widgetsShowTheTrackAndTheirButtonsDriveTheService() throws Exception {
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        // Registers a widget instance so the service's updates reach a view the test can read and
        // click.
        int large = shadowOf(manager).createWidget(AppWidgetLarge.class, R.layout.app_widget_large);
        int extra = shadowOf(manager).createWidget(AppWidgetExtraLargeAlternate.class,
                R.layout.app_widget_extra_large_alternate);
        MusicUtils.playTracks(new long[]{one, two}, 0, 0);
        View largeView = widgetShowing(manager, large, R.id.app_widget_large_line_one, "One");
        assertEquals("One", text(largeView, R.id.app_widget_large_line_one));
        assertEquals("First", text(largeView, R.id.app_widget_large_line_two));
        assertEquals("Ann", text(largeView, R.id.app_widget_large_line_three));

        // The button's pending intent starts the service, which deliver() then hands to
        // onStartCommand.
        largeView.findViewById(R.id.app_widget_large_next).performClick();
        deliver();
        assertEquals("Two", MusicUtils.getTrackName());
        largeView.findViewById(R.id.app_widget_large_play).performClick();
        deliver();
        assertFalse(MusicUtils.isPlaying());

        View extraView = widgetShowing(manager, extra, R.id.app_widget_large_alternate_line_three,
                "Ann");
        assertEquals("Ann", text(extraView, R.id.app_widget_large_alternate_line_three));
        // Both clicks are queued first; one deliver() runs them in order.
        extraView.findViewById(R.id.app_widget_large_alternate_shuffle).performClick();
        extraView.findViewById(R.id.app_widget_large_alternate_repeat).performClick();
        deliver();
        assertEquals(1, MusicUtils.getShuffleMode());
        assertEquals(1, MusicUtils.getRepeatMode());
    }

    @Test
    public void theNotificationShowsTheTrackAndItsButtonsDriveTheService() {
        // show_total_tracks adds the count line: position 1 of 3 reads "2/3".
        MusicUtils.setBoolPref("show_total_tracks", true);
        MusicUtils.playTracks(new long[]{one, two, three}, 0, 1);
        deliver();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notification);
        // Inflates the notification's remote views, so their texts can be read and their buttons
        // clicked.
        View small = notification.contentView.apply(app, null);
        assertEquals("Two", text(small, R.id.notification_base_line_one));
        assertEquals("Bob", text(small, R.id.notification_base_line_two));
        View big = notification.bigContentView.apply(app, null);
        assertEquals("Second", text(big, R.id.notification_expanded_base_line_three));
        assertEquals("2/3", text(big, R.id.notification_expanded_base_line_count));

        small.findViewById(R.id.notification_base_next).performClick();
        deliver();
        assertEquals("Three", MusicUtils.getTrackName());
        small.findViewById(R.id.notification_base_play).performClick();
        deliver();
        assertFalse(MusicUtils.isPlaying());
        // The collapse button takes the service out of the foreground.
        small.findViewById(R.id.notification_base_collapse).performClick();
        deliver();
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aColourFromTheArtworkThatComesAfterACancelPostsNothing() throws InterruptedException {
        // With tinting on, the bitmap passed below has a colour taken from it in the background,
        // after the cancel.
        Preferences.getInstance(app).putBoolean("tint_notification", true);
        NotificationController notifications = new NotificationController(service);
        notifications.updateNotification("First", "Ann", "One",
                Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), true, "1/1");
        notifications.cancelNotification();
        // Up to 0.5 s for the background result, idling each time so anything it posts runs.
        for (int i = 0; i < 50; i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        // The service is still out of the foreground, so the late colour posted no notification.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void headsetButtonsReachTheServiceAsExplicitIntents() {
        MusicUtils.setBoolPref("obey_headset", true);
        MusicUtils.playTracks(new long[]{one, two, three}, 0, 0);
        // buttonIntentReceiver, fed a full press, moves to the next track.
        sendKey(new buttonIntentReceiver(), KeyEvent.KEYCODE_MEDIA_NEXT);
        assertEquals("Two", MusicUtils.getTrackName());

        MediaButtonIntentReceiver receiver = new MediaButtonIntentReceiver();
        receiver.onReceive(app, new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT,
                new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE, 0)));
        // Peeked before deliver() takes it, to check the intent names MusicService explicitly.
        Intent started = shadowOf(app).peekNextStartedService();
        assertEquals(new ComponentName(app, MusicService.class), started.getComponent());
        deliver();
        assertFalse(MusicUtils.isPlaying());
        // The matching up event is sent on its own, and whatever it starts is delivered along with
        // the next press.
        receiver.onReceive(app, new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT,
                new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PAUSE, 0)));

        sendKey(receiver, KeyEvent.KEYCODE_HEADSETHOOK);
        // Advances the fake clock 900 ms so work the click scheduled on the main looper runs, then
        // delivers what it started.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(900));
        deliver();
        assertTrue("one headset click toggles", MusicUtils.isPlaying());

        MusicUtils.setBoolPref("obey_headset", false);
        sendKey(receiver, KeyEvent.KEYCODE_MEDIA_NEXT);
        // With obey_headset off the next key is ignored and Two stays.
        assertEquals("Two", MusicUtils.getTrackName());
    }

    @Test
    public void pluggingAHeadsetStartsPlaybackThroughHeadphoneService() {
        MusicUtils.playTracks(new long[]{one}, 0, 0);
        MusicUtils.togglePlayback();
        // Creating HeadphoneService lets its handling of the headset-plug broadcast run; a state
        // of 1 means plugged in.
        Robolectric.buildService(HeadphoneService.class).create();
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        deliver();
        assertTrue(MusicUtils.isPlaying());
    }

    @Test
    public void otherAppsAndUnpluggingPause() {
        // Both preferences gate the pause on unplugging and the resume on plugging in that follow.
        MusicUtils.setBoolPref("pause_on_disconnect", true);
        MusicUtils.setBoolPref("resume_on_connect", true);
        MusicUtils.playTracks(new long[]{one, two}, 0, 0);
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        deliver();
        assertFalse(MusicUtils.isPlaying());
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        deliver();
        assertTrue("resume_on_connect", MusicUtils.isPlaying());

        // The listener the service passed with its last audio focus request, called here as the
        // system would.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) app.getSystemService(
                android.content.Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
        // A transient loss pauses and the following gain resumes.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(MusicUtils.isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(MusicUtils.isPlaying());

        // With ignore_other_apps on, even a permanent focus loss leaves playback on.
        MusicUtils.setBoolPref("ignore_other_apps", true);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertTrue(MusicUtils.isPlaying());
    }

    @Test
    public void theSleepTimerPausesAfterItsMinutesOrAtTheEndOfTheSong() {
        // Two 90 s songs, so no song ends inside the 61 s waits.
        MusicUtils.playTracks(new long[]{three, three}, 0, 0);
        MusicUtils.startSleepTimer(1, false);
        assertTrue(MusicUtils.isSleepTimerActive());
        // 61 s passes the one-minute timer, which pauses and clears itself.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertFalse(MusicUtils.isPlaying());
        assertFalse(MusicUtils.isSleepTimerActive());

        MusicUtils.playAt(0);
        // With true the timer waits for the song's end: still playing at 61 s, then paused at 91
        // s, past the 90 s end.
        MusicUtils.startSleepTimer(1, true);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue("the song goes on", MusicUtils.isPlaying());
        assertTrue(MusicUtils.isSleepTimerActive());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertFalse(MusicUtils.isPlaying());
        assertFalse(MusicUtils.isSleepTimerActive());

        MusicUtils.playAt(0);
        MusicUtils.startSleepTimer(1, false);
        // After a cancel the minute passes without a pause.
        MusicUtils.cancelSleepTimer();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(MusicUtils.isPlaying());
    }

    @Test
    public void previousRestartsALongPlayedSongWhenSet() {
        // Starts at index 1, so Three is current and One is before it.
        MusicUtils.playTracks(new long[]{one, three}, 0, 1);
        MusicUtils.setBoolPref("previous", true);
        MusicUtils.setIntPref("previous_track_button", 5);
        // With the setting at 5 and 20 s played, the next previous restarts Three at 0 instead of
        // going back.
        seek(20000);
        MusicUtils.previous();
        shadowOf(getMainLooper()).idle();
        assertEquals("Three", MusicUtils.getTrackName());
        assertEquals(0, MusicUtils.getPosition());
        // At position 0 previous goes back to One.
        MusicUtils.previous();
        assertEquals("One", MusicUtils.getTrackName());
    }

    @Test
    public void scrobblersHearOfPlaysWhenSupportPluginIsOn() {
        MusicUtils.playTracks(new long[]{one}, 0, 0);
        // The scrobbler broadcasts are off by default, so none was sent.
        assertNull(lastBroadcast("com.adam.aslfms.notify.playstatechanged"));
        MusicUtils.setBoolPref("support_plugin", true);
        MusicUtils.playTracks(new long[]{two}, 0, 0);
        Intent start = lastBroadcast("com.adam.aslfms.notify.playstatechanged");
        assertEquals(0, start.getIntExtra("state", -1));
        assertEquals("Two", start.getStringExtra("track"));
        // Two's 4000 ms is reported as 4 whole seconds.
        assertEquals("seconds", 4, start.getIntExtra("duration", 0));
        MusicUtils.togglePlayback();
        // After the pause, one action reports state 2 and the other reports playing as false.
        assertEquals(2, lastBroadcast("com.adam.aslfms.notify.playstatechanged").getIntExtra("state", -1));
        assertFalse(lastBroadcast("net.jjc1138.android.scrobbler.action.MUSIC_STATUS")
                .getBooleanExtra("playing", true));
    }

    @Test
    public void ejectingTheStorageStopsAndMountingReloadsTheQueue() {
        // Current is One at index 1, 2000 ms in, when the storage goes.
        MusicUtils.playTracks(new long[]{two, one}, 0, 1);
        seek(2000);
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_EJECT, android.net.Uri.parse("file:///sdcard")));
        deliver();
        assertFalse(MusicUtils.isPlaying());
        // Ejecting stops playback and leaves no current track.
        assertNull(MusicUtils.getTrackName());
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, android.net.Uri.parse("file:///sdcard")));
        deliver();
        // Mounting reloads the saved queue, the current track and its position.
        assertArrayEquals(new long[]{two, one}, MusicUtils.getQueue());
        assertEquals("One", MusicUtils.getTrackName());
        assertEquals("the song resumes where it was ejected", 2000, MusicUtils.getPosition());
    }

    @Test
    public void effectSwitchesAreKeptForTheNextService() {
        MusicUtils.playTracks(new long[]{one}, 0, 0);
        // Effects start off.
        assertFalse(MusicUtils.isEqualizerEnabled());
        MusicUtils.setEqualizerEnabled(true);
        MusicUtils.setBassBoostEnabled(true);
        // Destroying and recreating the service shows the switches are stored. Reverb was never
        // set, so it stays off.
        MusicUtils.unbindFromService(token);
        controller.destroy();
        startService();
        assertTrue(MusicUtils.isEqualizerEnabled());
        assertTrue(MusicUtils.isBassBoostEnabled());
        assertFalse(MusicUtils.isReverbEnabled());
    }

    @Test
    public void playsFavouritesAndRatingsAreKeptPerSong() {
        MusicUtils.playTracks(new long[]{one, two}, 0, 0);
        // One, then Two, then One again are played, so the recent list begins with One, ahead of
        // Two.
        MusicUtils.next();
        MusicUtils.playAt(0);
        assertTrue(broadcasts().contains(MusicService.META_CHANGED_RECENT));
        long[] recent = MusicDatabase.getInstance(app).getRecentlyPlayedIds();
        assertEquals(one, recent[0]);
        assertEquals(two, recent[1]);

        assertFalse(MusicUtils.isFavorite());
        MusicUtils.toggleFavorite();
        assertTrue(MusicUtils.isFavorite());
        assertArrayEquals(new long[]{one}, MusicDatabase.getInstance(app).getFavoriteIds());
        // The rating is kept per song: Two reads 0 and One still reads 4 on return.
        MusicUtils.setRating(4f);
        MusicUtils.next();
        assertEquals(0f, MusicUtils.getCurrentRating(), 0f);
        MusicUtils.previous();
        assertEquals(4f, MusicUtils.getCurrentRating(), 0f);
    }

    @Test
    public void deletingTracksTakesThemFromTheQueueAndTheLibrary() {
        // One appears twice; the delete takes every entry for it from the queue.
        MusicUtils.playTracks(new long[]{one, two, one}, 0, 0);
        java.io.File file = media.file("One");
        MusicUtils.deleteTracks(activity, new long[]{one});
        assertArrayEquals(new long[]{two}, MusicUtils.getQueue());
        assertEquals("Two", MusicUtils.getTrackName());
        assertFalse(file.exists());
        // The library no longer knows the song, and the refresh broadcast went out.
        assertEquals(-1, media.id("One"));
        assertTrue(broadcasts().contains("MusicService.REFRESH"));
    }
}

/*
 * Feeds MusicService and its receivers events the way the system delivers them from outside the
 * app: a seek from the media session, an audio-becoming-noisy broadcast, and a held headset
 * button. Tests that need playback call play(), which binds MusicUtils to a created service and
 * plays one 90 s song. stop() tears down only when play() ran, since the headset test never starts
 * the service.
 */
package us.zalmenix.tubeplayer.service;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.session.MediaSession;
import android.os.SystemClock;
import android.view.KeyEvent;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;

import us.music.utils.Preferences;
import us.zalmenix.tubeplayer.activities.MainActivity;
import us.zalmenix.tubeplayer.receiver.buttonIntentReceiver;
import us.zalmenix.tubeplayer.testing.MediaFixture;
import us.zalmenix.tubeplayer.utils.MusicUtils;

/** J62 and J64: the lock screen's seek, a held headset button and an unplugged headset, as the system delivers them. */
@RunWith(RobolectricTestRunner.class)
public class RemoteControlTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<MusicService> controller;
    private MusicUtils.ServiceToken token;

    /** Creates and binds the service as Android would, and plays one song of 90 s. */
    private void play() throws Exception {
        // The fixture is indexed before the service is created, so the song can be queued by its
        // id.
        long id = MediaFixture.in(folder.newFolder()).song("One", "Ann", "First", "Rock", 90_000).index().id("One");
        controller = Robolectric.buildService(MusicService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MusicService.class),
                controller.get().onBind(new Intent()));
        token = MusicUtils.bindToService(Robolectric.buildActivity(Activity.class).create().get(), null, new Intent());
        shadowOf(getMainLooper()).idle();
        MusicUtils.playTracks(new long[]{id}, 0, 0);
    }

    @After
    public void stop() {
        if (controller != null) {
            MusicUtils.unbindFromService(token);
            controller.destroy();
        }
    }

    @Test
    public void theLockScreenSeeksThePlayingSong() throws Exception {
        play();
        // Android's part: the system's session for the client's media-button intent hears the lock screen's seek.
        PendingIntent button = PendingIntent.getBroadcast(app, 0, new Intent(Intent.ACTION_MEDIA_BUTTON)
                .setComponent(new ComponentName(app, buttonIntentReceiver.class)), 0);
        // Reaches hidden framework classes by reflection to get the session for this pending
        // intent.
        Class<?> helper = Class.forName("android.media.session.MediaSessionLegacyHelper");
        MediaSession session = (MediaSession) helper.getMethod("getSession", PendingIntent.class)
                .invoke(helper.getMethod("getHelper", Context.class).invoke(null, app), button);
        // The session's callback stub is what the system calls. onSeekTo takes the caller's
        // package and ids, then a 30 s position.
        Field callbacks = MediaSession.class.getDeclaredField("mCbStub");
        callbacks.setAccessible(true);
        Object stub = callbacks.get(session);
        stub.getClass().getMethod("onSeekTo", String.class, int.class, int.class, long.class)
                .invoke(stub, "com.android.systemui", 1, 1000, 30_000L);
        // The seek is posted to the main looper; idling runs it before the position is read.
        shadowOf(getMainLooper()).idle();
        assertEquals(30_000, MusicUtils.getPosition());
    }

    @Test
    public void unpluggedHeadsetLeavesPlaybackOnWhenNotSetToPause() throws Exception {
        // Stored before play(), so the service sees it when the noise broadcast arrives.
        Preferences.getInstance(app).putBoolean("pause_on_disconnect", false);
        play();
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        shadowOf(getMainLooper()).idle();
        // Hands each started intent to the service, as deliver() does in MusicServiceTest.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            controller.get().onStartCommand(started, 0, 1);
        }
        assertTrue(MusicUtils.isPlaying());
    }

    @Test
    public void holdingTheHeadsetButtonOpensTheMainScreen() {
        long now = SystemClock.uptimeMillis();
        buttonIntentReceiver receiver = new buttonIntentReceiver();
        // A first down, a repeated down 1100 ms later, then the release at 1200 ms, as a held
        // button sends them. The looper is idled after each event so posted work runs.
        for (KeyEvent event : new KeyEvent[]{new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK, 0),
                new KeyEvent(now, now + 1100, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK, 1),
                new KeyEvent(now, now + 1200, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK, 0)}) {
            receiver.onReceive(app, new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, event));
            shadowOf(getMainLooper()).idle();
        }
        // The held button started MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}

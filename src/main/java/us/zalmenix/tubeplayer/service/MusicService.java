/*
 * Plays a queue of MediaStore tracks in the background with MediaPlayer. A second player can be
 * opened for the following track, either chained for gapless playback or started by hand to
 * cross-fade. Commands come in through the binder stub, start intents and a registered receiver,
 * and every state change goes through notifyChange. notifyChange broadcasts the change, updates
 * both widget types, saves the queue, queues an art load on a single worker thread and refreshes
 * the notification and lock-screen controls. A handler created with the service runs the sleep
 * timer, the idle self-stop, 50 ms volume fade steps and a 500 ms progress check that starts
 * cross-fades. Audio focus, call state, headset, Bluetooth and accelerometer events can pause,
 * resume, duck or skip, each according to settings held in fields.
 */
package us.zalmenix.tubeplayer.service;

import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.RemoteControlClient;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.LoudnessEnhancer;
import android.media.audiofx.PresetReverb;
import android.media.audiofx.Virtualizer;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.crash.report.ErrorLogger;
import us.music.database.MusicDatabase;
import us.music.util.ArtUtils;
import us.music.utils.Preferences;
import us.music.utils.QueueUtils;
import us.zalmenix.tubeplayer.artwork.ArtworkManager;
import us.zalmenix.tubeplayer.artwork.blur.BlurParams;
import us.zalmenix.tubeplayer.artwork.blur.StackBlur;
import us.zalmenix.tubeplayer.notification.NotificationController;
import us.zalmenix.tubeplayer.notification.PresetDatabase;
import us.zalmenix.tubeplayer.receiver.buttonIntentReceiver;
import us.zalmenix.tubeplayer.scrobbling.PlayStateNotifier;
import us.zalmenix.tubeplayer.scrobbling.ScrobblerNotifier;
import us.zalmenix.tubeplayer.utils.PlaybackDefaults;
import us.zalmenix.tubeplayer.widgets.AppWidgetExtraLargeAlternate;
import us.zalmenix.tubeplayer.widgets.AppWidgetLarge;

/**
 * Plays the queue held in PlayQueue with a MediaPlayer, in the background. Clients bind through
 * IMusicService (see utils.MusicUtils); widgets, the notification and the headset receivers send
 * it the "MusicService.*" actions as start intents or broadcasts.
 */
public class MusicService extends Service {
    /**
     * notifyChange sends META_CHANGED, PLAYSTATE_CHANGED, QUEUE_CHANGED and MODE_CHANGED with the
     * extras id, repeat_mode and shuffle_mode, and also passes them to the widgets.
     * META_CHANGED_RECENT and VOLUME_CHANGED are sent with no extras.
     */
    public static final String META_CHANGED = "MusicService.META_CHANGED";
    public static final String META_CHANGED_RECENT = "MusicService.META_CHANGED_RECENT";
    public static final String PLAYSTATE_CHANGED = "MusicService.PLAYSTATE_CHANGED";
    public static final String QUEUE_CHANGED = "MusicService.QUEUE_CHANGED";
    public static final String MODE_CHANGED = "MusicService.MODE_CHANGED";
    public static final String VOLUME_CHANGED = "volume_change";

    /**
     * readTrack and readPath read these columns by index, from 0 for _ID to 7 for DURATION, so
     * reordering or inserting a column means changing those getters too.
     */
    private static final String[] TRACK_COLUMNS = {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ALBUM_ID,
            MediaStore.Audio.Media.ARTIST_ID, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DURATION};
    /**
     * Reverb spinner position (as SoundEffectsFragment stores it) to PresetReverb preset.
     */
    private static final short[] REVERB_PRESETS = {0, 5, 3, 4, 2, 1, 6};
    /**
     * Frequencies (mHz) of EqualizerFragment's seven bars, in the order of PresetDatabase levels.
     */
    private static final int[] BAR_FREQUENCIES = {50000, 130000, 320000, 800000, 2000000, 5000000, 9000000};

    /**
     * Handler message codes: MSG_SLEEP fires the sleep timer, MSG_IDLE the self-stop, MSG_FADE one
     * 50 ms volume step and MSG_PROGRESS the 500 ms cross-fade check.
     */
    private static final int MSG_SLEEP = 1;
    private static final int MSG_IDLE = 2;
    private static final int MSG_FADE = 3;
    private static final int MSG_PROGRESS = 4;

    /**
     * Passed to loadArtwork and handed on to the artwork request; the bitmap it receives may be
     * null.
     */
    public interface ArtworkCallback {
        void onArtworkLoaded(Bitmap bitmap);
    }

    /**
     * Holds the track ids and the current position. Most transport methods change it inside
     * synchronized (this), and they read the current id from it before opening a player.
     */
    private final PlayQueue queue = new PlayQueue();
    /**
     * Created on the thread that builds the service. Timers, fades, the idle stop and ArtResult
     * posts all run here, so ArtResult touches artwork on this thread and never on the art worker.
     */
    private final PlaybackHandler handler = new PlaybackHandler();
    private final PlayerListener playerListener = new PlayerListener();
    /**
     * A single worker runs art loads one at a time in request order. ArtResult drops any result
     * whose id is no longer the current audioId.
     */
    private final ExecutorService artExecutor = Executors.newSingleThreadExecutor();
    private final IBinder binder = new ServiceStub(this);
    /**
     * player plays the current track. nextPlayer is the following track, opened ahead for a
     * gapless chain or a cross-fade. fadingPlayer is the previous track while it fades out.
     * releasePlayers frees all three together.
     */
    private MediaPlayer player, nextPlayer, fadingPlayer;
    /**
     * The pausedBy flags record why playback paused, so that only the matching event (focus
     * regained, call ended, headset plugged) resumes it. play and prepareTrack clear them once
     * playback starts. ducked stops setVolume and the fade steps from undoing a focus duck.
     */
    private boolean playing, bound, pausedByFocusLoss, pausedByCall, pausedByUnplug, ducked;
    /**
     * pauseAfterSong is set when a letSongComplete sleep timer fires during playback. flipped
     * holds the last face-down reading, so one flip pauses only once. notificationShown lets a
     * paused track keep its notification after its first play.
     */
    private boolean pauseAfterSong, sleepTimerActive, flipped, notificationShown;
    /**
     * repeatMode is 0 for none, 1 for all and 2 for one, following cycleRepeat. shuffleMode 1
     * means on. startId is the id of the latest start request, which MSG_IDLE uses in stopSelf.
     * fadeStep counts MSG_FADE steps.
     */
    private int repeatMode, shuffleMode, startId, fadeStep;
    /**
     * The user volume, from 0 to 1. Ducking, fades and cross-fades scale it per player, and it is
     * never changed by them.
     */
    private float volume = 1f;
    /**
     * -1 means there is no track. nextPlayerId is the queue id nextPlayer was opened for;
     * onTrackEnded compares it with the new current id before swapping players.
     */
    private long audioId = -1, artistId = -1, albumId = -1, nextPlayerId = -1;
    private String trackName, artistName, albumName, path;
    private int trackDuration;
    /**
     * Set only by ArtResult and reset to null whenever readTrack or clearTrack changes the track,
     * so the notification never shows the previous track's art.
     */
    private Bitmap artwork;
    boolean storageAvailable = true;
    /**
     * Read by readStorageId and saved as cardid; reloadQueue passes it to restoreState so that a
     * queue saved for other storage can be refused.
     */
    int storageId;

    /**
     * The private file "Service" holds the saved queue state, seek position, repeat and shuffle
     * modes, and the five effect switches.
     */
    private SharedPreferences servicePrefs;
    private AudioManager audioManager;
    /**
     * Always receives playback state and metadata. It is registered with the AudioManager, and so
     * shown, only while enable_lockscreen is on.
     */
    private RemoteControlClient remoteControlClient;
    private NotificationController notificationController;
    private BroadcastReceiver serviceReceiver, storageReceiver;
    private final FocusListener focusListener = new FocusListener();
    private final PhoneListener phoneListener = new PhoneListener();
    private final SensorListener sensorListener = new SensorListener();

    private Equalizer equalizer;
    private BassBoost bassBoost;
    private Virtualizer virtualizer;
    private PresetReverb reverb;
    private LoudnessEnhancer loudness;

    // Settings pushed by MusicUtils.set*Pref, first read from Preferences in onCreate.
    private boolean stopAfterEachSong, pauseOnPhoneCall, resumeAfterPhoneCall, useArtistImageLockScreen,
            ignoreOtherApps, blurAlbumArtLockScreen, blurAlbumArtWidget, useArtistImageWidget, enableLockscreen,
            lockScreenAlbumArt, pauseOnDisconnect, obeyHeadset, pauseOnFocusLost, highPriorityMode, resumeOnConnect,
            pauseOnBluetoothDisconnect, flipToPause, shake, playRandom, supportPlugin, previousRestarts,
            showTotalTracks;
    /**
     * A non-zero crossFadeSongs, crossFade or gapless means the feature is on. serviceTimeout is
     * in minutes and previousTrackButton in seconds. crossFadeDuration is in ms and is parsed from
     * a string setting, with 1000 as both the default and the fallback.
     */
    private int crossFadeSongs, crossFade, gapless, serviceTimeout, previousTrackButton, crossFadeDuration = 1000;
    /**
     * The thresholds are in g. A headsetConnectVolume above 0 is applied through setVolume when a
     * headset is plugged in.
     */
    private float flipThreshold, headsetConnectVolume, shakeThreshold;

    @Override
    public void onCreate() {
        super.onCreate();
        // The saved queue, modes and effect switches are read from this file, so it must be set
        // before reloadQueue and setupEffects run.
        servicePrefs = getSharedPreferences("Service", MODE_PRIVATE);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        notificationController = new NotificationController(this);
        // setBoolPref and setIntPref call into audioManager and notificationController, so both
        // must exist first. remoteControlClient is still null here, so the lock-screen
        // registration and art refresh inside those setters are skipped and handled further down
        // instead.
        loadSettings();

        ComponentName buttonReceiver = new ComponentName(this, buttonIntentReceiver.class);
        // Routes hardware media buttons to buttonIntentReceiver; onDestroy unregisters the same
        // component.
        audioManager.registerMediaButtonEventReceiver(buttonReceiver);
        Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON).setComponent(buttonReceiver);
        // The lock screen sends its button presses as this broadcast to the same receiver, so they
        // take the same path as headset buttons.
        remoteControlClient = new RemoteControlClient(PendingIntent.getBroadcast(this, 0, mediaButtonIntent, 0));
        // These flags choose which buttons the lock screen shows. POSITION_UPDATE enables its seek
        // bar, which works through the listeners set below.
        remoteControlClient.setTransportControlFlags(RemoteControlClient.FLAG_KEY_MEDIA_PLAY
                | RemoteControlClient.FLAG_KEY_MEDIA_PAUSE | RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE
                | RemoteControlClient.FLAG_KEY_MEDIA_NEXT | RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS
                | RemoteControlClient.FLAG_KEY_MEDIA_STOP | RemoteControlClient.FLAG_KEY_MEDIA_POSITION_UPDATE);
        remoteControlClient.setOnGetPlaybackPositionListener(new PlaybackPositionProvider(this));
        remoteControlClient.setPlaybackPositionUpdateListener(new RemoteSeekListener(this));
        // Done here rather than in setBoolPref because remoteControlClient did not exist while
        // loadSettings ran.
        if (enableLockscreen) {
            audioManager.registerRemoteControlClient(remoteControlClient);
        }

        // The receiver handles widget updates, REFRESH, noisy audio, headset plugging and
        // Bluetooth disconnects. TOGGLEPLAYPAUSE, NEXT and PREV fall through to handleCommand.
        serviceReceiver = new ServiceReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("MusicService.TOGGLEPLAYPAUSE");
        filter.addAction("MusicService.NEXT");
        filter.addAction("MusicService.PREV");
        filter.addAction(AppWidgetLarge.CMDAPPWIDGETUPDATE);
        filter.addAction(AppWidgetExtraLargeAlternate.CMDAPPWIDGETUPDATE);
        filter.addAction("MusicService.REFRESH");
        filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        filter.addAction(Intent.ACTION_HEADSET_PLUG);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        registerReceiver(serviceReceiver, filter);

        storageReceiver = new StorageReceiver(this);
        IntentFilter storageFilter = new IntentFilter();
        storageFilter.addAction(Intent.ACTION_MEDIA_EJECT);
        storageFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        // Media eject and mount broadcasts carry a file: URI, and a filter with no data scheme
        // would not match them.
        storageFilter.addDataScheme("file");
        registerReceiver(storageReceiver, storageFilter);

        // If listening fails, the error is logged and the service runs without pausing for calls.
        try {
            ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(phoneListener,
                    PhoneStateListener.LISTEN_CALL_STATE);
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
        // Registers the accelerometer only when flip_to_pause or shake is on.
        updateSensorListener();

        // Must run before reloadQueue, which checks the saved queue against this id.
        storageId = readStorageId();
        reloadQueue();
        // Nothing is playing yet, so an unbound service stops after service_timeout minutes unless
        // a command or a bind comes first.
        scheduleIdleStop();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Kept so that stopSelf(startId) in MSG_IDLE does nothing if a newer start request arrived
        // after it.
        this.startId = startId;
        handler.removeMessages(MSG_IDLE);
        if (intent != null) {
            // Intents marked frommediabutton are ignored unless obey_headset is on. All other
            // intents are handled.
            if (obeyHeadset || !intent.getBooleanExtra("frommediabutton", false)) {
                handleCommand(intent.getAction());
            }
            // Releases any wake lock a WakefulBroadcastReceiver took for this intent, whether or
            // not the command was handled.
            WakefulBroadcastReceiver.completeWakefulIntent(intent);
        }
        scheduleIdleStop();
        // A sticky service is restarted after being killed with a null intent, which the null
        // check above covers.
        return START_STICKY;
    }

    /**
     * One command of the transport, from a start intent or a broadcast of the notification.
     */
    private void handleCommand(String action) {
        // Actions that match no branch are ignored.
        if ("MusicService.TOGGLEPLAYPAUSE".equals(action)) {
            togglePause();
        } else if ("MusicService.PLAY".equals(action)) {
            play();
        } else if ("MusicService.PAUSE".equals(action)) {
            pause();
        } else if ("MusicService.STOP".equals(action)) {
            // STOP only pauses and leaves the track prepared; apart from the pause it only takes
            // the notification down.
            pause();
            notificationController.cancelNotification();
            notificationShown = false;
        } else if ("MusicService.NEXT".equals(action)) {
            next();
        } else if ("MusicService.PREV".equals(action)) {
            prev();
        } else if ("MusicService.SHUFFLE".equals(action)) {
            toggleShuffle();
        } else if ("MusicService.REPEAT".equals(action)) {
            cycleRepeat();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // While bound is true, scheduleIdleStop and MSG_IDLE never stop the service.
        bound = true;
        handler.removeMessages(MSG_IDLE);
        return binder;
    }

    @Override
    public void onRebind(Intent intent) {
        bound = true;
        handler.removeMessages(MSG_IDLE);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        bound = false;
        // The queue is saved every time the last client leaves, so a later idle stop or kill loses
        // nothing.
        saveQueue();
        scheduleIdleStop();
        // Returning true makes the system call onRebind, which clears the idle stop again, when
        // clients come back.
        return true;
    }

    @Override
    public void onDestroy() {
        // Shut down first: ArtTask checks isShutdown before posting, and
        // removeCallbacksAndMessages below drops any ArtResult already posted.
        artExecutor.shutdownNow();
        // Saved before releasePlayers, while position() can still read the live player's seek
        // position.
        saveQueue();
        handler.removeCallbacksAndMessages(null);
        releasePlayers();
        releaseEffects();
        audioManager.abandonAudioFocus(focusListener);
        // Unregistered even when enable_lockscreen kept it from ever being registered.
        audioManager.unregisterRemoteControlClient(remoteControlClient);
        audioManager.unregisterMediaButtonEventReceiver(new ComponentName(this, buttonIntentReceiver.class));
        unregisterReceiver(serviceReceiver);
        unregisterReceiver(storageReceiver);
        try {
            ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(phoneListener,
                    PhoneStateListener.LISTEN_NONE);
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
        ((SensorManager) getSystemService(Context.SENSOR_SERVICE)).unregisterListener(sensorListener);
        notificationController.cancelNotification();
        super.onDestroy();
    }

    // ---- queue ----

    /**
     * action: 0 plays list from position, 1 inserts it after the current track, 2 appends it, 3
     * plays it shuffled. With shuffle on, a new list is shuffled around the chosen track.
     */
    public void open(long[] list, int action, int position) {
        // A null or empty list changes nothing and broadcasts nothing.
        if (list == null || list.length == 0) {
            return;
        }
        synchronized (this) {
            // Inserting or appending into an empty queue takes the replace branch below and starts
            // playback, as a fresh list would.
            boolean wasEmpty = queue.size() == 0;
            if (action == 1 && !wasEmpty) {
                // The new ids go right after the current entry; shuffleMode is passed through to
                // the queue.
                queue.insert(list, queue.getPosition() + 1, shuffleMode);
            } else if (action == 2 && !wasEmpty) {
                queue.insert(list, queue.size(), shuffleMode);
            } else {
                // The clone keeps the queue independent of the caller's array.
                queue.setQueue(list.clone());
                // Only action 0 uses position. Example: open(ids, 2, 5) on an empty queue sets
                // position 0 and plays the first id.
                queue.setPosition(action == 0 ? position : 0);
                // Action 3 turns shuffle on and tells clients so, before the list is shuffled.
                if (action == 3 && shuffleMode != 1) {
                    shuffleMode = 1;
                    notifyChange(MODE_CHANGED);
                }
                if (shuffleMode == 1) {
                    // The first argument is false only for action 3; every other action passes
                    // true.
                    queue.applyShuffle(action != 3, 1);
                }
            }
            notifyChange(QUEUE_CHANGED);
            // A replaced or formerly empty queue starts playing from its current entry. An insert
            // or append into a playing queue leaves the track alone and only reopens the next
            // player, since the following entry may have changed.
            if (action == 0 || action == 3 || wasEmpty) {
                prepareTrack(0, true);
                notifyChange(META_CHANGED);
            } else {
                prepareNextPlayer();
            }
        }
    }

    public void setQueuePosition(int index) {
        synchronized (this) {
            // Moves the position and then opens that entry at 0 ms, playing it.
            queue.setPosition(index);
            prepareTrack(0, true);
            // Fades the track in when cross_fade_songs is set; prepareTrack has already started
            // it.
            fadeInIfSet(crossFadeSongs);
            notifyChange(META_CHANGED);
        }
    }

    public long[] getQueue() {
        return queue.getIds();
    }

    public int getQueueSize() {
        return queue.size();
    }

    public int getQueuePosition() {
        return queue.getPosition();
    }

    public int moveQueueItem(int from, int to) {
        // Returns whatever moveTrack returns; clients are told the queue changed in every case.
        int position = queue.moveTrack(from, to);
        notifyChange(QUEUE_CHANGED);
        return position;
    }

    public int removeTrack(long id, boolean force) {
        // The current id is captured before removal so afterRemove can tell whether the current
        // track changed.
        long current = queue.getCurrentId();
        // The service is passed so PlayQueue can call prepareTrack itself when it moves the
        // current track. When it returns 0, nothing is broadcast.
        int removed = queue.removeTrack(this, id, force);
        if (removed > 0) {
            afterRemove(current);
        }
        return removed;
    }

    /**
     * Removes the entry at position, if it still holds id.
     */
    public void removeFromQueue(long id, int position) {
        long[] ids = queue.getIds();
        // The position may be stale by the time the call arrives. Checking the id makes such a
        // request remove nothing.
        if (position >= 0 && position < ids.length && ids[position] == id) {
            long current = queue.getCurrentId();
            queue.removeRange(this, position, position, true);
            // Also removes one occurrence of the id from the queue's backup.
            queue.removeFromBackup(id, 1);
            afterRemove(current);
        }
    }

    /**
     * PlayQueue has already opened any new current track. This method tells clients what changed
     * and, when the current track stayed, reopens the next player because the following entry may
     * differ.
     */
    private void afterRemove(long previousCurrent) {
        notifyChange(QUEUE_CHANGED);
        if (queue.size() == 0) {
            clearTrack();
            notifyChange(META_CHANGED);
        } else if (queue.getCurrentId() != previousCurrent) {
            notifyChange(META_CHANGED);
        } else {
            prepareNextPlayer();
        }
    }

    public void clearQueue() {
        // Releases the players and drops the notification and audio focus before the ids go away.
        stopPlayback(true, true);
        queue.clear();
        clearTrack();
        notifyChange(QUEUE_CHANGED);
        notifyChange(META_CHANGED);
    }

    // ---- transport ----

    public void play() {
        play(false);
    }

    /**
     * Resumes the current queue entry, opening it first if no player holds it.
     */
    void play(boolean fadeIn) {
        // An empty queue makes play do nothing, without any broadcast.
        if (queue.size() == 0) {
            return;
        }
        // With no player, or a player holding an entry other than the current one, the entry is
        // reopened from 0 ms and played. That path ignores fadeIn.
        if (player == null || audioId != queue.getCurrentId()) {
            prepareTrack(0, true);
        } else if (!playing && startPlayer()) {
            playing = true;
            // A resume makes the earlier pause reasons stale, so a later focus gain or call end
            // must not act on them.
            pausedByFocusLoss = pausedByCall = pausedByUnplug = false;
            if (fadeIn) {
                // fadeInIfSet is given 1 so that the fade always runs; the caller decides whether
                // to fade through fadeIn.
                fadeInIfSet(1);
            }
            scrobble(PlayStateNotifier.STATE_RESUME);
            notifyChange(PLAYSTATE_CHANGED);
        }
    }

    /**
     * Takes audio focus (unless ignore_other_apps) and starts the player.
     */
    private boolean startPlayer() {
        // With ignore_other_apps on, the || short-circuits, so focus is never requested and a
        // refusal can never block playback.
        if (player == null || (!ignoreOtherApps && audioManager.requestAudioFocus(focusListener,
                AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED)) {
            return false;
        }
        // A new MediaPlayer starts at full volume, so the user volume is applied before start.
        player.setVolume(volume, volume);
        player.start();
        // Playing rules out the idle stop. The progress loop is cleared before being posted so
        // that only one loop ever runs.
        handler.removeMessages(MSG_IDLE);
        handler.removeMessages(MSG_PROGRESS);
        handler.sendEmptyMessageDelayed(MSG_PROGRESS, 500);
        return true;
    }

    /**
     * A track that starts playing is scrobbled, counts one more play and becomes the most recently
     * played (MusicDatabase).
     */
    private void trackStarted() {
        scrobble(PlayStateNotifier.STATE_START);
        // With no track id there is nothing to count, so the database and META_CHANGED_RECENT are
        // skipped; the scrobble call checks the id on its own.
        if (audioId >= 0) {
            MusicDatabase.getInstance(this).addPlay(audioId);
            sendBroadcast(new Intent(META_CHANGED_RECENT));
        }
    }

    public void pause() {
        synchronized (this) {
            // A pause during a cross-fade ends it at once: the fading track is released and the
            // current track returns to full user volume.
            handler.removeMessages(MSG_FADE);
            if (fadingPlayer != null) {
                finishCrossFade();
            }
            // Pausing while already paused sends nothing and does not reschedule the idle stop.
            if (playing) {
                if (player != null) {
                    player.pause();
                }
                playing = false;
                scrobble(PlayStateNotifier.STATE_PAUSE);
                notifyChange(PLAYSTATE_CHANGED);
                // Starts the idle countdown; it only takes effect when no client is bound.
                scheduleIdleStop();
            }
        }
    }

    public void stop() {
        stopPlayback(true, true);
    }

    public void togglePause() {
        if (playing) {
            pause();
        } else {
            // A resume fades in when cross_fade is on.
            play(crossFade != 0);
        }
    }

    public boolean isPlaying() {
        return playing;
    }

    public void next() {
        synchronized (this) {
            if (queue.size() == 0) {
                return;
            }
            // Repeat one (2) is passed as repeat all (1), so a manual skip leaves the song rather
            // than replaying it. When the queue cannot advance and no random track is added,
            // playback stops but the notification and audio focus stay.
            queue.next();
            if (!queue.advance(repeatMode == 2 ? 1 : repeatMode) && !appendRandomTrack()) {
                stopPlayback(false, true);
                return;
            }
            prepareTrack(0, true);
            fadeInIfSet(crossFadeSongs);
            notifyChange(META_CHANGED);
        }
    }

    /**
     * With the "previous" setting on, a track played for more than previous_track_button seconds
     * restarts instead.
     */
    public void prev() {
        synchronized (this) {
            if (queue.size() == 0) {
                return;
            }
            // Example: with previous_track_button 5 and a position of 7000 ms, 7000 > 5000, so the
            // track restarts instead of going back.
            if (previousRestarts && position() > previousTrackButton * 1000) {
                seek(0);
                return;
            }
            queue.previous();
            // Passing playing keeps a paused player paused on the previous track.
            prepareTrack(0, playing);
            notifyChange(META_CHANGED);
        }
    }

    public int position() {
        // Returns 0 with no player, for example after the queue emptied or the storage was
        // ejected.
        return player != null ? player.getCurrentPosition() : 0;
    }

    public int duration() {
        // Without a player, the MediaStore duration kept by readTrack is returned; it is 0 after
        // clearTrack.
        return player != null ? player.getDuration() : trackDuration;
    }

    public void seek(int position) {
        if (player != null) {
            // Clamped to the track. Example: a duration of 200000 and seek(250000) give 200000,
            // and seek(-5) gives 0. With no player the call is ignored.
            player.seekTo(Math.max(0, Math.min(position, player.getDuration())));
            // Refreshes the lock-screen position after the seek.
            updateRemoteControlState();
        }
    }

    public int getShuffleMode() {
        return shuffleMode;
    }

    public int getRepeatMode() {
        return repeatMode;
    }

    public void toggleShuffle() {
        shuffleMode = shuffleMode == 1 ? 0 : 1;
        // Reorders the queue for the new mode. The following track may change, so the next player
        // is reopened.
        queue.applyShuffle(true, shuffleMode);
        notifyChange(MODE_CHANGED);
        notifyChange(QUEUE_CHANGED);
        prepareNextPlayer();
    }

    /**
     * none, all, one, none...
     */
    public void cycleRepeat() {
        // Example: repeatMode 2 becomes (2 + 1) % 3 = 0.
        repeatMode = (repeatMode + 1) % 3;
        notifyChange(MODE_CHANGED);
        // The repeat mode decides which id getNextId returns, and repeat one opens no next player
        // at all.
        prepareNextPlayer();
    }

    public void setVolume(float volume) {
        // Example: 1.3 is stored as 1 and -0.2 as 0.
        this.volume = Math.max(0f, Math.min(1f, volume));
        // While ducked, only the value is stored; a later focus gain applies it.
        if (player != null && !ducked) {
            player.setVolume(this.volume, this.volume);
        }
        sendBroadcast(new Intent(VOLUME_CHANGED));
    }

    public float getVolume() {
        return volume;
    }

    // ---- player ----

    /**
     * Opens the current queue entry at position ms, playing it at once if play is set. Called by
     * PlayQueue after it moved the current track.
     */
    void prepareTrack(int position, boolean play) {
        synchronized (this) {
            // Kept so that PLAYSTATE_CHANGED is sent only when the play state really changes.
            boolean wasPlaying = playing;
            // All three players are freed, so a track change ends any cross-fade abruptly and the
            // progress loop stops until startPlayer posts it again.
            releasePlayers();
            playing = false;
            // An entry missing from MediaStore clears the track fields; nothing plays and ids
            // become -1.
            if (queue.size() == 0 || !readTrack(queue.getCurrentId())) {
                clearTrack();
            } else {
                // When opening fails, createPlayer returns null. The fields keep the metadata
                // readTrack loaded, but nothing plays.
                player = createPlayer(path);
                if (player != null) {
                    if (position > 0) {
                        // Only the restored seekpos passes a non-zero value; the seek happens on
                        // the prepared player before it starts.
                        player.seekTo(position);
                    }
                    // Effects are bound to the new audio session. prepareNextPlayer needs the
                    // player set, so it comes after player is assigned.
                    setupEffects(player.getAudioSessionId());
                    prepareNextPlayer();
                    // Starts only when asked to, and only if startPlayer succeeds in getting audio
                    // focus.
                    playing = play && startPlayer();
                }
            }
            if (playing) {
                pausedByFocusLoss = pausedByCall = pausedByUnplug = false;
                // A started track is scrobbled and counted in MusicDatabase.
                trackStarted();
            }
            if (playing != wasPlaying) {
                notifyChange(PLAYSTATE_CHANGED);
            }
        }
    }

    /**
     * Releases the players. goIdle also takes the notification down; notify tells the clients.
     */
    void stopPlayback(boolean goIdle, boolean notify) {
        // Pending fade steps are dropped because the players they adjust are about to be released.
        handler.removeMessages(MSG_FADE);
        releasePlayers();
        boolean wasPlaying = playing;
        playing = false;
        // goIdle is false at the end of the queue and after a player error. The notification and
        // audio focus then stay, and no idle stop is scheduled.
        if (goIdle) {
            notificationController.cancelNotification();
            notificationShown = false;
            audioManager.abandonAudioFocus(focusListener);
            scheduleIdleStop();
        }
        if (notify && wasPlaying) {
            notifyChange(PLAYSTATE_CHANGED);
        }
    }

    private MediaPlayer createPlayer(String source) {
        MediaPlayer mediaPlayer = new MediaPlayer();
        try {
            // A partial wake lock keeps the CPU decoding while the screen is off.
            mediaPlayer.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setDataSource(source);
            // prepare() is synchronous and blocks the calling thread until the file is ready.
            mediaPlayer.prepare();
            // Both listeners go to PlayerListener, which ignores every player except the current
            // one.
            mediaPlayer.setOnCompletionListener(playerListener);
            mediaPlayer.setOnErrorListener(playerListener);
            return mediaPlayer;
        } catch (Exception e) {
            ErrorLogger.logException(e);
            // Any failure releases the half-made player and returns null; callers check for null.
            mediaPlayer.release();
            return null;
        }
    }

    /**
     * With gapless on, the track after the current one is opened and handed to setNextMediaPlayer.
     * Repeating one song opens none: onTrackEnded starts the song again itself.
     */
    private void prepareNextPlayer() {
        // The current player is unchained before nextPlayer is freed, so it never ends into a
        // released player.
        if (nextPlayer != null) {
            if (player != null) {
                player.setNextMediaPlayer(null);
            }
            nextPlayer.release();
            nextPlayer = null;
        }
        // Reset every time, so a stale id can never match in onTrackEnded.
        nextPlayerId = -1;
        // With neither gapless nor cross_fade on, no next player is opened.
        if (player == null || (gapless == 0 && crossFade == 0)) {
            return;
        }
        // Repeat one opens none, since onTrackEnded restarts the ended player. A missing path also
        // leaves nextPlayer null.
        long nextId = repeatMode == 2 ? -1 : queue.getNextId(repeatMode);
        String nextPath = nextId >= 0 ? readPath(nextId) : null;
        if (nextPath != null) {
            nextPlayer = createPlayer(nextPath);
            nextPlayerId = nextId;
            // With cross_fade only, nextPlayer stays unchained and checkCrossFade starts it by
            // hand.
            if (nextPlayer != null && gapless != 0) {
                player.setNextMediaPlayer(nextPlayer);
            }
        }
    }

    private void releasePlayers() {
        // The progress loop stops along with the players; startPlayer posts it again.
        handler.removeMessages(MSG_PROGRESS);
        for (MediaPlayer mediaPlayer : new MediaPlayer[]{player, nextPlayer, fadingPlayer}) {
            if (mediaPlayer != null) {
                mediaPlayer.release();
            }
        }
        player = nextPlayer = fadingPlayer = null;
    }

    /**
     * The current track ended (or, cross-fading, is about to end).
     */
    private void onTrackEnded(MediaPlayer ended) {
        synchronized (this) {
            // Scrobbled before the queue moves, while the fields still describe the ended track.
            scrobble(PlayStateNotifier.STATE_COMPLETE);
            // Repeat one restarts the same player without moving the queue or sending
            // META_CHANGED. checkCrossFade never cross-fades in this mode.
            if (repeatMode == 2) {
                ended.seekTo(0);
                ended.start();
                return;
            }
            queue.next();
            // Unlike next(), repeat one is not remapped here; that mode already returned above. At
            // the end of the queue, playback stops with the notification kept, a letSongComplete
            // sleep timer ends, and the current entry is loaded paused.
            if (!queue.advance(repeatMode) && !appendRandomTrack()) {
                stopPlayback(false, true);
                sleepTimerDone();
                prepareTrack(0, false);
                return;
            }
            // stop_after_each_song and a sleep timer waiting for the song's end both load the next
            // track paused. sleepTimerDone clears only the sleep timer.
            if (pauseAfterSong || stopAfterEachSong) {
                sleepTimerDone();
                prepareTrack(0, false);
            } else if (nextPlayer != null && queue.getCurrentId() == nextPlayerId) {
                MediaPlayer old = player;
                player = nextPlayer;
                nextPlayer = null;
                // Loads the metadata for the swapped-in track, since no prepareTrack ran.
                readTrack(queue.getCurrentId());
                // During a cross-fade the old player is fadingPlayer, still fading out;
                // finishCrossFade releases it later.
                if (fadingPlayer == null && old != null) {
                    old.release();
                }
                // Resets to the user volume. During a cross-fade, the next MSG_FADE step lowers it
                // back to the fade level.
                player.setVolume(volume, volume);
                // A gapless chain or checkCrossFade has already started it; otherwise it is
                // started here.
                if (!player.isPlaying()) {
                    player.start();
                }
                setupEffects(player.getAudioSessionId());
                prepareNextPlayer();
                trackStarted();
            } else {
                prepareTrack(0, true);
            }
            notifyChange(META_CHANGED);
        }
    }

    /**
     * With play_random on, the end of the queue is followed by a random track of the library.
     */
    private boolean appendRandomTrack() {
        if (!playRandom) {
            return false;
        }
        // A null or empty library makes the end of the queue stop playback as usual.
        long[] all = QueueUtils.allSongIds(this);
        if (all == null || all.length == 0) {
            return false;
        }
        // Any index from 0 to length - 1 can be drawn, so the random track may already be in the
        // queue.
        queue.insert(new long[]{all[new Random().nextInt(all.length)]}, queue.size(), shuffleMode);
        // The appended entry, now last, becomes the current one.
        queue.setPosition(queue.size() - 1);
        notifyChange(QUEUE_CHANGED);
        return true;
    }

    /**
     * cross_fade: the next track starts cross_fade_duration ms before the current one ends and
     * the two are faded into each other.
     */
    private void checkCrossFade() {
        // Skipped when the feature is off, when a fade is already running, when there is no
        // prepared next track, or when repeat one or a pause-after-song setting means the next
        // track must not start.
        if (crossFade == 0 || !playing || player == null || fadingPlayer != null || nextPlayer == null
                || repeatMode == 2 || pauseAfterSong || stopAfterEachSong) {
            return;
        }
        // Example: with a crossFadeDuration of 1000, a duration of 180000 and a position of
        // 179200, 800 is at most 1000, so the fade starts. The check runs every 500 ms, so a fade
        // can start up to 500 ms late.
        if (player.getDuration() - player.getCurrentPosition() <= crossFadeDuration) {
            // Unchained so that the end of the old track does not start nextPlayer a second time.
            player.setNextMediaPlayer(null);
            fadingPlayer = player;
            // The fading player reaching its end must not trigger onTrackEnded again.
            fadingPlayer.setOnCompletionListener(null);
            nextPlayer.setVolume(0f, 0f);
            nextPlayer.start();
            // Swaps nextPlayer in as player while fadingPlayer keeps playing. Because fadingPlayer
            // is non-null, onTrackEnded does not release it.
            onTrackEnded(fadingPlayer);
            fadeStep = 0;
            // MSG_FADE then raises player from silence and lowers fadingPlayer step by step.
            handler.sendEmptyMessage(MSG_FADE);
        }
    }

    private void finishCrossFade() {
        if (fadingPlayer != null) {
            fadingPlayer.release();
            fadingPlayer = null;
        }
        // A ducked player keeps its ducked volume; the next focus gain restores it.
        if (player != null && !ducked) {
            player.setVolume(volume, volume);
        }
    }

    /**
     * Fades the current track in over cross_fade_duration when setting is not 0.
     */
    private void fadeInIfSet(int setting) {
        if (setting != 0 && player != null && playing) {
            // The track starts silent, and MSG_FADE raises it to the user volume.
            player.setVolume(0f, 0f);
            fadeStep = 0;
            handler.removeMessages(MSG_FADE);
            handler.sendEmptyMessage(MSG_FADE);
        }
    }

    // ---- track ----

    private boolean readTrack(long id) {
        Cursor cursor = queryTrack(id);
        if (cursor == null) {
            return false;
        }
        try {
            // When there is no row, false is returned and the track fields keep their old values.
            if (!cursor.moveToFirst()) {
                return false;
            }
            audioId = cursor.getLong(0);
            trackName = cursor.getString(1);
            artistName = cursor.getString(2);
            albumName = cursor.getString(3);
            albumId = cursor.getLong(4);
            artistId = cursor.getLong(5);
            path = cursor.getString(6);
            trackDuration = cursor.getInt(7);
            // The art belongs to the previous track; ArtTask reloads it after the META_CHANGED
            // that follows.
            artwork = null;
            return true;
        } finally {
            cursor.close();
        }
    }

    private String readPath(long id) {
        Cursor cursor = queryTrack(id);
        if (cursor == null) {
            return null;
        }
        try {
            // Reads only the path and leaves the current track's fields alone, because it is used
            // for the following track.
            return cursor.moveToFirst() ? cursor.getString(6) : null;
        } finally {
            cursor.close();
        }
    }

    private Cursor queryTrack(long id) {
        try {
            // Selects a single row by _ID. Any exception is logged and treated as a missing track.
            return getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, TRACK_COLUMNS,
                    MediaStore.Audio.Media._ID + "=?", new String[]{String.valueOf(id)}, null);
        } catch (Exception e) {
            ErrorLogger.logException(e);
            return null;
        }
    }

    private void clearTrack() {
        // -1 ids mark "no track"; the notification, scrobbling, favourites and ratings check for
        // this.
        audioId = artistId = albumId = -1;
        trackName = artistName = albumName = path = null;
        trackDuration = 0;
        artwork = null;
    }

    public long getAudioId() {
        return audioId;
    }

    public long getArtistId() {
        return artistId;
    }

    public long getAlbumId() {
        return albumId;
    }

    public String getTrackName() {
        return trackName;
    }

    public String getArtistName() {
        return artistName;
    }

    public String getAlbumName() {
        return albumName;
    }

    public String getPath() {
        return path;
    }

    public String getAlbumArtSource() {
        return albumId < 0 ? null : "content://media/external/audio/albumart/" + albumId;
    }

    // ---- favourites and play history (MusicDatabase), ratings ----

    public void toggleFavorite() {
        if (audioId >= 0) {
            MusicDatabase.getInstance(this).toggleFavorite(audioId);
            // META_CHANGED makes the clients redraw the favourite state. It also saves the queue
            // and reloads the art as side effects.
            notifyChange(META_CHANGED);
        }
    }

    public boolean isFavorite() {
        return audioId >= 0 && MusicDatabase.getInstance(this).isFavorite(audioId);
    }

    public void setRating(float rating) {
        if (audioId >= 0) {
            // Stored in the "ratings" preferences, keyed by the id as text. Example: id 42 becomes
            // key "42".
            getSharedPreferences("ratings", MODE_PRIVATE).edit().putFloat(String.valueOf(audioId), rating).apply();
        }
    }

    public float getRating() {
        // With no track, the key "-1" is read, which falls back to 0 unless something was stored
        // under it.
        return getSharedPreferences("ratings", MODE_PRIVATE).getFloat(String.valueOf(audioId), 0f);
    }

    // ---- clients ----

    /**
     * Tells the activities, widgets, notification, lock screen and scrobblers about a change.
     */
    private void notifyChange(String what) {
        Intent intent = new Intent(what);
        intent.putExtra("id", audioId);
        intent.putExtra("repeat_mode", repeatMode);
        intent.putExtra("shuffle_mode", shuffleMode);
        sendBroadcast(intent);
        AppWidgetLarge.getInstance().onMusicServiceEvent(this, what);
        AppWidgetExtraLargeAlternate.getInstance().onMusicServiceEvent(this, what);
        // Saved on every queue, track or mode change, so a later restore matches what clients last
        // saw.
        if (QUEUE_CHANGED.equals(what) || META_CHANGED.equals(what) || MODE_CHANGED.equals(what)) {
            saveQueue();
        }
        if (META_CHANGED.equals(what)) {
            // The task captures the id now, and ArtResult applies the art only if that id is still
            // current.
            artExecutor.execute(new ArtTask(audioId));
        }
        // The notification and lock screen follow only track and play-state changes.
        if (META_CHANGED.equals(what) || PLAYSTATE_CHANGED.equals(what)) {
            updateNotification();
            updateRemoteControlState();
        }
    }

    /**
     * The notification shows from the first play on, and goes with the track or the STOP action.
     */
    private void updateNotification() {
        // With no track, the notification is taken down.
        if (audioId < 0) {
            notificationController.cancelNotification();
            notificationShown = false;
            return;
        }
        // A paused track shows no notification until it has played once; after that the
        // notification stays while paused.
        if (!playing && !notificationShown) {
            return;
        }
        notificationShown = true;
        notificationController.updateNotification(albumName, artistName, trackName, artwork, playing,
                queue.getPositionText(showTotalTracks));
        // When paused, stopForeground(false) lets the service leave the foreground and keeps the
        // notification visible. With high_priority_mode on, it is not called.
        if (!playing && !highPriorityMode) {
            stopForeground(false);
        }
    }

    private void updateRemoteControlState() {
        // The speed is 1.0 even when paused; the state value tells the lock screen whether the
        // position advances.
        remoteControlClient.setPlaybackState(playing ? RemoteControlClient.PLAYSTATE_PLAYING
                : RemoteControlClient.PLAYSTATE_PAUSED, position(), 1.0f);
    }

    private void updateRemoteControlMetadata(Bitmap lockScreenArt) {
        // editMetadata(true) clears earlier values, so when lockScreenArt is null the previous
        // track's art is removed.
        RemoteControlClient.MetadataEditor editor = remoteControlClient.editMetadata(true);
        editor.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, trackName);
        editor.putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, artistName);
        editor.putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, albumName);
        editor.putLong(MediaMetadataRetriever.METADATA_KEY_DURATION, trackDuration);
        if (lockScreenArt != null) {
            editor.putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK,
                    lockScreenArt.copy(lockScreenArt.getConfig(), false));
        }
        editor.apply();
        updateRemoteControlState();
    }

    private void scrobble(int state) {
        if (!supportPlugin || audioId < 0) {
            return;
        }
        // Durations go out in seconds: 215000 ms becomes 215.
        PlayStateNotifier.sendPlayState(this, state, artistName, albumName, trackName, trackDuration / 1000,
                getPackageName());
        ScrobblerNotifier.notifyMusicStatus(this, playing, artistName, albumName, trackName,
                trackDuration / 1000);
    }

    // ---- artwork ----

    /**
     * Loads the current track's art for a widget view: blurred with blur_album_art_widget, the
     * artist's image with use_artist_image_widget. The callback may get null.
     */
    public void loadArtwork(int viewId, int width, int height, ArtworkCallback callback) {
        // The size is set on the shared manager before each request, so it applies to that
        // request.
        ArtworkManager.getInstance().setSize(width, height).requestArtwork(this, viewId, callback);
    }

    public Bitmap blurArtwork(BlurParams params) {
        Bitmap bitmap = loadArtworkBitmap(useArtistImageWidget, params.width, params.height);
        // Blurred only when blur_album_art_widget is on; a null bitmap passes through unchanged.
        return bitmap != null && blurAlbumArtWidget ? StackBlur.blur(bitmap, params) : bitmap;
    }

    /**
     * Runs off the main thread. Null when the track has no art.
     */
    private Bitmap loadArtworkBitmap(boolean artistImage, int width, int height) {
        if (audioId < 0) {
            return null;
        }
        // The artist image URI comes from the artist id and name. The song URI also uses the
        // artwork option, path and album-art source.
        String uri = artistImage ? ArtUtils.getArtistArtUri(artistId, artistName)
                : ArtUtils.getSongArtUri(Preferences.getInstance(this).isArtworkOptionEnabled(), audioId,
                artistName, albumName, path, getAlbumArtSource());
        try {
            return us.zalmenix.tubeplayer.artwork2.ArtworkManager.getInstance(this).getPicasso().load(uri)
                    .resize(Math.max(width, 1), Math.max(height, 1)).centerCrop().get();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Loads the art of track id for the notification and the lock screen.
     */
    private final class ArtTask implements Runnable {
        private final long id;

        ArtTask(long id) {
            this.id = id;
        }

        @Override
        public void run() {
            // Notification art is always the album or song art at 256x256.
            final Bitmap art = loadArtworkBitmap(false, 256, 256);
            // When lock_screen_album_art is off, the lock screen gets no art. Otherwise it gets
            // the artist image or reuses the song art.
            Bitmap lock = !lockScreenAlbumArt ? null
                    : useArtistImageLockScreen ? loadArtworkBitmap(true, 256, 256) : art;
            if (lock != null && blurAlbumArtLockScreen) {
                // Only the lock-screen copy is blurred; the notification keeps the sharp art.
                lock = StackBlur.blur(lock, new BlurParams(256, 256));
            }
            final Bitmap lockScreenArt = lock;
            // After onDestroy has shut the executor down, no result is posted.
            if (!artExecutor.isShutdown()) {
                handler.post(new ArtResult(id, art, lockScreenArt));
            }
        }
    }

    private final class ArtResult implements Runnable {
        private final long id;
        private final Bitmap art, lockScreenArt;

        ArtResult(long id, Bitmap art, Bitmap lockScreenArt) {
            this.id = id;
            this.art = art;
            this.lockScreenArt = lockScreenArt;
        }

        @Override
        public void run() {
            // A result for a track that is no longer current is dropped. For example, art for id 7
            // that arrives after a skip to id 9 is ignored.
            if (id == audioId) {
                artwork = art;
                updateNotification();
                updateRemoteControlMetadata(lockScreenArt);
            }
        }
    }

    // ---- settings ----

    private void loadSettings() {
        Preferences p = Preferences.getInstance(this);
        setBoolPref("stop_after_each_song", p.stopAfterEachSong());
        setBoolPref("pause_on_phone_call", p.pauseOnPhoneCall());
        setBoolPref("resume_after_phone_call", p.resumeAfterPhoneCall());
        setBoolPref("use_artist_image_lock_screen", p.useArtistImageLockScreen());
        setBoolPref("ignore_other_apps", p.ignoreOtherApps());
        setBoolPref("blur_album_art_lock_screen", p.blurAlbumArtLockScreen());
        setBoolPref("blur_album_art_widget", p.blurAlbumArtWidget());
        setBoolPref("use_artist_image_widget", p.useArtistImageWidget());
        setBoolPref("enable_lockscreen", p.enableLockscreen());
        setBoolPref("lock_screen_album_art", p.lockScreenAlbumArt());
        setBoolPref("pause_on_disconnect", p.pauseOnDisconnect());
        setBoolPref("obey_headset", p.obeyHeadset());
        setBoolPref("pause_on_focus_lost", p.pauseOnFocusLost());
        // Read with an explicit default of true, unlike most keys.
        setBoolPref("high_priority_mode", p.getBoolean("high_priority_mode", true));
        setBoolPref("resume_on_connect", p.resumeOnConnect());
        setBoolPref("pause_on_bluetooth_disconnect", p.getBoolean("pause_on_bluetooth_disconnect", true));
        setBoolPref("flip_to_pause", p.flipToPause());
        setBoolPref("shake", p.shakeEnabled());
        // play_random is on only when isProVersion is true and the setting is set.
        setBoolPref("play_random", p.isProVersion() && p.getBoolean("play_random", false));
        setBoolPref("support_plugin", p.supportPlugin());
        setBoolPref("previous", p.previousBehaviour());
        setBoolPref("show_total_tracks", p.showTotalTracks());
        setIntPref("cross_fade_songs", p.crossFadeSongs());
        setIntPref("cross_fade", p.crossFade());
        setIntPref("gapless", p.getInt(PlaybackDefaults.getGaplessKey(), 0));
        setIntPref("service_timeout", p.serviceTimeout());
        setIntPref("previous_track_button", p.previousTrackButton());
        // Read as a string, and parsed in setStringPref.
        setStringPref("cross_fade_duration", p.getString("cross_fade_duration", "1000"));
        setFloatPref("flip_threshold", p.flipThreshold());
        setFloatPref("headset_connect_volume", p.headsetConnectVolume());
        setFloatPref("shake_threshold", p.shakeThreshold());
    }

    /**
     * Unknown keys are ignored. Keys such as tint_notification do not use value and only reload
     * the notification settings.
     */
    public void setBoolPref(String key, boolean value) {
        switch (key) {
            case "stop_after_each_song": stopAfterEachSong = value; break;
            case "pause_on_phone_call": pauseOnPhoneCall = value; break;
            case "resume_after_phone_call": resumeAfterPhoneCall = value; break;
            case "ignore_other_apps":
                ignoreOtherApps = value;
                if (value) {
                    // Turning it on releases any focus held; startPlayer no longer requests focus
                    // and FocusListener ignores changes.
                    audioManager.abandonAudioFocus(focusListener);
                }
                break;
            case "pause_on_disconnect": pauseOnDisconnect = value; break;
            case "obey_headset": obeyHeadset = value; break;
            case "pause_on_focus_lost": pauseOnFocusLost = value; break;
            case "resume_on_connect": resumeOnConnect = value; break;
            case "pause_on_bluetooth_disconnect": pauseOnBluetoothDisconnect = value; break;
            case "play_random": playRandom = value; break;
            case "support_plugin": supportPlugin = value; break;
            case "previous": previousRestarts = value; break;
            // The sensor is registered again so that it runs only while one of the two features is
            // on.
            case "flip_to_pause": flipToPause = value; updateSensorListener(); break;
            case "shake": shake = value; updateSensorListener(); break;
            case "high_priority_mode": highPriorityMode = value; updateNotification(); break;
            case "show_total_tracks": showTotalTracks = value; updateNotification(); break;
            case "tint_notification":
                notificationController.loadSettings(this);
                updateNotification();
                break;
            case "use_artist_image_widget": useArtistImageWidget = value; updateWidgets(); break;
            case "blur_album_art_widget": blurAlbumArtWidget = value; updateWidgets(); break;
            case "enable_lockscreen":
                enableLockscreen = value;
                // Null while loadSettings runs; onCreate registers the client afterwards.
                if (remoteControlClient != null) {
                    if (value) {
                        audioManager.registerRemoteControlClient(remoteControlClient);
                    } else {
                        audioManager.unregisterRemoteControlClient(remoteControlClient);
                    }
                }
                break;
            // The lock-screen art is reloaded so the new setting shows at once.
            case "lock_screen_album_art": lockScreenAlbumArt = value; refreshArt(); break;
            case "blur_album_art_lock_screen": blurAlbumArtLockScreen = value; refreshArt(); break;
            case "use_artist_image_lock_screen": useArtistImageLockScreen = value; refreshArt(); break;
            default:
                break;
        }
    }

    public void setIntPref(String key, int value) {
        switch (key) {
            case "cross_fade_songs": crossFadeSongs = value; break;
            // gapless and cross_fade decide whether a next player is opened at all, so it is
            // rebuilt.
            case "cross_fade": crossFade = value; prepareNextPlayer(); break;
            case "gapless": gapless = value; prepareNextPlayer(); break;
            // Reschedules with the new timeout; 0 cancels the pending stop.
            case "service_timeout": serviceTimeout = value; scheduleIdleStop(); break;
            case "previous_track_button": previousTrackButton = value; break;
            case "invert_notification":
                notificationController.loadSettings(this);
                updateNotification();
                break;
            case "theme_color_new":
            case "accent_color":
                updateWidgets();
                updateNotification();
                break;
            default:
                break;
        }
    }

    public void setFloatPref(String key, float value) {
        switch (key) {
            case "flip_threshold": flipThreshold = value; break;
            case "shake_threshold": shakeThreshold = value; break;
            case "headset_connect_volume": headsetConnectVolume = value; break;
            default:
                break;
        }
    }

    public void setStringPref(String key, String value) {
        if ("cross_fade_duration".equals(key)) {
            try {
                // Example: "1500" gives 1500 ms, and "abc" falls back to 1000.
                crossFadeDuration = Integer.parseInt(value);
            } catch (NumberFormatException e) {
                crossFadeDuration = 1000;
            }
        }
    }

    private void updateWidgets() {
        // Sending META_CHANGED makes the widgets redraw with the new art settings.
        AppWidgetLarge.getInstance().onMusicServiceEvent(this, META_CHANGED);
        AppWidgetExtraLargeAlternate.getInstance().onMusicServiceEvent(this, META_CHANGED);
    }

    private void refreshArt() {
        // Skipped while loadSettings runs in onCreate, when the client does not exist yet, and
        // after shutdown.
        if (remoteControlClient != null && !artExecutor.isShutdown()) {
            artExecutor.execute(new ArtTask(audioId));
        }
    }

    private void updateSensorListener() {
        SensorManager sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        // Unregistering first means that toggling the settings never registers the listener twice.
        sensorManager.unregisterListener(sensorListener);
        if (flipToPause || shake) {
            sensorManager.registerListener(sensorListener,
                    sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
        }
    }

    // ---- sleep timer ----

    public boolean isSleepTimerActive() {
        return sleepTimerActive;
    }

    /**
     * Pauses after minutes; with letSongComplete, at the end of the song playing then.
     */
    public void startSleepTimer(int minutes, boolean letSongComplete) {
        // Starting a timer replaces any earlier one.
        cancelSleepTimer();
        sleepTimerActive = true;
        // arg1 carries letSongComplete. Example: 30 minutes gives 1800000 ms; the long 60000L
        // keeps large values from overflowing int.
        handler.sendMessageDelayed(handler.obtainMessage(MSG_SLEEP, letSongComplete ? 1 : 0, 0),
                minutes * 60000L);
    }

    public void cancelSleepTimer() {
        handler.removeMessages(MSG_SLEEP);
        sleepTimerActive = false;
        // Also drops a pending pause at the end of the song.
        pauseAfterSong = false;
    }

    private void sleepTimerDone() {
        // Acts only when a sleep timer was waiting for the song to end; stop_after_each_song
        // leaves the timer alone.
        if (pauseAfterSong) {
            pauseAfterSong = false;
            sleepTimerActive = false;
        }
    }

    // ---- equalizer and effects ----

    /**
     * Each new audio session gets its effects again, with the saved values and switches.
     */
    private void setupEffects(int sessionId) {
        // Effects are tied to one audio session, so those of the previous player are released
        // first.
        releaseEffects();
        PresetDatabase presets = PresetDatabase.getInstance(this);
        try {
            equalizer = new Equalizer(0, sessionId);
            // Saved levels map to millibels as (level - 16) * 100: level 16 gives 0, level 31
            // gives 1500, and 0 or below gives -1500. Each level goes to the band containing its
            // bar's frequency.
            if (presets.hasLevels()) {
                int[] levels = presets.getLevels();
                for (int i = 0; i < Math.min(levels.length, BAR_FREQUENCIES.length); i++) {
                    equalizer.setBandLevel(equalizer.getBand(BAR_FREQUENCIES[i]),
                            (short) (levels[i] <= 0 ? -1500 : (levels[i] - 16) * 100));
                }
            }
            // The switch comes from servicePrefs, so a new session keeps the user's on or off
            // choice.
            equalizer.setEnabled(servicePrefs.getBoolean("equalizer_enabled", false));
        } catch (Exception e) {
            // A failure leaves equalizer null, and the equalizer setters then do nothing.
            equalizer = null;
        }
        // Without saved values, all four are 0: zero strength, reverb index 0 and zero loudness
        // gain.
        int[] effects = presets.hasEffects() ? presets.getEffects() : new int[4];
        try {
            bassBoost = new BassBoost(0, sessionId);
            bassBoost.setStrength((short) effects[0]);
            bassBoost.setEnabled(servicePrefs.getBoolean("bass_boost_enabled", false));
        } catch (Exception e) {
            bassBoost = null;
        }
        try {
            reverb = new PresetReverb(0, sessionId);
            // An out-of-range index falls back to index 0. Example: effects[1] = 2 selects preset
            // 3.
            reverb.setPreset(REVERB_PRESETS[effects[1] >= 0 && effects[1] < REVERB_PRESETS.length ? effects[1] : 0]);
            reverb.setEnabled(servicePrefs.getBoolean("reverb_enabled", false));
        } catch (Exception e) {
            reverb = null;
        }
        try {
            virtualizer = new Virtualizer(0, sessionId);
            virtualizer.setStrength((short) effects[2]);
            virtualizer.setEnabled(servicePrefs.getBoolean("virtualizer_enabled", false));
        } catch (Exception e) {
            virtualizer = null;
        }
        try {
            loudness = new LoudnessEnhancer(sessionId);
            // LoudnessEnhancer takes its target gain in millibels.
            loudness.setTargetGain(effects[3]);
            loudness.setEnabled(servicePrefs.getBoolean("loudness_enabled", false));
        } catch (Exception e) {
            loudness = null;
        }
    }

    private void releaseEffects() {
        // All five are released and set to null, and effects that failed to create are skipped.
        for (AudioEffect effect : new AudioEffect[]{equalizer,
                bassBoost, reverb, virtualizer, loudness}) {
            if (effect != null) {
                effect.release();
            }
        }
        equalizer = null;
        bassBoost = null;
        reverb = null;
        virtualizer = null;
        loudness = null;
    }

    /**
     * With no equalizer yet (no song prepared) band 0, whose level setBandLevel then skips.
     */
    public int getBand(int frequency) {
        return equalizer != null ? equalizer.getBand(frequency) : 0;
    }

    public void setBandLevel(int band, int level) {
        if (equalizer != null) {
            // Does nothing before the first prepared track; the level is not saved here.
            equalizer.setBandLevel((short) band, (short) level);
        }
    }

    public boolean isEqualizerEnabled() {
        return servicePrefs.getBoolean("equalizer_enabled", false);
    }

    public void setEqualizerEnabled(boolean enabled) {
        // The switch is saved so the next session's setupEffects applies it, and it is also
        // applied to the live effect if one exists.
        servicePrefs.edit().putBoolean("equalizer_enabled", enabled).apply();
        if (equalizer != null) {
            equalizer.setEnabled(enabled);
        }
    }

    public void setBassBoostStrength(int strength) {
        if (bassBoost != null) {
            // Strengths, gains and presets change only the live effect; setupEffects takes them
            // from PresetDatabase for each new session.
            bassBoost.setStrength((short) strength);
        }
    }

    public void setVirtualizerStrength(int strength) {
        if (virtualizer != null) {
            virtualizer.setStrength((short) strength);
        }
    }

    public void setLoudnessGain(int gain) {
        if (loudness != null) {
            loudness.setTargetGain(gain);
        }
    }

    public void setReverbPreset(int preset) {
        if (reverb != null) {
            reverb.setPreset((short) preset);
        }
    }

    public boolean isBassBoostEnabled() {
        return servicePrefs.getBoolean("bass_boost_enabled", false);
    }

    public void setBassBoostEnabled(boolean enabled) {
        servicePrefs.edit().putBoolean("bass_boost_enabled", enabled).apply();
        if (bassBoost != null) {
            bassBoost.setEnabled(enabled);
        }
    }

    public boolean isVirtualizerEnabled() {
        return servicePrefs.getBoolean("virtualizer_enabled", false);
    }

    public void setVirtualizerEnabled(boolean enabled) {
        servicePrefs.edit().putBoolean("virtualizer_enabled", enabled).apply();
        if (virtualizer != null) {
            virtualizer.setEnabled(enabled);
        }
    }

    public boolean isReverbEnabled() {
        return servicePrefs.getBoolean("reverb_enabled", false);
    }

    public void setReverbEnabled(boolean enabled) {
        servicePrefs.edit().putBoolean("reverb_enabled", enabled).apply();
        if (reverb != null) {
            reverb.setEnabled(enabled);
        }
    }

    public boolean isLoudnessEnabled() {
        return servicePrefs.getBoolean("loudness_enabled", false);
    }

    public void setLoudnessEnabled(boolean enabled) {
        servicePrefs.edit().putBoolean("loudness_enabled", enabled).apply();
        if (loudness != null) {
            loudness.setEnabled(enabled);
        }
    }

    // ---- storage and saved state ----

    private void saveQueue() {
        SharedPreferences.Editor editor = servicePrefs.edit();
        // Blanked first in the same edit; any key that saveState writes afterwards in this edit
        // takes its value.
        editor.putString("queue", "");
        queue.saveState(editor);
        // Ties the saved queue to the current storage, for restoreState.
        editor.putInt("cardid", storageId);
        if (player != null) {
            // a released player (the storage ejected) keeps the position saved before
            editor.putInt("seekpos", position());
        }
        editor.putInt("repeatmode", repeatMode);
        editor.putInt("shufflemode", shuffleMode);
        // apply() writes asynchronously and does not block the caller.
        editor.apply();
    }

    /**
     * Restores the saved queue when it belongs to the storage now mounted.
     */
    private void reloadQueue() {
        // Modes are restored and the entry opened paused at the saved position only when
        // restoreState returns more than 1 and the queue is not empty.
        if (queue.restoreState(servicePrefs, storageId) > 1 && queue.size() > 0) {
            repeatMode = servicePrefs.getInt("repeatmode", 0);
            shuffleMode = servicePrefs.getInt("shufflemode", 0);
            prepareTrack(servicePrefs.getInt("seekpos", 0), false);
        }
        // Sent even when nothing was restored, so clients and widgets draw the current state.
        notifyChange(QUEUE_CHANGED);
        notifyChange(META_CHANGED);
    }

    int readStorageId() {
        Cursor cursor = null;
        try {
            // The first column of the first row is the id; any failure or a missing row gives -1.
            cursor = getContentResolver().query(Uri.parse("content://media/external/fs_id"), null, null, null,
                    null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getInt(0);
            }
        } catch (Exception e) {
            // No storage id on this device.
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return -1;
    }

    /**
     * Saves the queue and lets go of the files on the ejected storage.
     */
    void onStorageEjected() {
        // Saved while the player still exists, so the position is kept. The later saves at stop
        // keep it too, as the comment in saveQueue notes.
        saveQueue();
        stopPlayback(true, true);
        // Clears the fields that still point at files on the ejected storage.
        clearTrack();
    }

    private void notifyQueueChanged() {
        notifyChange(QUEUE_CHANGED);
        notifyChange(META_CHANGED);
    }

    /**
     * Static entry points let other classes of the package reach these private methods through a
     * service reference.
     */
    static void notifyQueueChanged(MusicService service) {
        service.notifyQueueChanged();
    }

    static void reloadQueue(MusicService service) {
        service.reloadQueue();
    }

    /**
     * With service_timeout minutes set, a paused and unbound service stops itself after them.
     */
    private void scheduleIdleStop() {
        handler.removeMessages(MSG_IDLE);
        // Example: a service_timeout of 10 schedules the stop after 600000 ms. It is scheduled
        // only while paused and unbound.
        if (serviceTimeout > 0 && !playing && !bound) {
            handler.sendEmptyMessageDelayed(MSG_IDLE, serviceTimeout * 60000L);
        }
    }

    private final class PlaybackHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SLEEP:
                    // With letSongComplete and a track playing, the pause is left to onTrackEnded
                    // and the timer stays active until then. Otherwise it pauses now.
                    if (msg.arg1 == 1 && playing) {
                        pauseAfterSong = true;
                    } else {
                        sleepTimerActive = false;
                        pause();
                    }
                    break;
                case MSG_IDLE:
                    // Checked again when the message fires, since playback or a bind may have
                    // begun since it was scheduled.
                    if (!playing && !bound) {
                        saveQueue();
                        stopSelf(startId);
                    }
                    break;
                case MSG_FADE:
                    fadeStep++;
                    // Example: a crossFadeDuration of 1000 raises the level by 50 / 1000 = 0.05
                    // per step, so it reaches 1 after 20 steps of 50 ms. The Math.max keeps the
                    // divisor at 50 or more, so a duration of 0 completes in one step.
                    float level = Math.min(1f, fadeStep * 50f / Math.max(crossFadeDuration, 50));
                    if (player != null && !ducked) {
                        player.setVolume(volume * level, volume * level);
                    }
                    if (fadingPlayer != null) {
                        // The fading track gets the complement, so the two volumes always add up
                        // to the user volume.
                        fadingPlayer.setVolume(volume * (1f - level), volume * (1f - level));
                    }
                    if (level < 1f) {
                        sendEmptyMessageDelayed(MSG_FADE, 50);
                    } else {
                        // At level 1, the faded-out player is released.
                        finishCrossFade();
                    }
                    break;
                case MSG_PROGRESS:
                    // Runs every 500 ms while playing and stops once playing is false.
                    checkCrossFade();
                    if (playing) {
                        sendEmptyMessageDelayed(MSG_PROGRESS, 500);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private final class PlayerListener implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
        @Override
        public void onCompletion(MediaPlayer mp) {
            // Completions from other players are ignored; in a gapless chain the next player is
            // already playing when the current one ends.
            if (mp == player) {
                onTrackEnded(mp);
            }
        }

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            if (mp == player) {
                // Returning true marks the error as handled, so MediaPlayer does not also call
                // onCompletion.
                stopPlayback(false, true);
            }
            return true;
        }
    }

    /**
     * Pauses for other apps' audio unless ignore_other_apps; pause_on_focus_lost pauses on a lasting
     * loss too, else the volume only ducks.
     */
    private final class FocusListener implements AudioManager.OnAudioFocusChangeListener {
        @Override
        public void onAudioFocusChange(int focusChange) {
            if (ignoreOtherApps) {
                return;
            }
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_LOSS:
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    // A transient loss always pauses. A lasting loss pauses only with
                    // pause_on_focus_lost; otherwise it falls through and only ducks.
                    if (playing && (pauseOnFocusLost || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)) {
                        pause();
                        // Only a transient loss marks playback for resuming on the next gain.
                        pausedByFocusLoss = focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT;
                        break;
                    }
                // Ducking drops to a fifth: a volume of 0.8 plays at 0.16.
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    if (player != null) {
                        ducked = true;
                        player.setVolume(volume * 0.2f, volume * 0.2f);
                    }
                    break;
                case AudioManager.AUDIOFOCUS_GAIN:
                    // Undoes ducking, and resumes only what a transient loss paused.
                    ducked = false;
                    if (player != null) {
                        player.setVolume(volume, volume);
                    }
                    if (pausedByFocusLoss) {
                        play();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private final class PhoneListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            // Ringing and off-hook both count as a call.
            if (state != TelephonyManager.CALL_STATE_IDLE) {
                if (pauseOnPhoneCall && playing) {
                    pause();
                    pausedByCall = true;
                }
            } else if (pausedByCall && resumeAfterPhoneCall) {
                play();
            }
        }
    }

    /**
     * flip_to_pause: face down (flip_threshold in g) pauses. shake: a shake harder than
     * shake_threshold (in g) skips.
     */
    private final class SensorListener implements SensorEventListener {
        private long lastShake;

        @Override
        public void onSensorChanged(SensorEvent event) {
            float x = event.values[0], y = event.values[1], z = event.values[2];
            if (flipToPause) {
                // Example: with a threshold of 0.8, z = -9.5 gives about -0.97 g, which is below
                // -0.8, so the phone is face down.
                boolean faceDown = z / SensorManager.GRAVITY_EARTH < -flipThreshold;
                // Pauses only on the change to face down, not on every reading while face down.
                if (faceDown && !flipped && playing) {
                    pause();
                }
                flipped = faceDown;
            }
            if (shake && playing) {
                // The magnitude of acceleration in g is about 1 at rest, so the threshold needs to
                // be above 1 to ignore stillness.
                double force = Math.sqrt(x * x + y * y + z * z) / SensorManager.GRAVITY_EARTH;
                // Timestamps are in nanoseconds, so skips are at least one second apart.
                if (force > shakeThreshold && event.timestamp - lastShake > 1000000000L) {
                    lastShake = event.timestamp;
                    next();
                }
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    }

    private final class ServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (AppWidgetLarge.CMDAPPWIDGETUPDATE.equals(action)) {
                // The ids come from the intent extra appWidgetIds.
                AppWidgetLarge.getInstance().updateViews(MusicService.this,
                        intent.getIntArrayExtra("appWidgetIds"));
            } else if (AppWidgetExtraLargeAlternate.CMDAPPWIDGETUPDATE.equals(action)) {
                AppWidgetExtraLargeAlternate.getInstance().updateViews(MusicService.this,
                        intent.getIntArrayExtra("appWidgetIds"));
            } else if ("MusicService.REFRESH".equals(action)) {
                // Re-reads the current track's metadata from MediaStore; widgets and art refresh
                // only if the row is still there.
                if (audioId >= 0 && readTrack(audioId)) {
                    updateWidgets();
                    refreshArt();
                }
            } else if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(action)) {
                if (pauseOnDisconnect && playing) {
                    pause();
                    pausedByUnplug = true;
                }
            } else if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
                // The sticky headset state delivered on registration is ignored, so starting the
                // service neither pauses nor changes the volume.
                if (isInitialStickyBroadcast()) {
                    return;
                }
                // State 1 means plugged in. Only an unplug-triggered pause is resumed here.
                if (intent.getIntExtra("state", 0) == 1) {
                    if (headsetConnectVolume > 0) {
                        setVolume(headsetConnectVolume);
                    }
                    if (resumeOnConnect && pausedByUnplug) {
                        play();
                    }
                } else if (pauseOnDisconnect && playing) {
                    pause();
                    pausedByUnplug = true;
                }
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                if (pauseOnBluetoothDisconnect && playing) {
                    pause();
                }
            } else {
                // The remaining registered actions, TOGGLEPLAYPAUSE, NEXT and PREV, go to
                // handleCommand.
                handleCommand(action);
            }
        }
    }

    /**
     * The binder handed to clients; every call goes to the service.
     */
    private static final class ServiceStub extends IMusicService.Stub {
        /**
         * Every method forwards straight to the service with no locking of its own, relying on the
         * service's synchronized blocks.
         */
        private final MusicService service;

        ServiceStub(MusicService service) {
            this.service = service;
        }

        @Override public void open(long[] list, int action, int position) { service.open(list, action, position); }
        @Override public void play() { service.play(); }
        @Override public void pause() { service.pause(); }
        @Override public void stop() { service.stop(); }
        @Override public void togglePause() { service.togglePause(); }
        @Override public void next() { service.next(); }
        @Override public void prev() { service.prev(); }
        @Override public void setQueuePosition(int index) { service.setQueuePosition(index); }
        @Override public int position() { return service.position(); }
        @Override public int duration() { return service.duration(); }
        @Override public void seek(int position) { service.seek(position); }
        @Override public boolean isPlaying() { return service.isPlaying(); }
        @Override public long[] getQueue() { return service.getQueue(); }
        @Override public int getQueueSize() { return service.getQueueSize(); }
        @Override public int getQueuePosition() { return service.getQueuePosition(); }
        @Override public int moveQueueItem(int from, int to) { return service.moveQueueItem(from, to); }
        @Override public int removeTrack(long id, boolean force) { return service.removeTrack(id, force); }
        @Override public void removeFromQueue(long id, int position) { service.removeFromQueue(id, position); }
        @Override public void clearQueue() { service.clearQueue(); }
        @Override public long getAudioId() { return service.getAudioId(); }
        @Override public long getArtistId() { return service.getArtistId(); }
        @Override public long getAlbumId() { return service.getAlbumId(); }
        @Override public String getTrackName() { return service.getTrackName(); }
        @Override public String getArtistName() { return service.getArtistName(); }
        @Override public String getAlbumName() { return service.getAlbumName(); }
        @Override public String getPath() { return service.getPath(); }
        @Override public String getAlbumArtSource() { return service.getAlbumArtSource(); }
        @Override public int getShuffleMode() { return service.getShuffleMode(); }
        @Override public int getRepeatMode() { return service.getRepeatMode(); }
        @Override public void cycleRepeat() { service.cycleRepeat(); }
        @Override public void toggleShuffle() { service.toggleShuffle(); }
        @Override public void setVolume(float volume) { service.setVolume(volume); }
        @Override public float getVolume() { return service.getVolume(); }
        @Override public void toggleFavorite() { service.toggleFavorite(); }
        @Override public boolean isFavorite() { return service.isFavorite(); }
        @Override public void setRating(float rating) { service.setRating(rating); }
        @Override public float getRating() { return service.getRating(); }
        @Override public void setBoolPref(String key, boolean value) { service.setBoolPref(key, value); }
        @Override public void setIntPref(String key, int value) { service.setIntPref(key, value); }
        @Override public void setFloatPref(String key, float value) { service.setFloatPref(key, value); }
        @Override public void setStringPref(String key, String value) { service.setStringPref(key, value); }
        @Override public boolean isSleepTimerActive() { return service.isSleepTimerActive(); }
        @Override public void startSleepTimer(int minutes, boolean letSongComplete) { service.startSleepTimer(minutes, letSongComplete); }
        @Override public void cancelSleepTimer() { service.cancelSleepTimer(); }
        @Override public int getBand(int frequency) { return service.getBand(frequency); }
        @Override public void setBandLevel(int band, int level) { service.setBandLevel(band, level); }
        @Override public boolean isEqualizerEnabled() { return service.isEqualizerEnabled(); }
        @Override public void setEqualizerEnabled(boolean enabled) { service.setEqualizerEnabled(enabled); }
        @Override public void setBassBoostStrength(int strength) { service.setBassBoostStrength(strength); }
        @Override public void setVirtualizerStrength(int strength) { service.setVirtualizerStrength(strength); }
        @Override public void setLoudnessGain(int gain) { service.setLoudnessGain(gain); }
        @Override public void setReverbPreset(int preset) { service.setReverbPreset(preset); }
        @Override public boolean isBassBoostEnabled() { return service.isBassBoostEnabled(); }
        @Override public void setBassBoostEnabled(boolean enabled) { service.setBassBoostEnabled(enabled); }
        @Override public boolean isVirtualizerEnabled() { return service.isVirtualizerEnabled(); }
        @Override public void setVirtualizerEnabled(boolean enabled) { service.setVirtualizerEnabled(enabled); }
        @Override public boolean isReverbEnabled() { return service.isReverbEnabled(); }
        @Override public void setReverbEnabled(boolean enabled) { service.setReverbEnabled(enabled); }
        @Override public boolean isLoudnessEnabled() { return service.isLoudnessEnabled(); }
        @Override public void setLoudnessEnabled(boolean enabled) { service.setLoudnessEnabled(enabled); }
    }
}

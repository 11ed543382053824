/*
 * Gives the UI a static handle on the playback service. bindToService starts the service, binds a
 * wrapper of the activity and records the wrapper with its ServiceBinder. When the connection
 * comes up, ServiceBinder stores the remote interface in the shared musicService field, which
 * every other method reads. Each call forwards to that interface and returns a fixed neutral value
 * (0, -1, false, null, an empty array or 1f) when no service is bound or the remote call throws
 * RemoteException. unbindFromService undoes one binding and clears the field once none remain.
 */
package us.zalmenix.tubeplayer.utils;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.MediaStore;

import java.io.File;
import java.util.WeakHashMap;

import us.music.utils.QueueUtils;
import us.zalmenix.tubeplayer.service.IMusicService;
import us.zalmenix.tubeplayer.service.MusicService;

/**
 * Static client of the playback service: bindToService binds an activity, and every other call
 * goes to the bound service (answering a neutral value while none is bound).
 */
public final class MusicUtils {

    /**
     * Shared by every binding: it is set on connect and cleared on disconnect or when the last
     * binding is undone. While it is null, every call takes its fallback path.
     */
    private static IMusicService musicService;
    /**
     * Maps each binding's ContextWrapper to its connection. Keys are held weakly, so an entry
     * lasts while its ServiceToken keeps the wrapper reachable.
     */
    private static final WeakHashMap<Context, ServiceBinder> connectionMap = new WeakHashMap<>();

    /**
     * The binding of one activity, handed back to unbindFromService.
     */
    public static final class ServiceToken {
        /**
         * This wrapper is the key the binding was stored under.
         */
        final ContextWrapper wrappedContext;

        ServiceToken(ContextWrapper context) {
            wrappedContext = context;
        }
    }

    /**
     * Starts the service and binds activity to it; callback hears of the connection after the
     * facade has taken the binder.
     */
    public static ServiceToken bindToService(Activity activity, ServiceConnection callback, Intent launchIntent) {
        // A child activity is replaced by its parent, so the binding lives on the outer activity.
        Activity realActivity = activity.getParent() != null ? activity.getParent() : activity;
        // A fresh wrapper on each call gives each binding its own map key, even for the same
        // activity.
        ContextWrapper contextWrapper = new ContextWrapper(realActivity);
        // Starting the service first keeps it running after every client unbinds. bindService with
        // flags 0 does not create the service itself.
        contextWrapper.startService(new Intent(contextWrapper, MusicService.class));
        ServiceBinder binder = new ServiceBinder(callback);
        // On failure nothing is stored and null is returned; the service stays started but
        // unbound.
        if (contextWrapper.bindService(new Intent(contextWrapper, MusicService.class), binder, 0)) {
            connectionMap.put(contextWrapper, binder);
            return new ServiceToken(contextWrapper);
        }
        return null;
    }

    public static void unbindFromService(ServiceToken token) {
        // A null token, as returned by a failed bind, is ignored.
        if (token == null) {
            return;
        }
        // The entry is removed first, so a second unbind with the same token does nothing.
        ServiceBinder binder = connectionMap.remove(token.wrappedContext);
        if (binder == null) {
            return;
        }
        token.wrappedContext.unbindService(binder);
        // musicService is cleared only when no bindings remain, so other activities keep a working
        // handle.
        if (connectionMap.isEmpty()) {
            musicService = null;
        }
    }

    /**
     * Sits between the platform and the caller's ServiceConnection, so the shared handle is
     * updated around the caller's callback.
     */
    private static final class ServiceBinder implements ServiceConnection {
        private final ServiceConnection callback;

        ServiceBinder(ServiceConnection callback) {
            this.callback = callback;
        }

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Set before the callback runs, so the callback can already use the MusicUtils
            // methods.
            musicService = IMusicService.Stub.asInterface(service);
            if (callback != null) {
                callback.onServiceConnected(className, service);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // The callback runs before the handle is cleared, so it still sees the old value
            // during its call.
            if (callback != null) {
                callback.onServiceDisconnected(className);
            }
            musicService = null;
        }
    }

    /**
     * action: 0 plays ids from position, 1 plays them next, 2 adds them to the queue, 3 plays them
     * shuffled.
     */
    public static void playTracks(long[] ids, int action, int position) {
        if (musicService != null) {
            try {
                // action and position are passed on unchanged. With no service bound, the request
                // is dropped rather than kept for later.
                musicService.open(ids, action, position);
            } catch (RemoteException ignored) {
            }
        }
    }

    /**
     * Adds ids to the end of the queue.
     */
    public static void queueIds(Activity activity, long[] ids) {
        // Action 2 of playTracks appends the ids; the call is dropped while no service is bound.
        playTracks(ids, 2, 2);
    }

    public static void playFolder(Activity activity, String path, int action) {
        // Song ids for the folder path come from QueueUtils and play from the start of that list
        // (position 0).
        playTracks(QueueUtils.getFolderSongIds(activity, path), action, 0);
    }

    public static void addFolder(Activity activity, String path, int action, int position) {
        // Same as playFolder, except that the start position comes from the caller.
        playTracks(QueueUtils.getFolderSongIds(activity, path), action, position);
    }

    /**
     * Takes the tracks out of the queue, deletes their files and media store rows, then tells the
     * lists to reload.
     */
    public static void deleteTracks(Activity activity, long[] ids) {
        // Null or empty ids leave the queue, the files and the media store untouched.
        if (ids == null || ids.length == 0) {
            return;
        }
        // Builds one placeholder per id; e.g. ids {5, 9} give the selection _id IN (?,?) with args
        // {"5", "9"}, used for both the query and the delete.
        StringBuilder selection = new StringBuilder(MediaStore.Audio.Media._ID + " IN (");
        String[] args = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            selection.append(i == 0 ? "?" : ",?");
            args[i] = String.valueOf(ids[i]);
            // Each id leaves the queue, with force true, before its file is removed.
            removeTrack(ids[i], true);
        }
        selection.append(")");
        // The DATA column holds each track's file path.
        Cursor cursor = activity.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media.DATA}, selection.toString(), args, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String path = cursor.getString(0);
                if (path != null) {
                    // A path that cannot be deleted is passed over; its media store row is still
                    // removed below.
                    new File(path).delete();
                }
            }
            cursor.close();
        }
        // Rows are deleted after the files because the file paths were read from these rows.
        activity.getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, selection.toString(), args);
        // MusicService.REFRESH is broadcast whether or not any row was deleted.
        activity.sendBroadcast(new Intent("MusicService.REFRESH"));
    }

    /**
     * Like every command here, the call is dropped silently while no service is bound or the
     * remote call fails.
     */
    public static void play() {
        if (musicService != null) {
            try {
                musicService.play();
            } catch (RemoteException ignored) {
            }
        }
    }

    /**
     * Calls togglePause on the service; isPlaying reads the outcome.
     */
    public static void togglePlayback() {
        if (musicService != null) {
            try {
                musicService.togglePause();
            } catch (RemoteException ignored) {
            }
        }
    }

    public static void stop() {
        if (musicService != null) {
            try {
                musicService.stop();
            } catch (RemoteException ignored) {
            }
        }
    }

    public static void next() {
        if (musicService != null) {
            try {
                musicService.next();
            } catch (RemoteException ignored) {
            }
        }
    }

    public static void previous() {
        if (musicService != null) {
            try {
                musicService.prev();
            } catch (RemoteException ignored) {
            }
        }
    }

    /**
     * index is a queue position, passed to setQueuePosition as is.
     */
    public static void playAt(int index) {
        if (musicService != null) {
            try {
                musicService.setQueuePosition(index);
            } catch (RemoteException ignored) {
            }
        }
    }

    public static void seek(int position) {
        if (musicService != null) {
            try {
                musicService.seek(position);
            } catch (RemoteException ignored) {
            }
        }
    }

    /**
     * Returns 0 while unbound or after a RemoteException, which reads the same as a position at
     * the very start.
     */
    public static int getPosition() {
        if (musicService != null) {
            try {
                return musicService.position();
            } catch (RemoteException ignored) {
            }
        }
        return 0;
    }

    /**
     * Falls back to 0, so a fraction computed as position over duration needs a zero check.
     */
    public static int getDuration() {
        if (musicService != null) {
            try {
                return musicService.duration();
            } catch (RemoteException ignored) {
            }
        }
        return 0;
    }

    public static boolean isPlaying() {
        if (musicService != null) {
            try {
                return musicService.isPlaying();
            } catch (RemoteException ignored) {
            }
        }
        return false;
    }

    /**
     * The fallback is an empty array rather than null, so a loop over it simply does nothing.
     */
    public static long[] getQueue() {
        if (musicService != null) {
            try {
                return musicService.getQueue();
            } catch (RemoteException ignored) {
            }
        }
        return new long[0];
    }

    /**
     * The 0 fallback matches the empty array that getQueue returns.
     */
    public static int getQueueSize() {
        if (musicService != null) {
            try {
                return musicService.getQueueSize();
            } catch (RemoteException ignored) {
            }
        }
        return 0;
    }

    /**
     * The -1 fallback cannot be mistaken for the first queue index, 0.
     */
    public static int getQueuePosition() {
        if (musicService != null) {
            try {
                return musicService.getQueuePosition();
            } catch (RemoteException ignored) {
            }
        }
        return -1;
    }

    /**
     * Returns the queue position of the current track after the move.
     */
    public static int moveQueueItem(int from, int to) {
        // Uses the same -1 fallback as getQueuePosition, so a caller that stores the result as the
        // current position should check for it.
        if (musicService != null) {
            try {
                return musicService.moveQueueItem(from, to);
            } catch (RemoteException ignored) {
            }
        }
        return -1;
    }

    public static void removeFromQueue(long id, int position) {
        if (musicService != null) {
            try {
                musicService.removeFromQueue(id, position);
            } catch (RemoteException ignored) {
            }
        }
    }

    /**
     * Removes every queue entry of id; returns how many went.
     */
    public static int removeTrack(long id, boolean force) {
        // Reports 0 removals while unbound, so deleteTracks still goes on to delete files and
        // rows.
        if (musicService != null) {
            try {
                return musicService.removeTrack(id, force);
            } catch (RemoteException ignored) {
            }
        }
        return 0;
    }

    public static void clearQueue() {
        if (musicService != null) {
            try {
                musicService.clearQueue();
            } catch (RemoteException ignored) {
            }
        }
    }

    /**
     * -1 stands for no track; getCurrentRating relies on ids below 0 meaning that.
     */
    public static long getCurrentSongId() {
        if (musicService != null) {
            try {
                return musicService.getAudioId();
            } catch (RemoteException ignored) {
            }
        }
        return -1;
    }

    /**
     * Artist and album ids share the same -1 fallback.
     */
    public static long getArtistId() {
        if (musicService != null) {
            try {
                return musicService.getArtistId();
            } catch (RemoteException ignored) {
            }
        }
        return -1;
    }

    public static long getAlbumId() {
        if (musicService != null) {
            try {
                return musicService.getAlbumId();
            } catch (RemoteException ignored) {
            }
        }
        return -1;
    }

    /**
     * Track, artist, album, path and art source all fall back to null, so callers must allow for
     * null.
     */
    public static String getTrackName() {
        if (musicService != null) {
            try {
                return musicService.getTrackName();
            } catch (RemoteException ignored) {
            }
        }
        return null;
    }

    public static String getArtistName() {
        if (musicService != null) {
            try {
                return musicService.getArtistName();
            } catch (RemoteException ignored) {
            }
        }
        return null;
    }

    public static String getAlbumName() {
        if (musicService != null) {
            try {
                return musicService.getAlbumName();
            } catch (RemoteException ignored) {
            }
        }
        return null;
    }

    public static String getPath() {
        if (musicService != null) {
            try {
                return musicService.getPath();
            } catch (RemoteException ignored) {
            }
        }
        return null;
    }

    public static String getAlbumArtSource() {
        if (musicService != null) {
            try {
                return musicService.getAlbumArtSource();
            } catch (RemoteException ignored) {
            }
        }
        return null;
    }

    /**
     * 0 is also the fallback for the repeat mode below.
     */
    public static int getShuffleMode() {
        if (musicService != null) {
            try {
                return musicService.getShuffleMode();
            } catch (RemoteException ignored) {
            }
        }
        return 0;
    }

    public static int getRepeatMode() {
        if (musicService != null) {
            try {
                return musicService.getRepeatMode();
            } catch (RemoteException ignored) {
            }
        }
        return 0;
    }

    /**
     * No mode is returned; read the new one back with getRepeatMode.
     */
    public static void cycleRepeat() {
        if (musicService != null) {
            try {
                musicService.cycleRepeat();
            } catch (RemoteException ignored) {
            }
        }
    }

    /**
     * Like cycleRepeat, it returns nothing; getShuffleMode reads the result.
     */
    public static void toggleShuffle() {
        if (musicService != null) {
            try {
                musicService.toggleShuffle();
            } catch (RemoteException ignored) {
            }
        }
    }

    /**
     * The player's own volume, 0 to 1.
     */
    public static void setVolume(float volume) {
        if (musicService != null) {
            try {
                musicService.setVolume(volume);
            } catch (RemoteException ignored) {
            }
        }
    }

    /**
     * The fallback is 1f, full volume, matching the 0 to 1 range of setVolume.
     */
    public static float getVolume() {
        if (musicService != null) {
            try {
                return musicService.getVolume();
            } catch (RemoteException ignored) {
            }
        }
        return 1f;
    }

    public static void toggleFavorite() {
        if (musicService != null) {
            try {
                musicService.toggleFavorite();
            } catch (RemoteException ignored) {
            }
        }
    }

    /**
     * Falls back to false, so a favourite toggle shows as off while unbound.
     */
    public static boolean isFavorite() {
        if (musicService != null) {
            try {
                return musicService.isFavorite();
            } catch (RemoteException ignored) {
            }
        }
        return false;
    }

    public static void setRating(float rating) {
        if (musicService != null) {
            try {
                musicService.setRating(rating);
            } catch (RemoteException ignored) {
            }
        }
    }

    /**
     * The current track's rating, null while no track is loaded.
     */
    public static Float getCurrentRating() {
        if (musicService != null) {
            try {
                // Makes two remote calls: the id is read first, and getRating is called only for a
                // non-negative id. An exception in either call gives null.
                return musicService.getAudioId() >= 0 ? musicService.getRating() : null;
            } catch (RemoteException ignored) {
            }
        }
        return null;
    }

    /**
     * Settings are pushed into the service by key; with no service bound, this call does not store
     * the value anywhere.
     */
    public static void setBoolPref(String key, boolean value) {
        if (musicService != null) {
            try {
                musicService.setBoolPref(key, value);
            } catch (RemoteException ignored) {
            }
        }
    }

    public static void setIntPref(String key, int value) {
        if (musicService != null) {
            try {
                musicService.setIntPref(key, value);
            } catch (RemoteException ignored) {
            }
        }
    }

    public static void setFloatPref(String key, float value) {
        if (musicService != null) {
            try {
                musicService.setFloatPref(key, value);
            } catch (RemoteException ignored) {
            }
        }
    }

    public static void setStringPref(String key, String value) {
        if (musicService != null) {
            try {
                musicService.setStringPref(key, value);
            } catch (RemoteException ignored) {
            }
        }
    }

    /**
     * Returns false while unbound, even if a timer was started earlier in the service.
     */
    public static boolean isSleepTimerActive() {
        if (musicService != null) {
            try {
                return musicService.isSleepTimerActive();
            } catch (RemoteException ignored) {
            }
        }
        return false;
    }

    public static void startSleepTimer(int minutes, boolean letSongComplete) {
        if (musicService != null) {
            try {
                musicService.startSleepTimer(minutes, letSongComplete);
            } catch (RemoteException ignored) {
            }
        }
    }

    public static void cancelSleepTimer() {
        if (musicService != null) {
            try {
                musicService.cancelSleepTimer();
            } catch (RemoteException ignored) {
            }
        }
    }

    /**
     * The equalizer band that holds frequency (mHz).
     */
    public static int getBand(int frequency) {
        // The fallback is 0, which is also a valid band index, so the result cannot tell an
        // unbound service from band 0.
        if (musicService != null) {
            try {
                return musicService.getBand(frequency);
            } catch (RemoteException ignored) {
            }
        }
        return 0;
    }

    /**
     * level in millibel.
     */
    public static void setBandLevel(short band, int level) {
        if (musicService != null) {
            try {
                musicService.setBandLevel(band, level);
            } catch (RemoteException ignored) {
            }
        }
    }

    /**
     * Each effect's enabled check returns false on the fallback path, so its toggle shows as off
     * while unbound.
     */
    public static boolean isEqualizerEnabled() {
        if (musicService != null) {
            try {
                return musicService.isEqualizerEnabled();
            } catch (RemoteException ignored) {
            }
        }
        return false;
    }

    public static void setEqualizerEnabled(boolean enabled) {
        if (musicService != null) {
            try {
                musicService.setEqualizerEnabled(enabled);
            } catch (RemoteException ignored) {
            }
        }
    }

    /**
     * Strengths and gains are passed on without a range check here.
     */
    public static void setBassBoostStrength(int strength) {
        if (musicService != null) {
            try {
                musicService.setBassBoostStrength(strength);
            } catch (RemoteException ignored) {
            }
        }
    }

    public static void setVirtualizerStrength(short strength) {
        if (musicService != null) {
            try {
                musicService.setVirtualizerStrength(strength);
            } catch (RemoteException ignored) {
            }
        }
    }

    public static void setLoudnessGain(int gain) {
        if (musicService != null) {
            try {
                musicService.setLoudnessGain(gain);
            } catch (RemoteException ignored) {
            }
        }
    }

    /**
     * preset: a PresetReverb preset, 0 (none) to 6 (plate).
     */
    public static void setReverbPreset(int preset) {
        if (musicService != null) {
            try {
                musicService.setReverbPreset(preset);
            } catch (RemoteException ignored) {
            }
        }
    }

    public static boolean isBassBoostEnabled() {
        if (musicService != null) {
            try {
                return musicService.isBassBoostEnabled();
            } catch (RemoteException ignored) {
            }
        }
        return false;
    }

    /**
     * Effect switches, like all setters here, are dropped while unbound, and nothing replays them
     * after a later bind.
     */
    public static void setBassBoostEnabled(boolean enabled) {
        if (musicService != null) {
            try {
                musicService.setBassBoostEnabled(enabled);
            } catch (RemoteException ignored) {
            }
        }
    }

    public static boolean isVirtualizerEnabled() {
        if (musicService != null) {
            try {
                return musicService.isVirtualizerEnabled();
            } catch (RemoteException ignored) {
            }
        }
        return false;
    }

    public static void setVirtualizerEnabled(boolean enabled) {
        if (musicService != null) {
            try {
                musicService.setVirtualizerEnabled(enabled);
            } catch (RemoteException ignored) {
            }
        }
    }

    public static boolean isReverbEnabled() {
        if (musicService != null) {
            try {
                return musicService.isReverbEnabled();
            } catch (RemoteException ignored) {
            }
        }
        return false;
    }

    public static void setReverbEnabled(boolean enabled) {
        if (musicService != null) {
            try {
                musicService.setReverbEnabled(enabled);
            } catch (RemoteException ignored) {
            }
        }
    }

    public static boolean isLoudnessEnabled() {
        if (musicService != null) {
            try {
                return musicService.isLoudnessEnabled();
            } catch (RemoteException ignored) {
            }
        }
        return false;
    }

    public static void setLoudnessEnabled(boolean enabled) {
        if (musicService != null) {
            try {
                musicService.setLoudnessEnabled(enabled);
            } catch (RemoteException ignored) {
            }
        }
    }
}

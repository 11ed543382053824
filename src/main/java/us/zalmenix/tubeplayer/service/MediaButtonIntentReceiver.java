/*
 * Handles media-button and audio-becoming-noisy broadcasts by starting MusicService with command
 * intents through the wakeful service mechanism. A fresh key-down sends its command at once,
 * except the headset hook: its presses within 800 ms of each other are counted, and a delayed
 * handler message turns the count 1, 2 or 3 into toggle, next or previous. Holding play/pause past
 * one second after the last hook click posts a message that opens MainActivity once per hold.
 * Static fields share the press state across broadcasts, and a partial wake lock stays held while
 * handler messages are pending.
 */
package us.zalmenix.tubeplayer.service;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.view.KeyEvent;

import us.music.utils.Preferences;
import us.zalmenix.tubeplayer.activities.MainActivity;

/**
 * Used to control headset playback. Single press: pause/resume Double press:
 * next track Triple press: previous track Long press: opens the main activity
 */
public class MediaButtonIntentReceiver extends WakefulBroadcastReceiver {
    private static PowerManager.WakeLock wl = null;

    /**
     * Counts hook presses in the current burst; it goes back to 0 after the third press or after
     * an 800 ms gap.
     */
    private static int mClickCounter = 0;

    private static long mLastClickTime = 0;

    /**
     * True from a fresh key-down until its key-up; later downs in between count as holding the
     * button.
     */
    private static boolean mDown = false;

    private static boolean mLaunched = false;

    private static Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_LONGPRESS_TIMEOUT:
                    // Guards against launching the activity again for repeated long-press messages
                    // within one hold.
                    if (!mLaunched) {
                        Context context = (Context) msg.obj;
                        Intent i = new Intent();
                        i.setClass(context, MainActivity.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        context.startActivity(i);
                        mLaunched = true;
                    }
                    break;

                case MSG_HEADSET_DOUBLE_CLICK_TIMEOUT:
                    int clickCount = msg.arg1;
                    String command = null;

                    // Fixed mapping here, with no preference lookup; the count is always between 1
                    // and 3, so a command is always chosen.
                    switch (clickCount) {
                        case 1:
                            command = "MusicService.TOGGLEPLAYPAUSE";
                            break;
                        case 2:
                            command = "MusicService.NEXT";
                            break;
                        case 3:
                            command = "MusicService.PREV";
                            break;
                    }

                    if (command != null) {
                        sendAction((Context) msg.obj, command);
                    }
                    break;
            }
            // Drops the wake lock unless another click or long-press message is still queued.
            releaseWakeLock();
        }
    };

    private static final int MSG_LONGPRESS_TIMEOUT = 1;

    private static final int MSG_HEADSET_DOUBLE_CLICK_TIMEOUT = 2;

    @Override
    public void onReceive(Context context, Intent intent) {
        String intentAction = intent.getAction();
        // With media button control disabled, the broadcast is left alone, including ordered ones.
        if (Preferences.getInstance(context).isMediaButtonControlEnabled()) {
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intentAction)) {
                sendAction(context, "MusicService.PAUSE");
            } else if (Intent.ACTION_MEDIA_BUTTON.equals(intentAction)) {
                KeyEvent event = intent
                        .getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                if (event == null) {
                    return;
                }
                int keycode = event.getKeyCode();
                int action = event.getAction();
                long eventtime = event.getEventTime();
                String command = null;
                // Other keycodes, including the volume keys, are ignored.
                switch (keycode) {
                    case KeyEvent.KEYCODE_MEDIA_STOP:
                        command = "MusicService.STOP";
                        break;
                    case KeyEvent.KEYCODE_HEADSETHOOK:
                    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                        command = "MusicService.TOGGLEPLAYPAUSE";
                        break;
                    case KeyEvent.KEYCODE_MEDIA_NEXT:
                        command = "MusicService.NEXT";
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                        command = "MusicService.PREV";
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PLAY:
                        command = "MusicService.PLAY";
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PAUSE:
                        command = "MusicService.PAUSE";
                        break;
                }
                if (command != null) {
                    if (action == KeyEvent.ACTION_DOWN) {
                        if (mDown) {
                            // A repeat down for play/pause or play arriving more than 1000 ms
                            // after the last hook click opens the activity. For example, a click
                            // at 2000 and a repeat at 3050 qualify.
                            if (("MusicService.TOGGLEPLAYPAUSE"
                                    .equals(command) || "MusicService.PLAY"
                                    .equals(command))
                                    && mLastClickTime != 0
                                    && eventtime - mLastClickTime > 1000) {
                                acquireWakeLockAndSend(context,
                                        mHandler.obtainMessage(
                                                MSG_LONGPRESS_TIMEOUT, context), 0
                                );
                            }
                        } else if (event.getRepeatCount() == 0) {
                            if (keycode == KeyEvent.KEYCODE_HEADSETHOOK) {
                                // For example, clicks at 0, 500 and 900 ms give a count of 3,
                                // which fires at once. Clicks at 0 and 500 ms fire count 2 after
                                // 800 ms more.
                                if (eventtime - mLastClickTime >= 800) {
                                    mClickCounter = 0;
                                }
                                mClickCounter++;
                                // Replaces any pending count message, so only the latest count is
                                // acted on.
                                mHandler.removeMessages(MSG_HEADSET_DOUBLE_CLICK_TIMEOUT);

                                Message msg = mHandler.obtainMessage(
                                        MSG_HEADSET_DOUBLE_CLICK_TIMEOUT,
                                        mClickCounter, 0, context);

                                // After a third press there is nothing left to wait for, so the
                                // delay is 0 and the burst restarts.
                                long delay = mClickCounter < 3 ? 800 : 0;
                                if (mClickCounter >= 3) {
                                    mClickCounter = 0;
                                }
                                mLastClickTime = eventtime;
                                acquireWakeLockAndSend(context, msg, delay);
                            } else {
                                sendAction(context, command);
                            }
                            mLaunched = false;
                            mDown = true;
                        }
                    } else {
                        // The key-up cancels any long-press message not yet handled and ends the
                        // hold.
                        mHandler.removeMessages(MSG_LONGPRESS_TIMEOUT);
                        mDown = false;
                    }
                    if (isOrderedBroadcast()) {
                        // Keeps lower-priority receivers of an ordered broadcast from handling the
                        // same key.
                        abortBroadcast();
                    }
                    releaseWakeLock();
                }
            }
        }
    }

    private static void sendAction(Context context, String action) {
        // The extra marks the command as coming from a media button. startWakefulService keeps the
        // device awake until the service completes the intent.
        Intent i = new Intent(context, MusicService.class).setAction(action);
        i.putExtra("frommediabutton", true);
        startWakefulService(context, i);
    }

    /**
     * Creates partial wake lock(if necessary) and sends message
     *
     * @param context to create wake lock with
     * @param msg     to send
     * @param delay   in ms to send message with
     */
    private static void acquireWakeLockAndSend(Context context, Message msg,
                                               long delay) {
        if (wl == null) {
            Context appContext = context.getApplicationContext();
            PowerManager pm = (PowerManager) appContext
                    .getSystemService(Context.POWER_SERVICE);
            wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    "Apollo headset button");
            // Not reference-counted, so one release undoes any number of acquires, each of which
            // has a 10-second timeout.
            wl.setReferenceCounted(false);
        }

        // Make sure we don't indefinitely hold the wake lock under any
        // circumstances
        wl.acquire(10000);

        mHandler.sendMessageDelayed(msg, delay);
    }

    /**
     * Setting wl to null afterwards makes the next acquireWakeLockAndSend create a fresh lock.
     */
    private static void releaseWakeLock() {
        if (!mHandler.hasMessages(MSG_LONGPRESS_TIMEOUT)
                && !mHandler.hasMessages(MSG_HEADSET_DOUBLE_CLICK_TIMEOUT)) {
            if (wl != null) {
                wl.release();
                wl = null;
            }
        }
    }

}

/*
 * Turns media-button and audio-becoming-noisy broadcasts into command intents for MusicService,
 * which is started as a wakeful service. A key-down that does not repeat sends its command at
 * once, except the headset hook: its presses are counted, and a delayed handler message carries
 * the final count. When that message runs, the count is mapped to an action through the single,
 * double or triple press preference. Holding play/pause posts a long-press message that opens
 * MainActivity. All state is static and shared across broadcasts, and a partial wake lock stays
 * held while handler messages are pending.
 */
package us.zalmenix.tubeplayer.receiver;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;
import android.view.KeyEvent;

import us.music.utils.Preferences;
import us.zalmenix.tubeplayer.activities.MainActivity;
import us.zalmenix.tubeplayer.service.MusicService;

/**
 * Used to control headset playback. Single, double and triple presses of the
 * headset button run the actions chosen in the preferences. Long press: opens
 * the main activity.
 */
public class buttonIntentReceiver extends WakefulBroadcastReceiver {
    /**
     * Shared partial wake lock; it is null whenever no lock is held, and releaseWakeLock sets it
     * back to null after releasing it.
     */
    private static PowerManager.WakeLock wl = null;

    /**
     * Number of headset-hook presses in the current burst, from 1 to 3; it is reset to 0 after the
     * third press or after a gap of 800 ms.
     */
    private static int mClickCounter = 0;

    /**
     * Event time of the last headset-hook press; only hook presses update it, and the long-press
     * check also reads it.
     */
    private static long mLastClickTime = 0;

    /**
     * True between a non-repeating key-down and its key-up, so repeated downs while the button is
     * held take the long-press path.
     */
    private static boolean mDown = false;

    /**
     * Set once the long press has opened the activity, so repeated long-press messages during one
     * hold launch it only once.
     */
    private static boolean mLaunched = false;

    /**
     * A Handler built with no Looper argument binds to the looper of the thread that initializes
     * this class, and both message kinds run there.
     */
    private static Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_LONGPRESS_TIMEOUT:
                    Log.e("MediaButtonReceiver",
                            "Handling longpress timeout, launched "
                                    + mLaunched);
                    // mLaunched is cleared on each fresh press in onReceive, so each hold can open
                    // the activity once.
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
                    // arg1 is the click count captured when the message was built; it is between 1
                    // and 3, because onReceive resets the counter after 3.
                    int clickCount = msg.arg1;
                    String action = null;
                    Log.e("MediaButtonReceiver", "Handling headset click, count = "
                            + clickCount);
                    // The preferences store the chosen action as an index
                    switch (clickCount) {
                        case 1:
                            // singlePress() returns an index from 0 to 4 for toggle, next,
                            // previous, shuffle or repeat; any other value falls back to toggle
                            // play/pause.
                            switch (Preferences.getInstance((Context) msg.obj).singlePress()) {
                                case 0:
                                    action = "MusicService.TOGGLEPLAYPAUSE";
                                    break;
                                case 1:
                                    action = "MusicService.NEXT";
                                    break;
                                case 2:
                                    action = "MusicService.PREV";
                                    break;
                                case 3:
                                    action = "MusicService.SHUFFLE";
                                    break;
                                case 4:
                                    action = "MusicService.REPEAT";
                                    break;
                                default:
                                    action = "MusicService.TOGGLEPLAYPAUSE";
                                    break;
                            }
                            break;
                        case 2:
                            switch (Preferences.getInstance((Context) msg.obj).doublePress()) {
                                case 0:
                                    action = "MusicService.TOGGLEPLAYPAUSE";
                                    break;
                                case 1:
                                    action = "MusicService.NEXT";
                                    break;
                                case 2:
                                    action = "MusicService.PREV";
                                    break;
                                case 3:
                                    action = "MusicService.SHUFFLE";
                                    break;
                                case 4:
                                    action = "MusicService.REPEAT";
                                    break;
                                default:
                                    action = "MusicService.TOGGLEPLAYPAUSE";
                                    break;
                            }
                            break;
                        case 3:
                            switch (Preferences.getInstance((Context) msg.obj).triplePress()) {
                                case 0:
                                    action = "MusicService.TOGGLEPLAYPAUSE";
                                    break;
                                case 1:
                                    action = "MusicService.NEXT";
                                    break;
                                case 2:
                                    action = "MusicService.PREV";
                                    break;
                                case 3:
                                    action = "MusicService.SHUFFLE";
                                    break;
                                case 4:
                                    action = "MusicService.REPEAT";
                                    break;
                                default:
                                    action = "MusicService.TOGGLEPLAYPAUSE";
                                    break;
                            }
                            break;
                    }
                    // action stays null only if clickCount is outside 1 to 3; nothing is then
                    // sent.
                    if (action != null) {
                        sendAction((Context) msg.obj, action);
                    }
                    break;
            }
            // The message being handled has already left the queue, so the lock is dropped here
            // unless another click or long-press message is still pending.
            releaseWakeLock();
        }
    };

    private static final int MSG_LONGPRESS_TIMEOUT = 1;

    private static final int MSG_HEADSET_DOUBLE_CLICK_TIMEOUT = 2;

    /**
     * Uses the static state above, so presses are tracked across separate broadcasts.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.v("MediaButtonReceiver", "Received intent: " + intent);
        String intentAction = intent.getAction();
        // If media button control is off, every broadcast is ignored and is not aborted.
        if (Preferences.getInstance(context).isMediaButtonControlEnabled()) {
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intentAction)) {
                // Headphones being unplugged always pause, with no click counting.
                sendAction(context, "MusicService.PAUSE");
            } else if (Intent.ACTION_MEDIA_BUTTON.equals(intentAction)) {
                KeyEvent event = intent
                        .getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                if (event == null) {
                    return;
                }
                Log.e("MediaButtonReceiver", "Received intent: "
                        + event.getKeyCode());
                int keycode = event.getKeyCode();
                int action = event.getAction();
                long eventtime = event.getEventTime();
                String command = null;
                // Keys not listed here leave command null and are ignored, with no abort.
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
                    // Volume keys map only on key-down, so their key-up events leave command null
                    // and skip the whole block below, including the reset of mDown.
                    case KeyEvent.KEYCODE_VOLUME_UP:
                        if (action == KeyEvent.ACTION_DOWN) {
                            command = "MusicService.NEXT";
                        }
                        break;
                    case KeyEvent.KEYCODE_VOLUME_DOWN:
                        if (action == KeyEvent.ACTION_DOWN) {
                            command = "MusicService.PREV";
                        }
                        break;
                }
                if (command != null) {
                    if (action == KeyEvent.ACTION_DOWN) {

                        // The button is still held from an earlier down, so this is an
                        // auto-repeat.
                        if (mDown) {
                            if (("MusicService.TOGGLEPLAYPAUSE"
                                    .equals(command) || "MusicService.PLAY"
                                    .equals(command))
                                    && mLastClickTime != 0
                                    && eventtime - mLastClickTime > 1000) {
                                // Only play/pause or play held more than 1000 ms after the last
                                // hook click qualifies. For example, a click at 5000 and a repeat
                                // at 6100 give 1100, which posts the long-press message at once.
                                acquireWakeLockAndSend(context,
                                        mHandler.obtainMessage(
                                                MSG_LONGPRESS_TIMEOUT, context), 0
                                );
                            }
                        } else if (event.getRepeatCount() == 0) {
                            if (keycode == KeyEvent.KEYCODE_HEADSETHOOK) {
                                // If 800 ms or more have passed since the last click, a new burst
                                // starts. For example, clicks at 1000, 1300 and 1500 give counts
                                // 1, 2 and 3, while a click at 2400 after 1500 restarts at 1.
                                if (eventtime - mLastClickTime >= 800) {
                                    mClickCounter = 0;
                                }
                                mClickCounter++;
                                Log.e("MediaButtonReceiver",
                                        "Got headset click, count = "
                                                + mClickCounter);
                                // Only the newest count may fire, so the earlier pending click
                                // message is removed.
                                mHandler.removeMessages(MSG_HEADSET_DOUBLE_CLICK_TIMEOUT);

                                Message msg = mHandler.obtainMessage(
                                        MSG_HEADSET_DOUBLE_CLICK_TIMEOUT,
                                        mClickCounter, 0, context);

                                // Counts 1 and 2 wait 800 ms for another press; count 3 cannot
                                // grow, so it fires immediately and the counter starts over.
                                long delay = mClickCounter < 3 ? 800 : 0;
                                if (mClickCounter >= 3) {
                                    mClickCounter = 0;
                                }
                                mLastClickTime = eventtime;
                                acquireWakeLockAndSend(context, msg, delay);
                            } else {
                                // Keys other than the hook act immediately, with no counting.
                                sendAction(context, command);
                            }
                            mLaunched = false;
                            mDown = true;
                        }
                    } else {

                        // Releasing the button cancels a long-press message not yet handled.
                        mHandler.removeMessages(MSG_LONGPRESS_TIMEOUT);
                        mDown = false;
                    }
                    if (isOrderedBroadcast()) {
                        // Stops lower-priority receivers of an ordered broadcast from also
                        // handling this key.
                        abortBroadcast();
                    }
                    // Releases the lock only if no click or long-press message is queued;
                    // otherwise the handler releases it later.
                    releaseWakeLock();
                }
            }
        }
    }

    /**
     * startWakefulService holds its own wake lock until the service completes the wakeful intent.
     * The extra marks the command as coming from a media button.
     */
    private static void sendAction(Context context, String action) {
        Intent i = new Intent(context, MusicService.class);
        i.setAction(action);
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
        // The lock is created lazily and rebuilt after each release, because releaseWakeLock sets
        // wl to null.
        if (wl == null) {
            Context appContext = context.getApplicationContext();
            PowerManager pm = (PowerManager) appContext
                    .getSystemService(Context.POWER_SERVICE);
            wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    " headset button");
            // Not reference-counted, so repeated acquires within a burst need only one release.
            wl.setReferenceCounted(false);
        }
        Log.v("MediaButtonReceiver", "Acquiring wake lock and sending " + msg.what);
        // Make sure we don't indefinitely hold the wake lock under any
        // circumstances
        wl.acquire(10000);

        // The lock is acquired before the message is queued, so the device stays awake until the
        // delayed message runs.
        mHandler.sendMessageDelayed(msg, delay);
    }

    /**
     * Called after every onReceive and handleMessage, so the lock is freed as soon as the queue
     * holds no message of either kind.
     */
    private static void releaseWakeLock() {
        if (!mHandler.hasMessages(MSG_LONGPRESS_TIMEOUT)
                && !mHandler.hasMessages(MSG_HEADSET_DOUBLE_CLICK_TIMEOUT)) {
            if (wl != null) {
                Log.v("MediaButtonReceiver", "Releasing wake lock");
                wl.release();
                wl = null;
            }
        } else {
            Log.v("MediaButtonReceiver",
                    "Handler still has messages pending, not releasing wake lock");
        }
    }

}

package us.zalmenix.tubeplayer.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.util.Log;

/**
 * This service listens for headset plug broadcasts and starts playback when a
 * headset is plugged in.
 */
public class HeadphoneService extends Service {
    /**
     * A single instance is registered in onCreate and unregistered in onDestroy. Both calls must
     * use the same object.
     */
    private HeadphoneReceiver receiver = new HeadphoneReceiver();

    @Override
    public void onCreate() {
        final IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_HEADSET_PLUG);
        // ACTION_HEADSET_PLUG is sticky, so registering delivers the current state at once. If a
        // headset is already in, playback starts.
        registerReceiver(receiver, filter);
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }

    /**
     * Make sure we clean up after this service
     */
    @Override
    public void onDestroy() {
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // START_STICKY has the system recreate the service after it is killed, which re-registers
        // the receiver in onCreate.
        return START_STICKY;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onUnbind(final Intent intent) {
        return super.onUnbind(intent);
    }

    /**
     * Starts playback via the {@link MusicService} when a headset is plugged in.
     */
    private final class HeadphoneReceiver extends BroadcastReceiver {

        @Override
        public final void onReceive(final Context context, final Intent intent) {
            if (intent == null) {
                return;
            }
            final String command = intent.getAction();
            final long id = intent.getLongExtra("id", -1);
            Log.d("Headphoneservice", "Received intent for action " + intent.getAction() + " for id: " + id);
            if (command != null && command.equalsIgnoreCase(Intent.ACTION_HEADSET_PLUG)) {
                // The state extra is 0 or 1. When it is missing, -1 falls through to default.
                switch (intent.getIntExtra("state", -1)) {
                    // Headset is unplugged
                    case 0:
                        Log.d("Headphoneservice", "Headset is unplugged");
                        break;
                    // Headset is plugged in
                    case 1:
                        Log.d("Headphoneservice", "Headset is plugged");
                        final Intent userIntent = new Intent(context,
                                MusicService.class);
                        userIntent.setAction("MusicService.PLAY");
                        // This is a plain startService, so no wake lock is held for this intent.
                        context.startService(userIntent);
                        break;
                    // I have no idea what the headset state is
                    default:
                        Log.d("Headphoneservice", "I have no idea what the headset state is");
                }
            }
        }

    }

}

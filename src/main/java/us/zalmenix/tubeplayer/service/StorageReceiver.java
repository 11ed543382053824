/*
 * Keeps the service's storage state in step with media broadcasts. On an eject it lets the service
 * react, recomputes storageAvailable and announces a queue change. On a mount it re-reads the
 * storage id, marks storage available and reloads the queue. The receiver has no state of its own
 * beyond the service whose fields it writes.
 */
package us.zalmenix.tubeplayer.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import us.music.utils.AppUtils;

final class StorageReceiver extends BroadcastReceiver {
    final MusicService service;

    StorageReceiver(MusicService service) {
        this.service = service;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        // Any eject notifies the service first. Storage then stays available only on Honeycomb or
        // later with emulated external storage.
        if (action.equals("android.intent.action.MEDIA_EJECT")) {
            service.onStorageEjected();
            try {
                // Storage stays usable only if it is emulated
                if (AppUtils.hasHoneycomb()
                        && Environment.isExternalStorageEmulated())
                    service.storageAvailable = true;
                else
                    service.storageAvailable = false;
            } catch (Exception exception) {
                // An exception from the check counts as storage unavailable.
                service.storageAvailable = false;
            }
            // Runs after storageAvailable is set, so the flag already holds the eject's outcome
            // when the queue change goes out.
            MusicService.notifyQueueChanged(service);
            return;
        }
        if (action.equals("android.intent.action.MEDIA_MOUNTED")) {
            // The storage id is re-read on every mount. Any other action is ignored.
            service.storageId = service.readStorageId();
            service.storageAvailable = true;
            // The reload comes last, after storageId and the flag are both updated.
            MusicService.reloadQueue(service);
            return;
        } else {
            return;
        }
    }
}

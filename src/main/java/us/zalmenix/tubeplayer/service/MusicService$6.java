package us.zalmenix.tubeplayer.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import us.music.utils.AppUtils;

final class MusicService$6 extends BroadcastReceiver {
    final MusicService this$0;

    MusicService$6(MusicService musicservice) {
        this$0 = musicservice;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        // Any eject notifies the service first. Storage then stays available only on Honeycomb or
        // later with emulated external storage.
        if (action.equals("android.intent.action.MEDIA_EJECT")) {
            this$0.onStorageEjected();
            try {
                // Storage stays usable only if it is emulated
                if (AppUtils.hasHoneycomb()
                        && Environment.isExternalStorageEmulated())
                    this$0.storageAvailable = true;
                else
                    this$0.storageAvailable = false;
            } catch (Exception exception) {
                // An exception from the check counts as storage unavailable.
                this$0.storageAvailable = false;
            }
            MusicService.access$6700(this$0);
            return;
        }
        if (action.equals("android.intent.action.MEDIA_MOUNTED")) {
            // The storage id is re-read on every mount. Any other action is ignored.
            this$0.storageId = this$0.readStorageId();
            this$0.storageAvailable = true;
            MusicService.access$6900(this$0);
            return;
        } else {
            return;
        }
    }
}

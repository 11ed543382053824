/*
 * Passes a seek made on the remote control client to the service, so moving an outside control's
 * position bar moves playback to that position.
 */
package us.zalmenix.tubeplayer.service;

import android.media.RemoteControlClient;

final class RemoteSeekListener implements RemoteControlClient.OnPlaybackPositionUpdateListener {
    final MusicService service;

    RemoteSeekListener(MusicService service) {
        this.service = service;
    }

    @Override
    public final void onPlaybackPositionUpdate(long position) {
        // The cast narrows the long position to int. Values above Integer.MAX_VALUE do not fit.
        service.seek((int) position);
    }
}

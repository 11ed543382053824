package us.zalmenix.tubeplayer.service;

import android.media.RemoteControlClient;

/**
 * Lets the remote control client read the service's position() on demand.
 */
final class MusicService$3 implements RemoteControlClient.OnGetPlaybackPositionListener {
    final MusicService this$0;

    MusicService$3(MusicService musicservice) {
        this$0 = musicservice;
    }

    @Override
    public final long onGetPlaybackPosition() {
        return this$0.position();
    }
}

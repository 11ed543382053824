/*
 * Answers the remote control client's request for the playback position by returning the bound
 * service's position() unchanged, read fresh on every call.
 */
package us.zalmenix.tubeplayer.service;

import android.media.RemoteControlClient;

/**
 * Lets the remote control client read the service's position() on demand.
 */
final class PlaybackPositionProvider implements RemoteControlClient.OnGetPlaybackPositionListener {
    final MusicService service;

    PlaybackPositionProvider(MusicService service) {
        this.service = service;
    }

    @Override
    public final long onGetPlaybackPosition() {
        return service.position();
    }
}

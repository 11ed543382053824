package us.zalmenix.tubeplayer.service;

import android.media.RemoteControlClient;

final class MusicService$4 implements RemoteControlClient.OnPlaybackPositionUpdateListener {
    final MusicService this$0;

    MusicService$4(MusicService musicservice) {
        this$0 = musicservice;
    }

    @Override
    public final void onPlaybackPositionUpdate(long l) {
        // The cast narrows the long position to int. Values above Integer.MAX_VALUE do not fit.
        this$0.seek((int) l);
    }
}

/*
 * Broadcasts whether music is playing, along with artist, album, track and duration, to any
 * receiver registered for a fixed scrobbler action; the duration argument is sent under the extra
 * key secs.
 */
package us.zalmenix.tubeplayer.scrobbling;

import android.content.Context;
import android.content.Intent;

public final class ScrobblerNotifier {
    public static void notifyMusicStatus(Context context, boolean playing, String artistName, String albumName, String trackName, int duration) {
        Intent intent = new Intent("net.jjc1138.android.scrobbler.action.MUSIC_STATUS");
        intent.putExtra("playing", playing);
        intent.putExtra("artist", artistName);
        intent.putExtra("album", albumName);
        intent.putExtra("track", trackName);
        intent.putExtra("secs", duration);
        context.sendBroadcast(intent);
    }
}

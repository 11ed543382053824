/*
 * Announces playback changes to other apps by sending a broadcast intent with a fixed action,
 * carrying the state code, an app name, the origin package and the track metadata. Callers pass
 * one of the state constants, which number start, resume, pause and complete from 0 to 3 and go
 * into the state extra as given.
 */
package us.zalmenix.tubeplayer.scrobbling;

import android.content.Context;
import android.content.Intent;

public final class PlayStateNotifier {
    public static int STATE_START = 0;
    public static int STATE_RESUME = 1;
    public static int STATE_PAUSE = 2;
    public static int STATE_COMPLETE = 3;

    public static void sendPlayState(Context context, int state, String artist, String album, String track, int duration, String origin) {
        Intent intent = new Intent("com.adam.aslfms.notify.playstatechanged");
        intent.putExtra("state", state);
        intent.putExtra("app-name", "Marine");
        intent.putExtra("app-package", origin);
        intent.putExtra("artist", artist);
        intent.putExtra("album", album);
        intent.putExtra("track", track);
        intent.putExtra("duration", duration);
        context.sendBroadcast(intent);
    }
}

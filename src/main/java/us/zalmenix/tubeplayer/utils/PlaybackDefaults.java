package us.zalmenix.tubeplayer.utils;

/**
 * Names of the playback settings shared by the settings screens and the service.
 */
public final class PlaybackDefaults {

    public static String getGaplessKey() {
        return "gapless";
    }
}

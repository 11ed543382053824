/*
 * Turns raw numbers into display text using Locale.US, so the digits and the decimal point stay
 * the same whatever the device language.
 */
package us.music.utils;

import java.util.Locale;

/**
 * Texts for track lengths, play positions and the audio format line.
 */
public final class AudioFormatter {
    private AudioFormatter() {
    }

    /** Milliseconds as m:ss, or h:mm:ss from an hour on: 225000 gives "3:45". */
    public static String formatDuration(long ms) {
        // Negative input clamps to 0:00. 3725000 ms is 3725 s, which is an hour or more, and gives
        // "1:02:05".
        long seconds = Math.max(ms, 0) / 1000;
        if (seconds >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    /** 44100 gives "44.1 kHz", 48000 "48 kHz". */
    public static String formatSampleRate(int hertz) {
        if (hertz % 1000 == 0) {
            return hertz / 1000 + " kHz";
        }
        return String.format(Locale.US, "%.1f kHz", hertz / 1000f);
    }

    /** MediaFormat gives the bit rate in bits per second: 320000 gives "320 kbps". */
    public static String formatBitrate(int bitsPerSecond) {
        // Integer division truncates, so 128999 gives "128 kbps".
        return bitsPerSecond / 1000 + " kbps";
    }
}

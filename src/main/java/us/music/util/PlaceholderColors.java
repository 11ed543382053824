/*
 * Picks a random colour for a letter placeholder from a fixed palette of opaque colours. One
 * shared Random serves every call, so the same item can get a different colour each time.
 */
package us.music.util;

import java.util.Random;

/**
 * Background colours for letter placeholders, each dark enough for white letters.
 */
public final class PlaceholderColors {
    private static final int[] COLORS = {
            0xFFE53935, 0xFFD81B60, 0xFF8E24AA, 0xFF5E35B1, 0xFF3949AB, 0xFF1E88E5,
            0xFF00897B, 0xFF43A047, 0xFF6D4C41, 0xFF546E7A, 0xFFF4511E, 0xFF00838F
    };
    private static final Random RANDOM = new Random();

    private PlaceholderColors() {
    }

    public static int random() {
        // nextInt(COLORS.length) gives 0 to 11, which is always a valid index.
        return COLORS[RANDOM.nextInt(COLORS.length)];
    }
}

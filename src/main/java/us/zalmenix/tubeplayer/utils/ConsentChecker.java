/*
 * Reads the stored consent flag from Preferences each time it is asked, so the next call sees any
 * change to the flag.
 */
package us.zalmenix.tubeplayer.utils;

import android.content.Context;

import us.music.utils.Preferences;

/**
 * Whether the user agreed to personalised ads and data use. The agreement is stored under
 * "consent"; until it is given the answer is no.
 */
public final class ConsentChecker {

    private ConsentChecker() {
    }

    public static boolean hasConsent(Context context) {
        return Preferences.getInstance(context).getBoolean("consent", false);
    }
}

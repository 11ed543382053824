/*
 * Loader that returns the level array from the PresetDatabase singleton for its context,
 * unchanged.
 */
package us.zalmenix.tubeplayer.loader;

import android.content.Context;

import us.music.loader.BaseLoader;
import us.zalmenix.tubeplayer.notification.PresetDatabase;

public final class IntArrayLoader extends BaseLoader<int[]> {

    public IntArrayLoader(Context context) {
        super(context);
    }

    public final int[] loadInBackground() {
        return PresetDatabase.getInstance(getContext()).getLevels();
    }
}

/*
 * Reads the saved sound effect values from the preset database on a loader background thread, as a
 * four-int array in getEffects order.
 */
package us.zalmenix.tubeplayer.loader;

import android.content.Context;

import us.music.loader.BaseLoader;
import us.zalmenix.tubeplayer.notification.PresetDatabase;

public final class EffectsLoader extends BaseLoader<int[]> {
	/**
	 * Returns getEffects() as-is, where IntArrayLoader returns getLevels().
	 */
	public final int[] loadInBackground() {
		return PresetDatabase.getInstance(getContext()).getEffects();
	}

	public EffectsLoader(Context context) {
		super(context);
	}
}

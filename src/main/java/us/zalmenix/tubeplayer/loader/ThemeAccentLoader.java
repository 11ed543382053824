package us.zalmenix.tubeplayer.loader;

import android.content.Context;

import us.music.loader.BaseLoader;
import us.zalmenix.tubeplayer.notification.PresetDatabase;

public final class ThemeAccentLoader extends BaseLoader<int[]> {
	/**
	 * Returns getEffects() as-is, where IntArrayLoader returns getLevels().
	 */
	public final int[] loadInBackground() {
		return PresetDatabase.getInstance(getContext()).getEffects();
	}

	public ThemeAccentLoader(Context context) {
		super(context);
	}
}

/*
 * Loader that returns the preset names from the PresetDatabase singleton for its context.
 */
package us.zalmenix.tubeplayer.loader;

import android.content.Context;

import us.music.loader.BaseLoader;
import us.zalmenix.tubeplayer.notification.PresetDatabase;

public final class StringArrayLoader extends BaseLoader<String[]> {
	public final String[] loadInBackground() {
		return PresetDatabase.getInstance(getContext()).getPresetNames(getContext());
	}

	public StringArrayLoader(Context context) {
		super(context);
	}
}

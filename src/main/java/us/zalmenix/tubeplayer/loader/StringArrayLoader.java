package us.zalmenix.tubeplayer.loader;

import android.content.Context;

import us.music.loader.BaseLoader;
import us.zalmenix.tubeplayer.notification.PresetDatabase;

public final class StringArrayLoader extends BaseLoader<String[]> {
	public final Object d() {
		// Preset names are returned as-is from PresetDatabase, with no null check.
		return PresetDatabase.getInstance(j()).getPresetNames(j());
	}

	public StringArrayLoader(Context context) {
		super(context);
	}
}

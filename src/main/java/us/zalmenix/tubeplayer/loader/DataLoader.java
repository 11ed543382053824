package us.zalmenix.tubeplayer.loader;

import android.content.Context;

import us.music.loader.BaseLoader;
import us.zalmenix.tubeplayer.utils.MusicUtils;

public final class DataLoader extends BaseLoader {

	/**
	 * Returns the current track unchanged, with no null check.
	 */
	public final Object loadInBackground() {
		return MusicUtils.getCurrentRating();
	}

	public DataLoader(Context context) {
		super(context);
	}
}

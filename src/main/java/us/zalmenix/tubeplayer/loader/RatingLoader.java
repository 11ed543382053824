/*
 * Loads the current track's rating from MusicUtils on a loader background thread, as an untyped
 * result.
 */
package us.zalmenix.tubeplayer.loader;

import android.content.Context;

import us.music.loader.BaseLoader;
import us.zalmenix.tubeplayer.utils.MusicUtils;

public final class RatingLoader extends BaseLoader {

	/**
	 * Returns the current track's rating unchanged, with no null check.
	 */
	public final Object loadInBackground() {
		return MusicUtils.getCurrentRating();
	}

	public RatingLoader(Context context) {
		super(context);
	}
}

package us.zalmenix.tubeplayer.loader;

import android.content.Context;

import us.music.loader.BaseLoader;
import us.zalmenix.tubeplayer.util.PlaybackController;

public final class DataLoader extends BaseLoader {

	/**
	 * Returns the current track unchanged, with no null check.
	 */
	public final Object loadInBackground() {
		return PlaybackController.getCurrentTrack();
	}

	public DataLoader(Context context) {
		super(context);
	}
}

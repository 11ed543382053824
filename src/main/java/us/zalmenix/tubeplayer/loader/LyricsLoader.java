/*
 * Loader that reads the lyrics field from the tag of the file at MusicUtils.getPath() with
 * jaudiotagger and returns it as a string.
 */
package us.zalmenix.tubeplayer.loader;

import android.content.Context;

import java.io.File;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;

import us.music.loader.BaseLoader;
import us.zalmenix.tubeplayer.utils.MusicUtils;

public final class LyricsLoader extends BaseLoader {

	public final Object loadInBackground() {
		return readLyrics();
	}

	public LyricsLoader(Context context) {
		super(context);
	}

	private static String readLyrics() {
		// An empty string is returned when there is no path or no tag, or when reading fails;
		// exceptions and OutOfMemoryError are printed, not thrown.
		String lyrics = "";
		String path = MusicUtils.getPath();
		if (path != null) {
			try {
				AudioFile audioFile = AudioFileIO.read(new File(path));
				if (audioFile != null) {
					Tag tag = audioFile.getTag();
					if (tag != null) {
						lyrics = tag.getFirst(FieldKey.LYRICS);
					}
				}
			} catch (Exception | OutOfMemoryError e) {
				e.printStackTrace();
			}
		}
		return lyrics;
	}
}

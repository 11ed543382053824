package us.zalmenix.tubeplayer.loader;

import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import us.music.loader.BaseLoader;
import us.music.model.Song;
import us.music.util.ArtUtils;
import us.music.utils.Preferences;
import us.music.utils.AudioFormatter;
import us.zalmenix.tubeplayer.drawing.ListHolder;
import us.zalmenix.tubeplayer.drawing.StringPair;

public final class SongListLoader extends BaseLoader {

	public SongListLoader(Context context) {
		super(context);
	}

	/**
	 * Builds parallel lists in queue order, so entry i of both lists belongs to the same queue
	 * row. Columns 0 to 4 are read by index and match the SONG_COLUMNS order.
	 */
	public final Object loadInBackground() {
		SongCursor songCursor = new SongCursor(getContext());
		List<Song> SongList = new ArrayList(songCursor.getCount());
		List<StringPair> artworkList = new ArrayList(songCursor.getCount());
		boolean artistArtwork = Preferences.getInstance(getContext()).preferArtistArtwork();
		boolean q = Preferences.getInstance(getContext()).isArtworkOptionEnabled();
		if (songCursor.moveToFirst()) {
			do {
				long j = songCursor.getLong(0);
				String string = songCursor.getString(1);
				String string2 = songCursor.getString(2);
				String string3 = songCursor.getString(3);
				int i = songCursor.getInt(4);
				long j2 = songCursor.getLong(songCursor.getColumnIndex("album_id"));
				long j3 = songCursor.getLong(songCursor.getColumnIndex("artist_id"));
				String string4 = songCursor.getString(songCursor.getColumnIndex("_data"));
				String uri = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), j2).toString();
				// When the artist-artwork preference is on, artist art replaces song art for every
				// row.
				artworkList.add(new StringPair(artistArtwork ? ArtUtils.getArtistArtUri(j3, string2) : ArtUtils.getSongArtUri(q, j, string2, string3, string4, uri), string));
				SongList.add(new Song(j, string, string2, string3, i, j2, AudioFormatter.formatDuration(i), j3, string4, uri, songCursor.getPosition()));
			} while (songCursor.moveToNext());
		}
		songCursor.close();
		return new ListHolder(SongList, artworkList);
	}
}

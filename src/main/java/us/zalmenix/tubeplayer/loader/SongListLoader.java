/*
 * Loader that walks SongCursor, which is the play queue in queue order, and builds two parallel
 * lists: Song objects, and StringPair entries pairing an artwork URI with the title. Two
 * preferences choose the URI: artist artwork, or song artwork with the embedded-art option. Both
 * lists are returned together in a ListHolder.
 */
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

	public final Object loadInBackground() {
		SongCursor songCursor = new SongCursor(getContext());
		List<Song> songList = new ArrayList(songCursor.getCount());
		List<StringPair> artworkList = new ArrayList(songCursor.getCount());
		boolean artistArtwork = Preferences.getInstance(getContext()).preferArtistArtwork();
		boolean preferEmbedded = Preferences.getInstance(getContext()).isArtworkOptionEnabled();
		if (songCursor.moveToFirst()) {
			do {
				long id = songCursor.getLong(0);
				String title = songCursor.getString(1);
				String artist = songCursor.getString(2);
				String album = songCursor.getString(3);
				int duration = songCursor.getInt(4);
				// These names resolve through SongCursor's column list to indexes 5, 6 and 7.
				long albumId = songCursor.getLong(songCursor.getColumnIndex("album_id"));
				long artistId = songCursor.getLong(songCursor.getColumnIndex("artist_id"));
				String path = songCursor.getString(songCursor.getColumnIndex("_data"));
				String uri = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), albumId).toString();
				artworkList.add(new StringPair(artistArtwork ? ArtUtils.getArtistArtUri(artistId, artist) : ArtUtils.getSongArtUri(preferEmbedded, id, artist, album, path, uri), title));
				// getPosition is the queue position, since SongCursor moves by queue index rather
				// than by query row.
				songList.add(new Song(id, title, artist, album, duration, albumId, AudioFormatter.formatDuration(duration), artistId, path, uri, songCursor.getPosition()));
			} while (songCursor.moveToNext());
		}
		// Closing here releases the inner media store cursor.
		songCursor.close();
		return new ListHolder(songList, artworkList);
	}
}

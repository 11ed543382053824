/*
 * Loader that runs one query against songs, albums, artists and playlists through QueueUtils and
 * merges the hits into one flat list. Each non-empty group is preceded by its localized header
 * string; a null or empty group adds nothing, not even its header. The list is wrapped in an
 * IndexedList together with the song count.
 */
package us.zalmenix.tubeplayer.loader;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import us.music.loader.BaseLoader;
import us.music.model.Album;
import us.music.model.Artist;
import us.music.model.Playlist2;
import us.music.model.Song;
import us.music.utils.QueueUtils;
import us.zalmenix.tubeplayer.R;
import us.zalmenix.tubeplayer.drawing.IndexedList;

public final class SearchLoader extends BaseLoader {
    private String query;

    public SearchLoader(final Context context, final String query) {
        super(context);
        this.query = query;
    }

    public final Object loadInBackground() {
        final ArrayList arrayList = new ArrayList();
        final List<Song> songs = QueueUtils.searchSongs(getContext(), query);
        if (songs != null && !songs.isEmpty()) {
            arrayList.add(getContext().getString(R.string.songs));
            arrayList.addAll(songs);
        }
        final List<Album> albums = QueueUtils.searchAlbums(getContext(), query);
        if (albums != null && !albums.isEmpty()) {
            arrayList.add(getContext().getString(R.string.albums));
            arrayList.addAll(albums);
        }
        final List<Artist> artists = QueueUtils.searchArtists(getContext(), query);
        if (artists != null && !artists.isEmpty()) {
            arrayList.add(getContext().getString(R.string.artists));
            arrayList.addAll(artists);
        }
        final List<Playlist2> playlists = QueueUtils.searchPlaylists(getContext(), query);
        if (playlists != null && !playlists.isEmpty()) {
            arrayList.add(getContext().getString(R.string.playlists));
            arrayList.addAll(playlists);
        }
        // Example: 3 songs and 2 albums give [songs header, s1, s2, s3, albums header, a1, a2]
        // with 3; no songs gives 0.
        return new IndexedList(arrayList, (songs != null) ? songs.size() : 0);
    }
}

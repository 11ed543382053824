package us.music.util;

import android.content.ContentUris;
import android.net.Uri;

import us.music.model.Album;
import us.music.model.Artist;
import us.music.model.Song;

/**
 * Builds the artwork URIs that the request handlers of us.music.artwork load: song://ID (the
 * song's file and album art URI as parameters), album://ALBUM_ID and artist://ARTIST_ID.
 */
public final class ArtUtils {

    private ArtUtils() {
    }

    /**
     * With preferEmbedded the art inside the file is tried before the album's art.
     */
    public static String getSongArtUri(boolean preferEmbedded, long songId, String artist, String album,
            String path, String albumArtUri) {
        return new Uri.Builder().scheme("song").authority(String.valueOf(songId))
                .appendQueryParameter("embedded", String.valueOf(preferEmbedded))
                .appendQueryParameter("path", path)
                .appendQueryParameter("art", albumArtUri).build().toString();
    }

    public static String getSongArtworkKey(boolean preferEmbedded, Song song) {
        return getSongArtUri(preferEmbedded, song.getId(), song.getArtist(), song.getAlbum(), song.getPath(),
                song.getArtworkName());
    }

    public static String getArtistArtUri(long artistId, String artist) {
        return "artist://" + artistId;
    }

    public static String getArtistArt(Artist artist) {
        return getArtistArtUri(artist.getId(), artist.getName());
    }

    public static String getAlbumArt(Album album) {
        return "album://" + album.getId();
    }

    /**
     * artworkName is the album art URI of a song (content://media/external/audio/albumart/ID).
     */
    public static String getAlbumArtworkKey(String artworkName, String album, String artist) {
        return "album://" + ContentUris.parseId(Uri.parse(artworkName));
    }
}

/*
 * An immutable media-store track plus a selected flag. The flag is the only mutable field;
 * PlaylistTracksLoader sets it to mark the songs already in a playlist. The duration is kept as
 * the formatted string the loader supplies.
 */
package us.music.model;

/**
 * One track of the media store, as SongListLoader reads it from the audio cursor. The length in
 * ms only serves the formatted duration passed beside it.
 */
public class Song {
    private final long id;
    private final String title;
    private final String artist;
    private final String album;
    private final long albumId;
    private final String duration;
    private final long artistId;
    private final String path;
    private final String artworkName;
    private final int position;
    /**
     * Starts false; PlaylistTracksLoader sets it for songs already in the playlist.
     */
    private boolean selected;

    public Song(long id, String title, String artist, String album, int durationMs, long albumId,
            String duration, long artistId, String path, String artworkName, int position) {
        this.id = id;
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.albumId = albumId;
        this.duration = duration;
        this.artistId = artistId;
        this.path = path;
        this.artworkName = artworkName;
        this.position = position;
    }

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    public long getAlbumId() {
        return albumId;
    }

    public String getDuration() {
        return duration;
    }

    public long getArtistId() {
        return artistId;
    }

    public String getPath() {
        // FolderLoader compares this path with file paths exactly to tell library songs from other
        // files.
        return path;
    }

    /**
     * The album-art uri the loader found for this track.
     */
    public String getArtworkName() {
        return artworkName;
    }

    /**
     * The row of the cursor this song was read from: unique within one loaded list, and kept
     * when the row is dragged elsewhere, so the queue's stable ids survive moves and repeats.
     */
    public long getStableId() {
        // Widened from the int position the song was built with.
        return position;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}

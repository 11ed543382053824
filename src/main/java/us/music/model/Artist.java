/*
 * Immutable media-store artist data (id, name, and counts of albums and tracks) plus a changeable
 * selected flag.
 */
package us.music.model;

/**
 * One artist of the media store, with the number of its albums and tracks.
 */
public class Artist {
    private final long id;
    private final String name;
    private final int albumCount;
    private final int songCount;
    private boolean selected;

    public Artist(long id) {
        // For when only the id is known; the name is null and both counts are 0, so callers must
        // not rely on them.
        this(id, null, 0, 0);
    }

    public Artist(long id, String name, int albumCount, int songCount) {
        this.id = id;
        this.name = name;
        this.albumCount = albumCount;
        this.songCount = songCount;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getAlbumCount() {
        return albumCount;
    }

    public int getSongCount() {
        return songCount;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}

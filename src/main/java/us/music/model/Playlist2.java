/*
 * Immutable id, name and song count of one media-store playlist.
 */
package us.music.model;

/**
 * One playlist of the media store.
 */
public class Playlist2 {
    private final long id;
    private final String name;
    private final int songCount;

    public Playlist2(long id, String name, int songCount) {
        this.id = id;
        this.name = name;
        this.songCount = songCount;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getSongCount() {
        return songCount;
    }
}

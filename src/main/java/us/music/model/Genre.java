/*
 * Immutable id and name of one media-store genre.
 */
package us.music.model;

/**
 * One genre of the media store.
 */
public class Genre {
    private final long id;
    private final String name;

    public Genre(long id, String name) {
        this.id = id;
        this.name = name;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}

/*
 * Immutable media-store album data (id, title and artist) with one changeable selected flag.
 */
package us.music.model;

/**
 * One album of the media store.
 */
public class Album {
    private final long id;
    private final String title;
    private final String artist;
    /**
     * The only mutable field; it is set through setSelected and starts false.
     */
    private boolean selected;

    public Album(long id, String title, String artist) {
        this.id = id;
        this.title = title;
        this.artist = artist;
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

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}

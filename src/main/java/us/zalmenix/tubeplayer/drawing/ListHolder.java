/*
 * Mutable container that pairs a list of songs with a list of string pairs; the no-argument
 * constructor leaves both fields null until a caller assigns them.
 */
package us.zalmenix.tubeplayer.drawing;

import java.util.List;

import us.music.model.Song;

public final class ListHolder {
    public List<Song> items;
    public List<StringPair> entries;

    public ListHolder(List<Song> items, List<StringPair> entries) {
        this.items = items;
        this.entries = entries;
    }

    public ListHolder() {
    }
}

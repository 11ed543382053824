/*
 * An immutable browser row. FolderLoader creates folders as type 0 with their song count, library
 * songs as type 1 with count 1, and other files as type 2 with count 0.
 */
package us.music.model;

/**
 * One row of the folder browser: a name, a path, its song count and a type (0 a folder that can be
 * excluded or made the initial one; FolderAdapter picks each type's icon).
 */
public class Playlist {
    private final String name;
    private final String path;
    private final int songCount;
    /**
     * The type decides the row's icon and whether the folder actions apply.
     */
    private final int type;

    public Playlist(String name, String path, int songCount, int type) {
        this.name = name;
        this.path = path;
        this.songCount = songCount;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public int getSongCount() {
        return songCount;
    }

    public int getType() {
        return type;
    }
}

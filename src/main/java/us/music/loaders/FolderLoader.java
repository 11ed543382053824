/*
 * Lists one folder's entries for the folder browser. It sorts the files, matches them against the
 * library songs under the folder, and builds a Playlist row for each entry: type 0 for a folder, 1
 * for a library song and 2 for any other file. Hidden files and folders listed in the excluded
 * setting are skipped.
 */
package us.music.loaders;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import us.music.loader.BaseLoader;
import us.music.model.Playlist;
import us.music.model.Song;
import us.music.utils.Preferences;
import us.music.utils.QueueUtils;

/**
 * The entries of one folder, folders first, then by name: a folder (type 0) with the number of
 * library songs under it, a library song (type 1) or any other file (type 2). Hidden entries and
 * excluded folders are left out.
 */
public class FolderLoader extends BaseLoader<List<Playlist>> {

    private final String path;

    public FolderLoader(Context context, String path) {
        super(context);
        this.path = path;
    }

    @Override
    public List<Playlist> loadInBackground() {
        List<Playlist> entries = new ArrayList<>();
        File[] files = new File(path).listFiles();
        // listFiles gives null when the path is not a readable directory, so the result is an
        // empty list.
        if (files == null) {
            return entries;
        }
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                if (a.isDirectory() != b.isDirectory()) {
                    // Folders sort before files; within each group names compare ignoring case, so
                    // "b" sorts before "C".
                    return a.isDirectory() ? -1 : 1;
                }
                return a.getName().compareToIgnoreCase(b.getName());
            }
        });
        List<String> songPaths = new ArrayList<>();
        // One query fetches every song whose _data starts with path + "/", including songs in
        // nested folders; the loop below counts from this list.
        for (Song song : QueueUtils.getSongs(getContext(), "_data LIKE ?", new String[]{path + "/%"}, null)) {
            songPaths.add(song.getPath());
        }
        List<String> excluded = Preferences.getExcludedFolders(getContext());
        for (File file : files) {
            // The excluded list is compared with the exact File path, so an excluded folder is
            // dropped only when its path matches exactly.
            if (file.isHidden() || excluded.contains(file.getPath())) {
                continue;
            }
            if (file.isDirectory()) {
                int count = 0;
                for (String songPath : songPaths) {
                    // The trailing "/" keeps "/m/rock2/a.mp3" from counting for "/m/rock". A song
                    // in "/m/rock/live/b.mp3" does count for "/m/rock", so counts include
                    // subfolders.
                    if (songPath.startsWith(file.getPath() + "/")) {
                        count++;
                    }
                }
                entries.add(new Playlist(file.getName(), file.getPath(), count, 0));
            } else if (songPaths.contains(file.getPath())) {
                // A file is a library song only if its path matches a song path exactly; such a
                // row gets count 1.
                entries.add(new Playlist(file.getName(), file.getPath(), 1, 1));
            } else {
                entries.add(new Playlist(file.getName(), file.getPath(), 0, 2));
            }
        }
        return entries;
    }
}

/*
 * Builds one media-store query for songs. It starts from an optional caller selection and adds an
 * album and an artist filter, each with its argument. A playlist id switches the query to that
 * playlist's members in the "playlist_song_sort_order" setting; otherwise a genre id switches it
 * to the genre's members. Failing both, it runs over all audio in the "song_sort_order" setting.
 */
package us.music.loaders;

import android.content.Context;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import us.music.loader.BaseLoader;
import us.music.model.Song;
import us.music.utils.Preferences;
import us.music.utils.QueueUtils;

/**
 * Library songs in the "song_sort_order" setting, or a playlist's songs in the
 * "playlist_song_sort_order" setting; each given id narrows the songs further.
 */
public class SongLoader extends BaseLoader<List<Song>> {

    private final String selection;
    private final String[] selectionArgs;
    private final Long playlistId;
    private final Long albumId;
    private final Long artistId;
    private final Long genreId;

    public SongLoader(Context context, String selection, String[] selectionArgs, Long playlistId, Long albumId,
            Long artistId, Long genreId) {
        super(context);
        this.selection = selection;
        this.selectionArgs = selectionArgs;
        this.playlistId = playlistId;
        this.albumId = albumId;
        this.artistId = artistId;
        this.genreId = genreId;
    }

    @Override
    public List<Song> loadInBackground() {
        Preferences preferences = Preferences.getInstance(getContext());
        // The caller's selection is put in parentheses so an OR inside it cannot swallow the added
        // ANDs. With no selection, "1" (always true) gives the ANDs something to attach to.
        StringBuilder where = new StringBuilder(selection != null ? "(" + selection + ")" : "1");
        List<String> args = new ArrayList<>();
        // Caller arguments go first because their placeholders come first. For example, selection
        // "a = ? OR b = ?" with albumId 5 gives "(a = ? OR b = ?) AND album_id = ?" and arguments
        // [x, y, "5"].
        if (selectionArgs != null) {
            args.addAll(Arrays.asList(selectionArgs));
        }
        if (albumId != null) {
            where.append(" AND album_id = ?");
            args.add(String.valueOf(albumId));
        }
        if (artistId != null) {
            where.append(" AND artist_id = ?");
            args.add(String.valueOf(artistId));
        }
        String[] whereArgs = args.toArray(new String[args.size()]);
        // A playlist takes precedence over a genre; the album and artist filters still apply to
        // the playlist's members.
        if (playlistId != null) {
            return QueueUtils.getSongs(getContext(),
                    MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId),
                    MediaStore.Audio.Playlists.Members.AUDIO_ID, where.toString(), whereArgs,
                    preferences.getString("playlist_song_sort_order",
                            MediaStore.Audio.Playlists.Members.DEFAULT_SORT_ORDER));
        }
        String sortOrder = preferences.getString("song_sort_order", MediaStore.Audio.Media.DEFAULT_SORT_ORDER);
        if (genreId != null) {
            // The genre branch keeps the ordinary song sort order. Only playlists use their own
            // setting.
            return QueueUtils.getSongs(getContext(), MediaStore.Audio.Genres.Members.getContentUri("external", genreId),
                    MediaStore.Audio.Genres.Members.AUDIO_ID, where.toString(), whereArgs, sortOrder);
        }
        return QueueUtils.getSongs(getContext(), where.toString(), whereArgs, sortOrder);
    }
}

package us.music.artwork;

import android.content.Context;
import android.graphics.Bitmap;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import us.music.model.Song;
import us.music.utils.QueueUtils;

/**
 * artist://ARTIST_ID: the art of the first of the artist's albums that has some.
 */
public class ArtistArtRequestHandler extends RequestHandler {

    private final Context context;

    public ArtistArtRequestHandler(Context context) {
        this.context = context;
    }

    @Override
    public boolean canHandleRequest(Request data) {
        return "artist".equals(data.uri.getScheme());
    }

    @Override
    public Result load(Request request, int networkPolicy) throws IOException {
        Set<Long> albums = new HashSet<>();
        // The authority string is bound as a selection argument, not spliced into the query.
        for (Song song : QueueUtils.getSongs(context, "artist_id = ?", new String[]{request.uri.getAuthority()},
                null)) {
            // add returns false for an album already seen, so each album is searched only once
            // even though many songs share it.
            if (albums.add(song.getAlbumId())) {
                Bitmap bitmap = AlbumArtRequestHandler.albumArt(context, song.getAlbumId());
                if (bitmap != null) {
                    return new Result(bitmap, Picasso.LoadedFrom.DISK);
                }
            }
        }
        throw new IOException("No artwork for " + request.uri);
    }
}

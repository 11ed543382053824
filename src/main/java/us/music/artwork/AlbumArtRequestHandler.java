package us.music.artwork;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;

import java.io.IOException;
import java.io.InputStream;

import us.music.model.Song;
import us.music.utils.QueueUtils;

/**
 * album://ALBUM_ID: the album's art in the media store, else the first picture inside one of its
 * songs.
 */
public class AlbumArtRequestHandler extends RequestHandler {

    private final Context context;

    public AlbumArtRequestHandler(Context context) {
        this.context = context;
    }

    /**
     * The image at a content or file URI, or null.
     */
    static Bitmap decode(Context context, Uri uri) {
        // Any exception, whether from opening, decoding or closing, makes the result null;
        // decodeStream also returns null for data it cannot read.
        try {
            InputStream stream = context.getContentResolver().openInputStream(uri);
            try {
                return BitmapFactory.decodeStream(stream);
            } finally {
                // Closing in finally frees the stream even when decoding throws.
                stream.close();
            }
        } catch (Exception e) {
            return null;
        }
    }

    static Bitmap albumArt(Context context, long albumId) {
        Bitmap bitmap = decode(context, QueueUtils.getAlbumArtUri(albumId));
        if (bitmap == null) {
            // Songs are tried in turn until one file yields a picture; an album with no songs
            // stays null.
            for (Song song : QueueUtils.getSongs(context, "album_id = ?", new String[]{String.valueOf(albumId)}, null)) {
                bitmap = SongArtRequestHandler.embeddedArt(song.getPath());
                if (bitmap != null) {
                    break;
                }
            }
        }
        return bitmap;
    }

    @Override
    public boolean canHandleRequest(Request data) {
        return "album".equals(data.uri.getScheme());
    }

    @Override
    public Result load(Request request, int networkPolicy) throws IOException {
        // A non-numeric authority makes Long.parseLong throw NumberFormatException, which is not
        // an IOException.
        Bitmap bitmap = albumArt(context, Long.parseLong(request.uri.getAuthority()));
        if (bitmap == null) {
            throw new IOException("No artwork for " + request.uri);
        }
        return new Result(bitmap, Picasso.LoadedFrom.DISK);
    }
}

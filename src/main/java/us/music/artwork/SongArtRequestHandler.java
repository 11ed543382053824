package us.music.artwork;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.images.Artwork;

import java.io.File;
import java.io.IOException;

/**
 * song://ID?embedded=..&path=..&art=..: the art inside the song's file or its album's art, in the
 * order the embedded flag asks for, the other one next.
 */
public class SongArtRequestHandler extends RequestHandler {

    /**
     * Passed to AlbumArtRequestHandler.decode so it can resolve the album-art uri.
     */
    private final Context context;

    public SongArtRequestHandler(Context context) {
        this.context = context;
    }

    /**
     * The first picture in the file's tag, or null.
     */
    static Bitmap embeddedArt(String path) {
        // A request with no "path" parameter gives a null path, so it falls through to the
        // album-art source.
        if (path == null) {
            return null;
        }
        // Unreadable files, unsupported formats and tag errors are all caught below and turned
        // into null, so one bad file only moves loading on to the other source.
        try {
            Tag tag = AudioFileIO.read(new File(path)).getTag();
            Artwork artwork = tag != null ? tag.getFirstArtwork() : null;
            if (artwork == null) {
                return null;
            }
            byte[] data = artwork.getBinaryData();
            // decodeByteArray gives null when the picture bytes are not a decodable image, which
            // counts the same as having no artwork.
            return BitmapFactory.decodeByteArray(data, 0, data.length);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public boolean canHandleRequest(Request data) {
        // Only the scheme is checked; malformed query parameters surface later in load as missing
        // values.
        return "song".equals(data.uri.getScheme());
    }

    @Override
    public Result load(Request request, int networkPolicy) throws IOException {
        Uri uri = request.uri;
        // parseBoolean is true only for "true" in any letter case, so a missing or other value
        // means album art first.
        boolean embedded = Boolean.parseBoolean(uri.getQueryParameter("embedded"));
        String path = uri.getQueryParameter("path");
        String art = uri.getQueryParameter("art");
        // With embedded=true the file is read first, then the art uri; the later file retry is
        // skipped because the file was already tried.
        Bitmap bitmap = embedded ? embeddedArt(path) : null;
        if (bitmap == null && art != null) {
            bitmap = AlbumArtRequestHandler.decode(context, Uri.parse(art));
        }
        // With embedded=false the order is reversed: for example, "art" set but undecodable, then
        // the file's tag picture.
        if (bitmap == null && !embedded) {
            bitmap = embeddedArt(path);
        }
        if (bitmap == null) {
            // Picasso treats this exception as a failed load and shows its error drawable, if one
            // is set.
            throw new IOException("No artwork for " + uri);
        }
        return new Result(bitmap, Picasso.LoadedFrom.DISK);
    }
}

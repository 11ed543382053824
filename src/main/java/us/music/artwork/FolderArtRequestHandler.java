package us.music.artwork;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;

import java.io.File;
import java.io.IOException;

/**
 * folder:///PATH: the folder's cover image (cover, folder or albumart, jpg or png).
 */
public class FolderArtRequestHandler extends RequestHandler {

    /**
     * The order sets priority: the outer loop walks these names, so cover.jpg wins over folder.jpg
     * when both exist.
     */
    private static final String[] NAMES = {"cover.jpg", "cover.png", "folder.jpg", "folder.png", "albumart.jpg",
            "albumart.png"};

    /**
     * The context is not used.
     */
    public FolderArtRequestHandler(Context context) {
    }

    @Override
    public boolean canHandleRequest(Request data) {
        return "folder".equals(data.uri.getScheme());
    }

    @Override
    public Result load(Request request, int networkPolicy) throws IOException {
        // listFiles returns null when the path is not a readable directory, which leads straight
        // to the exception.
        File[] files = new File(request.uri.getPath()).listFiles();
        if (files != null) {
            for (String name : NAMES) {
                for (File file : files) {
                    // Case is ignored, so COVER.JPG matches. A matching file that fails to decode
                    // lets the search go on.
                    if (file.getName().equalsIgnoreCase(name)) {
                        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
                        if (bitmap != null) {
                            return new Result(bitmap, Picasso.LoadedFrom.DISK);
                        }
                    }
                }
            }
        }
        throw new IOException("No artwork for " + request.uri);
    }
}

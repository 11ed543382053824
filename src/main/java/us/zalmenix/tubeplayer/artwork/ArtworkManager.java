/*
 * Produces blurred artwork, either directly as a cross-fading drawable or through background
 * BlurTasks keyed by an integer id. A single lazily created instance holds one shared BlurParams
 * that setSize and createBlurredDrawable both overwrite, so later requests use whatever size was
 * set last. requestArtwork keeps at most one tracked task per id and cancels an unfinished one
 * before starting a new one. When disabled, requests are blurred synchronously by the service
 * instead.
 */
package us.zalmenix.tubeplayer.artwork;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.util.Log;

import java.util.HashMap;
import java.util.concurrent.RejectedExecutionException;

import com.crash.report.ErrorLogger;
import us.zalmenix.tubeplayer.artwork.blur.BlurParams;
import us.zalmenix.tubeplayer.artwork.blur.BlurTask;
import us.zalmenix.tubeplayer.artwork.blur.StackBlur;
import us.zalmenix.tubeplayer.drawing.TransitionHolder;
import us.zalmenix.tubeplayer.service.MusicService;

public class ArtworkManager {

    private static final String TAG = ArtworkManager.class.getSimpleName();

    /**
     * Shared by all callers; createBlurredDrawable replaces width and height with the bitmap size,
     * which then carries into later requestArtwork calls.
     */
    public BlurParams options;
    private static ArtworkManager instance;
    private boolean enabled = true;
    /**
     * Running tasks by id, built on first request; entries are removed when a task finishes or is
     * replaced.
     */
    private HashMap<Integer, BlurTask> tasks;

    public ArtworkManager() {
        options = new BlurParams();
    }

    public static ArtworkManager getInstance() {
        if (instance == null) {
            instance = new ArtworkManager();
        }
        return instance;
    }

    public final ArtworkManager enable() {
        enabled = true;
        return this;
    }

    public final ArtworkManager disable() {
        enabled = false;
        return this;
    }

    public final TransitionHolder createBlurredDrawable(Context context, Drawable pInitialDrawable, Bitmap pResource) {
        // pResource must be non-null, since its size is read before the try block.
        options.width = pResource.getWidth();
        options.height = pResource.getHeight();
        try {
            long time = System.nanoTime();
            Bitmap blurred = StackBlur.blur(pResource, options);
            long elapsed = (System.nanoTime() - time);

            Log.e("time b", elapsed + " ns");
            if (blurred != null) {
                BitmapDrawable resource = new BitmapDrawable(context.getResources(), blurred);
                // When the current drawable is already a transition, its second layer, the image
                // last faded to, becomes the new starting layer; with a single layer there is no
                // start and the fallback below is used.
                if (pInitialDrawable != null
                        && pInitialDrawable instanceof TransitionDrawable) {
                    pInitialDrawable = ((TransitionDrawable) pInitialDrawable)
                            .getNumberOfLayers() > 1 ? ((TransitionDrawable) pInitialDrawable)
                            .getDrawable(1) : null;
                }
                if (pInitialDrawable != null) {
                    return new TransitionHolder(new TransitionDrawable(
                            new Drawable[] { pInitialDrawable, resource }));
                }
                // Without a starting image both layers are the blurred bitmap, so running the
                // transition shows no visible change.
                return new TransitionHolder(new TransitionDrawable(
                        new Drawable[] { resource, resource }));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached when the blur returns null or throws.
        return null;
    }

    public final ArtworkManager setSize(int width, int height) {
        options.width = width;
        options.height = height;
        // Scale and radius are fixed at 4 whatever size is given.
        options.scale = 4;
        options.radius = 4;
        return this;
    }

    public final void requestArtwork(MusicService service, int id,
            final MusicService.ArtworkCallback callback) {
        if (tasks == null) {
            tasks = new HashMap<Integer, BlurTask>(
                    4);
        }
        if (enabled) {
            // Removing first means the id maps only to the new task once it starts.
            BlurTask task = tasks.remove(id);
            // A finished task is just dropped; one still pending or running is cancelled with
            // interruption.
            if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) {
                task.cancel(true);
                Log.e("task", options.width + " " + options.height);
            }
            Log.e("task1", options.width + " " + options.height);
            // Each task gets its own copy, which it converts from dp to px in place.
            task = new BlurTask(service, id, new BlurParams(options.width, options.height),
                    new BlurTask.Callback() {

                        @Override
                        public final void onFinished(int id) {

                            tasks.remove(id);
                        }

                        @Override
                        public final void onBlurred(Bitmap resource) {

                            if (callback != null) {
                                callback.onArtworkLoaded(resource);
                            }
                        }
                    });
            try {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                // Stored only after a successful start; a rejected or already-started task is
                // logged and not tracked.
                tasks.put(id, task);
            } catch (RejectedExecutionException
                    | IllegalStateException e) {
                ErrorLogger.logException(e);
            }
        } else {
            // Blurs on the calling thread; callback is used without a null check here, unlike in
            // onBlurred.
            callback.onArtworkLoaded(service.blurArtwork(options));
        }
    }
}

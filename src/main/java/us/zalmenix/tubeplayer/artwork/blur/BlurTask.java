/*
 * Runs one artwork blur off the main thread and reports the result back through a Callback.
 * doInBackground converts the dp size in params to pixels and asks the MusicService for the
 * blurred bitmap. onPostExecute then hands the stored position to onFinished and the bitmap to
 * onBlurred. A failed render still reaches both callbacks, with null passed to onBlurred.
 */
package us.zalmenix.tubeplayer.artwork.blur;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;

import us.music.utils.DensityUtil;
import us.zalmenix.tubeplayer.service.MusicService;

public final class BlurTask extends AsyncTask<Object, Object, Object> {
    private Callback callback;
    private MusicService context;
    private BlurParams params;
    private int position;

    @Override // android.os.AsyncTask
    protected final void onPreExecute() {
    }

    @Override // android.os.AsyncTask
    protected final Object doInBackground(Object[] args) {
        return renderBlur();
    }

    public interface Callback {
        void onBlurred(Bitmap bitmap);

        void onFinished(int position);
    }

    /**
     * onFinished(position) is called on every completion, before the cancel check and before
     * onBlurred.
     */
    @Override // android.os.AsyncTask
    protected final void onPostExecute(Object obj) {
        // The cast is safe only because doInBackground returns what renderBlur gives, a Bitmap or
        // null.
        Bitmap bitmap = (Bitmap) obj;
        if (this.callback != null) {
            this.callback.onFinished(this.position);
        }
        if (isCancelled()) {
            Log.e("cancel", "true" + this.params.width + " " + this.params.height);
            return;
        }
        if (this.callback != null) {
            this.callback.onBlurred(bitmap);
        }
        Log.e("done", "push bitmap");
    }

    public BlurTask(MusicService musicService, int position, BlurParams blurParams, Callback callback) {
        this.position = position;
        this.callback = callback;
        this.params = blurParams;
        this.context = musicService;
    }

    /**
     * Overwrites width and height on the shared params object with pixel values before calling the
     * service, so the caller's BlurParams holds pixels afterwards. Any exception is printed and
     * yields null, the same as a null bitmap from the service.
     */
    private Bitmap renderBlur() {
        try {
            long startTime = System.nanoTime();
            this.params.width = (int) DensityUtil.getInstance().dpToPx(this.context, this.params.width);
            this.params.height = (int) DensityUtil.getInstance().dpToPx(this.context, this.params.height);
            Bitmap bitmap = this.context.blurArtwork(this.params);
            Log.e("time b", (System.nanoTime() - startTime) + " ns");
            if (bitmap != null) {
                return bitmap;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}

package us.music.loader;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

/**
 * AsyncTaskLoader that keeps its last result: a restart delivers it at once and loads again only
 * when the content changed or nothing was loaded yet. The LoaderManager already holds a result it
 * was given and takes every delivery as new, so the same result is passed on only once.
 */
public abstract class BaseLoader<T> extends AsyncTaskLoader<T> {

    private T data;

    public BaseLoader(Context context) {
        super(context);
    }

    @Override
    public void deliverResult(T data) {
        if (isReset()) {
            return;
        }
        boolean fresh = data == null || this.data != data;
        this.data = data;
        if (isStarted() && fresh) {
            super.deliverResult(data);
        }
    }

    @Override
    protected void onStartLoading() {
        if (data != null) {
            deliverResult(data);
        }
        if (takeContentChanged() || data == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        data = null;
    }
}

/*
 * Base for the app's background loaders. It caches the most recent result, drops results that
 * arrive after a reset, and passes results on only while the loader is started. A start triggers a
 * new background load only when content has changed or nothing is cached. Stopping cancels any
 * load in progress.
 */
package us.music.loader;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

/**
 * AsyncTaskLoader that keeps its last result: a restart loads again only when the content changed
 * or nothing was loaded yet. The LoaderManager holds the result for callbacks that come later and
 * takes every delivery as new, so a restart does not deliver the kept result again.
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
        // The result is kept even while stopped, so the next start sees data and does not load
        // again.
        this.data = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    protected void onStartLoading() {
        // takeContentChanged also clears the changed flag, so one change causes exactly one
        // reload.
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
        // Cancels any running load before the cache is dropped, so the next start loads again.
        onStopLoading();
        data = null;
    }
}

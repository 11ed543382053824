/*
 * Adapts AsyncTask to work that takes no parameters: the final varargs override forwards to the
 * no-argument doInBackground. EXECUTOR is the platform's shared thread pool.
 */
package us.music.tasks;

import android.os.AsyncTask;

import java.util.concurrent.Executor;

/**
 * AsyncTask whose work takes no arguments; subclasses run on {@link #EXECUTOR}.
 */
public abstract class BackgroundTask extends AsyncTask<Void, Void, Object> {

    public static final Executor EXECUTOR = AsyncTask.THREAD_POOL_EXECUTOR;

    protected abstract Object doInBackground();

    @Override
    protected final Object doInBackground(Void... params) {
        return doInBackground();
    }
}

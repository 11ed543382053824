/*
 * Queues Runnables onto one shared background thread, so jobs never overlap and run in the order
 * submitted; a slow job delays every later one.
 */
package us.music.tasks;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Runs work off the main thread, one job at a time in the order given.
 */
public final class AsyncRunner {

    private static final Executor EXECUTOR = Executors.newSingleThreadExecutor();

    private AsyncRunner() {
    }

    public static void execute(Runnable runnable) {
        EXECUTOR.execute(runnable);
    }
}

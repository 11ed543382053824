/*
 * Writes error messages and exceptions to the Android log under one fixed tag, so callers can
 * report a failure and carry on.
 */
package com.crash.report;

import android.util.Log;

/**
 * Logs what went wrong and lets the caller go on: it never throws.
 */
public final class ErrorLogger {
    private static final String TAG = "ErrorLogger";

    private ErrorLogger() {
    }

    public static void log(String message) {
        // String.valueOf turns a null message into the text "null" instead of failing.
        Log.e(TAG, String.valueOf(message));
    }

    public static void logException(Throwable e) {
        Log.e(TAG, String.valueOf(e), e);
    }
}

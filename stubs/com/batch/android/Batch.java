/*
 * Stand-in for the Batch SDK (com.batch.android:batch-sdk, class com.batch.android.Batch), which
 * no Maven repository serves. The app only forwards its activity's lifecycle and sets an unlock
 * listener; this stand-in keeps no session and never redeems an offer, so the listener is never
 * called.
 */
package com.batch.android;

import android.app.Activity;
import android.content.Intent;

public final class Batch {

    private Batch() {
    }

    public static void onStart(Activity activity) {
    }

    public static void onStop(Activity activity) {
    }

    public static void onDestroy(Activity activity) {
    }

    public static void onNewIntent(Activity activity, Intent intent) {
    }

    /** The unlock module: it would hand redeemed offers to the listener; here none ever is. */
    public static final class Unlock {

        private Unlock() {
        }

        /**
         * The listener is dropped here, not kept for later offers as the Batch SDK keeps it.
         */
        public static void setUnlockListener(BatchUnlockListener listener) {
        }
    }
}

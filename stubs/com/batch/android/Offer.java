/*
 * Stand-in for com.batch.android.Offer of the Batch SDK, which no Maven repository serves: an
 * offer handed to BatchUnlockListener. The app reads nothing from it, and none is ever made.
 */
package com.batch.android;

public final class Offer {

    private Offer() {
    }
}

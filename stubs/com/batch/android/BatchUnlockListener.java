/*
 * Stand-in for com.batch.android.BatchUnlockListener of the Batch SDK, which no Maven repository
 * serves: the callback for a redeemed offer. The Batch stand-in never calls it.
 */
package com.batch.android;

public interface BatchUnlockListener {
    void onRedeemAutomaticOffer(Offer offer);
}

/*
 * Keeps one process-wide holder for an interstitial ad. attach builds and requests a new ad for an
 * activity. showInterstitialAd shows it only once it reports loaded. destroy drops it, so nothing
 * shows until the next attach.
 */
package us.zalmenix.tubeplayer.utils;

import android.app.Activity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import us.zalmenix.tubeplayer.R;

/**
 * Holds the main screen's interstitial ad, requested when the screen attaches and shown on leaving
 * once it has loaded.
 */
public final class AdManager {

    private static AdManager instance;
    private InterstitialAd interstitialAd;

    private AdManager() {
    }

    public static AdManager getInstance() {
        if (instance == null) {
            instance = new AdManager();
        }
        return instance;
    }

    public void attach(Activity activity) {
        // Each attach replaces any earlier ad, so only the most recent request can ever be shown.
        interstitialAd = new InterstitialAd(activity);
        interstitialAd.setAdUnitId(activity.getString(R.string.interstitial_ad_unit_id));
        interstitialAd.loadAd(new AdRequest.Builder().build());
    }

    public boolean isAdLoaded() {
        // False before the first attach and after destroy.
        return interstitialAd != null && interstitialAd.isLoaded();
    }

    /**
     * Returns true when the ad was shown.
     */
    public boolean showInterstitialAd(Activity activity) {
        if (isAdLoaded()) {
            interstitialAd.show();
            return true;
        }
        return false;
    }

    public void destroy() {
        interstitialAd = null;
    }
}

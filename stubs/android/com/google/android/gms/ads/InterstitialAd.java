/*
 * Stand-in for Google Mobile Ads, an ad service that is not rebuilt here (see README.md).
 * Only the members the app calls; no network, nothing is ever loaded or shown.
 */
package com.google.android.gms.ads;

import android.content.Context;

/** An interstitial that is never loaded, so callers go straight on. */
public final class InterstitialAd {

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
    }

    public void loadAd(AdRequest request) {
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}

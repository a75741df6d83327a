/*
 * Stand-in for Google Mobile Ads, an ad service that is not rebuilt here (see README.md).
 * Only the members the app calls; no network, nothing is ever loaded or shown.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }

    public void onAdLeftApplication() {
    }

    public void onAdClosed() {
    }
}

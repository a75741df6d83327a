/*
 * Stand-in for Google Mobile Ads, an ad service that is not rebuilt here (see README.md).
 * Only the members the app calls; no network, nothing is ever loaded or shown.
 */
package com.google.android.gms.ads;

public final class AdSize {

    public static final AdSize SMART_BANNER = new AdSize();
}

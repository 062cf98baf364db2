// Stand-in for the Google Mobile Ads listener (ads are a service that is not rebuilt here).
package com.google.android.gms.ads;

public abstract class AdListener {
    /** Called when a shown ad is closed; the stand-in never shows one. */
    public void onAdClosed() {
    }
}

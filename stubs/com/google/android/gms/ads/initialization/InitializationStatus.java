// Stand-in for the Google Mobile Ads SDK's start-up status (ads are not rebuilt here).
package com.google.android.gms.ads.initialization;

/**
 * No methods, unlike the SDK's interface.
 */
public interface InitializationStatus {
}

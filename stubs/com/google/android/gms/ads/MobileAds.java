// Stand-in for the Google Mobile Ads SDK entry point (ads are a service that is not rebuilt
// here): there is no ad network to start.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {
    /**
     * The listener is never called, unlike the SDK's.
     */
    public static void initialize(Context context, OnInitializationCompleteListener listener) {
    }
}

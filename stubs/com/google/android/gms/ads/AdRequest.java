// Stand-in for the Google Mobile Ads request (ads are a service that is not rebuilt here).
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {
        /**
         * The flag is dropped here, unlike the SDK's builder.
         */
        public Builder tagForChildDirectedTreatment(boolean childDirected) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}

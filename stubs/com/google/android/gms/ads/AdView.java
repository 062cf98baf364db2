// Stand-in for the Google Mobile Ads banner view (ads are a service that is not rebuilt here):
// an empty frame that loads no ad, so whatever lies behind it in its parent shows.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    public AdView(Context context) {
        super(context);
    }

    /**
     * Size and unit ID are dropped; the SDK's view keeps both and needs them before loadAd.
     */
    public void setAdSize(AdSize adSize) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    /** No ad network here: nothing is loaded. */
    public void loadAd(AdRequest request) {
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
        removeAllViews();
    }
}

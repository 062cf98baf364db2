/*
 * Keeps the ads shown by a screen: containers keyed by string and a list of ad views. It forwards
 * the screen's pause, resume and destroy lifecycle to AdHelper for both groups. Subclasses
 * register ads through putAd and addAdView and read containers back with getAd.
 */
package app.base;

import android.view.View;

import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.HashMap;

import d.a.a.d.a.ads.AdHelper;

public class AdFragment extends DialogScreen {

    private HashMap<String, AdHelper.AdContainer> adsByKey = new HashMap<>();
    private ArrayList<View> adViews = new ArrayList<>();

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Any exception from the helpers is swallowed, so the screen's own teardown still returns
        // normally.
        try {
            AdHelper.destroyAdContainers(this.adsByKey);
            AdHelper.destroyAdViews(this.adViews);
        }
        catch(Exception ex) { }
    }

    public void addAdView(View adView) {
        // Duplicates are skipped, so each view appears once in the list handed to AdHelper.
        if(!this.adViews.contains(adView)) {
            this.adViews.add(adView);
        }
    }

    public AdHelper.AdContainer getAd(String key) {
        if(this.adsByKey.containsKey(key)) {
            return this.adsByKey.get(key);
        }
        else {
            return null;
        }
    }

    public void pauseAds() {
        // Each registered view must hold an AdView child found by id 1. Otherwise the cast or call
        // throws, and unlike the lifecycle hooks nothing here catches it.
        for(View v : this.adViews) {
            ((AdView)v.findViewById(1)).pause();
            v.setVisibility(View.GONE);
        }
    }

    public void putAd(String key, AdHelper.AdContainer ad) {
        // A second put with the same key replaces the earlier container, so only the newer one
        // reaches the helpers on pause, resume and destroy.
        this.adsByKey.put(key, ad);
    }

    public void resumeAds() {
        for(View v : this.adViews) {
            ((AdView)v.findViewById(1)).resume();
            v.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            AdHelper.pauseAdContainers(this.adsByKey);
            AdHelper.pauseAdViews(this.adViews);
        }
        catch(Exception ex) { }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            AdHelper.resumeAdContainers(this.adsByKey);
            AdHelper.resumeAdViews(this.adViews);
        }
        catch(Exception ex) { }
    }
}

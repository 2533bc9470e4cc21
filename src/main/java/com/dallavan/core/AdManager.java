package com.dallavan.core;

import android.app.Activity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

/**
 * Wraps one interstitial ad: load() asks for it, show() shows it once it has loaded. With
 * auto-show on, it is shown as soon as it loads.
 */
public class AdManager {
    private final InterstitialAd interstitialAd;
    private boolean autoShow = false;

    private AdManager(Activity activity) {
        interstitialAd = new InterstitialAd(activity);
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                if (autoShow) {
                    interstitialAd.show();
                }
            }
        });
    }

    public static AdManager from(Activity activity) {
        return new AdManager(activity);
    }

    public AdManager setAdUnitId(String adUnitId) {
        interstitialAd.setAdUnitId(adUnitId);
        return this;
    }

    public AdManager setAutoShow(boolean autoShow) {
        this.autoShow = autoShow;
        return this;
    }

    public void load() {
        interstitialAd.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Does nothing while no ad has loaded.
     */
    public void show() {
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
    }
}

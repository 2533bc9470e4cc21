/*
 * A plain stand-in for the ad service's full-screen ad, which is not served here. It never loads,
 * so nothing is ever shown.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * A full-screen ad that is never filled: isLoaded stays false and show does nothing.
 */
public class InterstitialAd {
    private AdListener adListener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        // Without an ad network the unit id names nothing to ask for.
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    /**
     * The request fails as unfilled after the current message, so a listener set right after
     * loadAd (as the splash does) is told too.
     */
    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (adListener != null) {
                    adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                }
            }
        });
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
        // Never loaded, so there is nothing to show.
    }
}

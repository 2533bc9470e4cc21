/*
 * A plain stand-in for the ad service's listener, which is not served here. It holds only the
 * callbacks that the app overrides.
 */
package com.google.android.gms.ads;

/**
 * Told whether an ad request filled. With no ad network, only onAdFailedToLoad is ever called.
 */
public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}

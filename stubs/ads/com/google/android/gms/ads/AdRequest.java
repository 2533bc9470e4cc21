/*
 * A plain stand-in for the ad service's request, which is not served here. It carries nothing.
 */
package com.google.android.gms.ads;

/**
 * An ad request, built with new AdRequest.Builder().build().
 */
public class AdRequest {
    /**
     * Error code of a request that no ad filled; the only answer without an ad network.
     */
    static final int ERROR_CODE_NO_FILL = 3;

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}

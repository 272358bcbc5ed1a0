/*
 * Stand-in for Google Mobile Ads (not served by any registry here): the ad callbacks. The
 * stand-in never fills an ad, so none of them is called.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdClosed() {
    }
}

/*
 * Stand-in for Google Mobile Ads (not served by any registry here): a full-screen ad that never
 * fills, so its listener is never called and the splash goes on by its own timeout.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    /**
     * Empty here, so nothing loads and the listener is never called.
     */
    public void loadAd(AdRequest request) {
    }

    public void setAdListener(AdListener listener) {
    }

    public void show() {
    }
}

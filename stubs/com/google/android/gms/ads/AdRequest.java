/*
 * Stand-in for Google Mobile Ads (not served by any registry here): an ad request with nothing
 * in it. No ad is ever filled.
 */
package com.google.android.gms.ads;

public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            // Builds an empty request with no options.
            return new AdRequest();
        }
    }
}

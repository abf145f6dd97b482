// Stand-in for the ad service's AdRequest (Google Mobile Ads), which no served package brings whole.
package com.google.android.gms.ads;

public final class AdRequest {

    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}

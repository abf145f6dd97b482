// Stand-in for the ad service's AdSize (Google Mobile Ads), which no served package brings whole.
package com.google.android.gms.ads;

import android.content.Context;

/**
 * A banner size in dp; -1 width means the full width, -2 height means automatic. Only the height
 * sizes the placeholder.
 */
public final class AdSize {
    public static final AdSize SMART_BANNER = new AdSize(-1, -2);

    private final int height;

    public AdSize(int width, int height) {
        this.height = height;
    }

    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        return new AdSize(width, 50);
    }

    public int getHeight() {
        return height;
    }
}

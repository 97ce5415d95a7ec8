/*
 * Stand-in for the Google Mobile Ads SDK, which no registry here serves: only the members the app
 * calls. There is no ad network behind it.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class AdSize {

    public AdSize(int width, int height) {
    }

    /** An anchored adaptive banner size for the given width in dp. */
    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        return new AdSize(width, 50);
    }
}

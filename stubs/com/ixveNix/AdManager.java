package com.ixveNix;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which this program does not include: it shows no ad, and the ad
 * layout stays empty.
 */
public final class AdManager {

    private AdManager() {
    }

    public static void loadAd(Activity activity, LinearLayout adLayout) {
    }

    public static void reset() {
    }
}

// Stand-in for the ad service: it is set up and asked to show ads, and shows none.
package com.galdero.musicsad;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdManager {
    private AdManager() {
    }

    public static void init() {
    }

    /**
     * The ad would go into the layout; it stays empty.
     */
    public static void show(Activity activity, LinearLayout layout) {
    }

    public static void refresh() {
    }

    public static void onInterstitialDone() {
    }
}

// Stand-in for the ad service: the stations call it where ads would load; it shows no ads.
package com.zalrabex.music90s.radio;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdManager {
    private AdManager() {
    }

    public static void loadContentAd(Activity activity, LinearLayout container) {
    }

    public static void refresh() {
    }
}

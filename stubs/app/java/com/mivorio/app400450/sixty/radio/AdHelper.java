package com.mivorio.app400450.sixty.radio;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad library's helper, which this build does not have: it shows no ad. The pages
 * ask it to load an ad into their ad container and to reset when they restart; the container is
 * hidden, so it takes no room.
 */
public final class AdHelper {
    private AdHelper() {
    }

    public static void loadContentAd(Activity activity, LinearLayout container) {
        if (container != null) {
            container.setVisibility(View.GONE);
        }
    }

    public static void reset() {
    }
}

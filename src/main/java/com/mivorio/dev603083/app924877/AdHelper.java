package com.mivorio.dev603083.app924877;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * The screens' one door to ads.
 */
public final class AdHelper {

    private AdHelper() {
    }

    /** Fills a screen's ad layout with the helper of its placement; safe to call again. */
    public static void load(Activity activity, LinearLayout layout, AdConfig.Placement placement) {
        NativeAdHelperBase helper = placement.helper;
        if (layout != null && helper.isEnabled()) {
            helper.load(activity, layout, activity.getResources().getDisplayMetrics().widthPixels);
        }
    }
}

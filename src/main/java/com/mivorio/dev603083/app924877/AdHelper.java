package com.mivorio.dev603083.app924877;

import android.app.Activity;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;

/**
 * The screens' one door to ads: the content ad in a screen's layout, and the interstitial shown
 * once when a screen is opened from the home screen.
 */
public final class AdHelper {
    static InterstitialHelperBase interstitial;
    private static WeakReference<Activity> loadingActivity = new WeakReference<Activity>(null);
    static boolean interstitialShown;
    private static Runnable afterInterstitial;

    private AdHelper() {
    }

    /** Fills a screen's ad layout with the helper of its placement; safe to call again. */
    public static void load(Activity activity, LinearLayout layout, AdConfig.Placement placement) {
        NativeAdHelperBase helper = placement.helper;
        if (layout != null && helper.isEnabled()) {
            helper.load(activity, layout, activity.getResources().getDisplayMetrics().widthPixels);
        }
    }

    /** Loads the interstitial of the ad unit that AppConfig names, or a disabled one when it names none. */
    static void loadInterstitial(Activity activity) {
        if (interstitial == null) {
            interstitial = AppConfig.interstitialAdUnitId.length() > 0
                    ? new AdMobInterstitial(AppConfig.interstitialAdUnitId) : new DisabledInterstitialA();
        }
        loadingActivity = new WeakReference<Activity>(activity);
        if (interstitial.isEnabled() && !interstitial.isLoaded()) {
            interstitial.load(activity);
        }
    }

    /** Loads the interstitial again, for the activity that last loaded it. */
    public static void refresh() {
        Activity activity = loadingActivity.get();
        if (activity != null) {
            loadInterstitial(activity);
        }
    }

    /** Shows the interstitial the first time, then runs next once it closes; at once when none shows. */
    static void showInterstitial(Activity activity, Runnable next) {
        if (!interstitialShown && interstitial != null && interstitial.isLoaded() && interstitial.show(activity)) {
            interstitialShown = true;
            afterInterstitial = next;
        } else {
            next.run();
        }
    }

    static void onInterstitialClosed() {
        Runnable next = afterInterstitial;
        afterInterstitial = null;
        if (next != null) {
            next.run();
        }
        refresh();
    }
}

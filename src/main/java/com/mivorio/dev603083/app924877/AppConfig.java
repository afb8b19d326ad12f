package com.mivorio.dev603083.app924877;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Settings of this build of the app.
 */
public final class AppConfig {

    /** Base address of a custom app market that store links go to; empty for the platform's store. */
    static String customMarketUrl = "";

    /** The ad unit of the interstitial; empty for none. */
    static String interstitialAdUnitId = "";

    private AppConfig() {
    }

    /** The version code of the installed app, or -1 when it can't be read. */
    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }
}

package com.mivorio.dev603083.app924877;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

/**
 * Links to the app's page in an app store.
 */
public final class MarketUtils {

    private MarketUtils() {
    }

    /** True on Amazon's devices, whose store is Amazon's. */
    public static boolean isAmazon() {
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /** True when this build names a custom market in AppConfig. */
    public static boolean useCustomMarket() {
        return AppConfig.customMarketUrl.length() > 0;
    }

    public static String getCustomMarketUrl(Context context, String subLink) {
        return AppConfig.customMarketUrl + subLink;
    }

    /**
     * The package part of an Amazon store link, "android?p=PACKAGE", taken from a "details?id=PACKAGE"
     * link; "" when the link names no package.
     */
    public static String getPackageName(String subLink) {
        if (!subLink.startsWith("details?")) {
            return "";
        }
        String id = Uri.parse("market://" + subLink).getQueryParameter("id");
        return id == null || id.length() == 0 ? "" : "android?p=" + id;
    }

    /** Opens the store app's link, else the web link, else tells the user. */
    public static void openMarketLink(Context context, String appUri, String webUrl) {
        if (!open(context, appUri) && !open(context, webUrl)) {
            Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
        }
    }

    private static boolean open(Context context, String link) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}

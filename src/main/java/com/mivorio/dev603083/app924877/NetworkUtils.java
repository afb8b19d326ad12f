package com.mivorio.dev603083.app924877;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network checks for callers without a Context.
 */
public final class NetworkUtils {
    /**
     * The application context, stored by AudioCacheService when it is created; AudioCacheMap takes
     * its cache directory from it too.
     */
    static Context context;

    private NetworkUtils() {
    }

    /** True when a network connection is up. */
    public static boolean isAvailable() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    /** True when the connection that is up goes through Wi-Fi. */
    public static boolean isWifiConnected() {
        return isConnectedBy(ConnectivityManager.TYPE_WIFI);
    }

    /** True when the connection that is up goes through the mobile network. */
    public static boolean isMobileConnected() {
        return isConnectedBy(ConnectivityManager.TYPE_MOBILE);
    }

    private static boolean isConnectedBy(int type) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected() && info.getType() == type;
    }
}

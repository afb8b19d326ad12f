package com.mivorio.dev603083.app924877;

import android.content.Context;

/**
 * The app's name and colours.
 */
public final class AppInfo {

    private AppInfo() {
    }

    public static int getAccentColor(Context context) {
        return ThemeUtils.getThemeColor(context, R.attr.colorAccent);
    }

    /** The app's name, for texts shared with other apps; the accent colour is not part of plain text. */
    public static String getAppName(Context context, int accentColor) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}

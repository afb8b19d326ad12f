package com.mivorio.dev603083.app924877;

import android.net.Uri;

/**
 * Tests and texts for the links a web page follows.
 */
public final class UriUtils {

    private static final int MAX_DISPLAY_LENGTH = 60;

    private UriUtils() {
    }

    /** Links that describe an intent: "intent:" and the app's own "mivorio:" scheme. */
    public static boolean isIntentScheme(Uri uri) {
        String scheme = uri.getScheme();
        return "intent".equals(scheme) || "mivorio".equals(scheme);
    }

    /** The link as a user reads it: host and path of a web link, else the whole link. */
    public static String getDisplayUrl(Uri uri) {
        if (uri.getHost() != null && uri.getHost().length() > 0) {
            return uri.getHost() + (uri.getPath() == null ? "" : uri.getPath());
        }
        return uri.toString();
    }

    /** Shortens a text to fit a toast. */
    public static String toDisplayText(String text) {
        if (text.length() <= MAX_DISPLAY_LENGTH) {
            return text;
        }
        return text.substring(0, MAX_DISPLAY_LENGTH - 1) + "\u2026";
    }

    /** The number of a tel: link, decoded. */
    public static String getPhoneNumber(Uri uri) {
        return uri.getSchemeSpecificPart();
    }

    /** Links no other app should be given: local files, pages, data and scripts. */
    public static boolean isUnsupported(Uri uri) {
        String scheme = uri.getScheme();
        return scheme == null || "file".equals(scheme) || "about".equals(scheme) || "data".equals(scheme)
                || "javascript".equals(scheme) || "content".equals(scheme);
    }
}

package com.mivorio.dev603083.app924877;

import android.net.Uri;

/**
 * Builds the data URIs of the intents that a web page's links start. The request codes name the
 * kind of link: 5432 dialer, messages and market, 5418 mail and maps, 5383 video.
 */
public final class IntentBuilder {

    private IntentBuilder() {
    }

    public static Uri build(Uri uri, int requestCode) {
        return uri;
    }

    /** A tel: URI for the number. */
    public static Uri build(String phoneNumber, int requestCode) {
        return Uri.fromParts("tel", phoneNumber, null);
    }

    /** The URI to hand to another app; throws IllegalArgumentException for a link with no scheme. */
    public static Uri toIntentUri(Uri uri) {
        if (uri.getScheme() == null) {
            throw new IllegalArgumentException("No scheme: " + uri);
        }
        return uri.normalizeScheme();
    }
}

package com.mivorio.dev603083.app924877;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.net.URISyntaxException;

/**
 * Hands links that the web page does not show itself to other apps.
 */
public final class IntentUtils {

    private IntentUtils() {
    }

    /** Opens the URL in the app that views it; throws ActivityNotFoundException when none does. */
    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /** Starts the intent an intent-scheme URI describes; false when it can't be read or no app takes it. */
    public static boolean openWithApp(Activity activity, Uri uri) {
        try {
            Intent intent = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setComponent(null);
            activity.startActivity(intent);
            return true;
        } catch (URISyntaxException | ActivityNotFoundException e) {
            return false;
        }
    }

    /** A compose-message intent for an sms: or smsto: link, with the text of its body parameter. */
    public static Intent buildSmsIntent(Uri uri, String scheme) {
        String part = uri.getSchemeSpecificPart();
        String number = part;
        String body = null;
        int queryStart = part.indexOf('?');
        if (queryStart >= 0) {
            number = part.substring(0, queryStart);
            for (String param : part.substring(queryStart + 1).split("&")) {
                if (param.startsWith("body=")) {
                    body = Uri.decode(param.substring(5));
                }
            }
        }
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(scheme, number, null));
        if (body != null) {
            intent.putExtra("sms_body", body);
        }
        return intent;
    }
}

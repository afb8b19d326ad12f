/*
 * Opens the store page named by the sublink string resource. It picks one of three routes: the
 * Amazon store by package name, a custom market URL, or Google Play. In each route it hands
 * openMarketLink an app URI and a web URL.
 */
package com.mivorio.dev603083.app924877;

import android.content.Context;
import android.content.res.Resources;
import android.widget.Toast;

public class Market303337 {

    public void runIntent(Context context) {
        Context appContext = context.getApplicationContext();
        Resources res = appContext.getResources();

        String subLink = res.getString(R.string.Market303337_sublink);

        if (MarketUtils.isAmazon()) {
            String pkg = MarketUtils.getPackageName(subLink);
            // An empty package name means no Amazon link can be built, so the user gets a toast
            // instead.
            if (pkg.length() > 0) {
                MarketUtils.openMarketLink(context,
                        "amzn://apps/" + pkg,
                        "http://www.amazon.com/gp/mas/dl/" + pkg);
            } else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        } else if (MarketUtils.useCustomMarket()) {
            String customUrl = MarketUtils.getCustomMarketUrl(context, subLink);
            // A null or empty custom URL does nothing, with no toast.
            if (customUrl != null && !customUrl.equals("")) {
                MarketUtils.openMarketLink(context, customUrl, customUrl);
            }
        } else {
            String appUri = "market://" + subLink;
            String webUrl;
            if (subLink.startsWith("details?") || subLink.startsWith("developer?")) {
                webUrl = "http://play.google.com/store/apps/" + subLink;
            } else if (subLink.startsWith("dev?")) {
                webUrl = "https://play.google.com/store/apps/" + subLink;
            } else {
                webUrl = "http://play.google.com/store/" + subLink;
            }

            MarketUtils.openMarketLink(context, appUri, webUrl);
        }
    }
}

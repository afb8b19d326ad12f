/*
 * Robolectric tests of the Custompage866192 activity as opened from the first home item. Most
 * tests call the WebView's client callbacks directly and then check the started intents, the last
 * loaded URL, toasts or dialogs. next() pops one started-activity intent per call and returns null
 * when none is left. The checks therefore consume the intents in order.
 */
package com.mivorio.dev603083.app924877;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.view.MenuItemCompat;
import android.view.KeyEvent;
import android.webkit.GeolocationPermissions;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Custompage866192Test {
    private ActivityController<Custompage866192> controller;
    private Custompage866192 page;
    private ShadowWebView web;
    private WebViewClient client;

    @Before
    public void openFromHome() {
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        // Clicking home position 0 starts the page. The page is built from that exact intent, so
        // it receives whatever extras home adds.
        home.onItemClick(null, null, 0, 0);
        controller = Robolectric.buildActivity(Custompage866192.class, shadowOf(home).getNextStartedActivity()).setup();
        page = controller.get();
        // Work posted during setup, such as the first page load, runs before the WebView's shadow
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        web = shadowOf(page.webView);
        client = web.getWebViewClient();
    }

    private Intent next() {
        return shadowOf(page).getNextStartedActivity();
    }

    @Test
    public void loadsTheStartPageOrTheNavigationPage() {
        assertEquals("file:///android_asset/Custompage866192/index.html", web.getLastLoadedUrl());

        // A navigation page of "/index.html" resolves under the page's asset folder, which gives
        // the same URL as the default.
        Intent intent = new Intent(page, Custompage866192.class)
                .putExtra("com.mivorio.dev603083.app924877.NAVIGATION_PAGE", "/index.html");
        Custompage866192 other = Robolectric.buildActivity(Custompage866192.class, intent).setup().get();
        assertEquals("file:///android_asset/Custompage866192/index.html", shadowOf(other.webView).getLastLoadedUrl());
    }

    @Test
    public void routesEachKindOfLink() {
        WebView view = page.webView;
        assertTrue(client.shouldOverrideUrlLoading(view, "tel:5551234"));
        Intent dial = next();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:5551234", dial.getDataString());

        // The sms body is moved from the query into the sms_body extra, URL-decoded, and the query
        // is dropped from the data.
        assertTrue(client.shouldOverrideUrlLoading(view, "sms:5551234?body=Hi%20there"));
        Intent sms = next();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("sms:5551234", sms.getDataString());
        assertEquals("Hi there", sms.getStringExtra("sms_body"));

        for (String link : new String[] {"mailto:a@b.c", "geo:1,2", "market://details?id=x", "vnd.youtube:abc"}) {
            assertTrue(client.shouldOverrideUrlLoading(view, link));
            Intent opened = next();
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            assertEquals(link, opened.getDataString());
        }

        // An intent: link is parsed and opened with the scheme and host it declares.
        assertTrue(client.shouldOverrideUrlLoading(view, "intent://scan/#Intent;scheme=zxing;package=com.example;end"));
        assertEquals("zxing://scan/", next().getDataString());

        // File and http links return false and stay in the WebView. next() is null because no
        // activity was started for them.
        assertFalse(client.shouldOverrideUrlLoading(view, "file:///android_asset/webkit/"));
        assertFalse(client.shouldOverrideUrlLoading(view, "http://localhost/page.html"));
        assertNull(next());
    }

    @Test
    public void aboutBlankReplaysTheLastExternalLinkOrReloadsTheLastPage() {
        WebView view = page.webView;
        // The first blank page replays the geo link. After an http page has been tried, a blank
        // page reloads that page instead.
        client.shouldOverrideUrlLoading(view, "geo:1,2");
        next();
        assertTrue(client.shouldOverrideUrlLoading(view, "about:blank"));
        assertEquals("geo:1,2", next().getDataString());

        client.shouldOverrideUrlLoading(view, "http://localhost/page.html");
        assertTrue(client.shouldOverrideUrlLoading(view, "about:blank"));
        assertEquals("http://localhost/page.html", web.getLastLoadedUrl());

        // a null address is consumed, and a blank page after it does not crash
        assertTrue(client.shouldOverrideUrlLoading(view, (String) null));
        assertTrue(client.shouldOverrideUrlLoading(view, "about:blank"));
    }

    @Test
    public void toastsWhenNoAppOpensALink() {
        // Starting an activity that no app resolves now fails, which makes the page show a toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        client.shouldOverrideUrlLoading(page.webView, "tel:5551234");
        assertEquals(page.getString(R.string.dialer_not_available), ShadowToast.getTextOfLatestToast());
        client.shouldOverrideUrlLoading(page.webView, "intent://x#Intent;scheme=nothing;end");
        // The failure message is formatted with the intent link's host, here x.
        assertEquals(page.getString(R.string.failed_to_open_url, "x"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshShowsProgressWhileLoadingAndReloadsTheLastPage() {
        assertNotNull(page.refreshItem);
        // While a page loads, the refresh item shows an action view as a progress indicator. The
        // view is removed when loading finishes.
        client.onPageStarted(page.webView, "http://localhost/a.html", null);
        assertNotNull(MenuItemCompat.getActionView(page.refreshItem));
        client.onPageFinished(page.webView, "http://localhost/a.html");
        assertNull(MenuItemCompat.getActionView(page.refreshItem));

        // Refresh reloads the last page that started loading.
        page.onOptionsItemSelected(page.refreshItem);
        assertEquals("http://localhost/a.html", web.getLastLoadedUrl());
    }

    @Test
    public void aLoadErrorOfThePageOffersRetry() {
        client.onPageStarted(page.webView, "http://localhost/down.html", null);
        // An error on the current page swaps it for a blank page and shows a retry dialog.
        // Pressing the positive button loads the failed URL again.
        client.onReceivedError(page.webView, WebViewClient.ERROR_CONNECT, "refused", "http://localhost/down.html");
        assertEquals("about:blank", web.getLastLoadedUrl());
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((android.support.v7.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The work from the dialog click is posted to the main looper, so it runs before the
        // check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("http://localhost/down.html", web.getLastLoadedUrl());
    }

    @Test
    public void downloadsGoToAnotherApp() {
        // The download is handed to another app as a view intent typed with the MIME type.
        web.getDownloadListener().onDownloadStart("http://localhost/a.mp3", "agent", "", "audio/mpeg", 10);
        Intent view = next();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("audio/mpeg", view.getType());
    }

    @Test
    public void geolocationIsDenied() {
        // The answer starts as true, so the test passes only if the prompt callback is invoked
        // with allow false.
        final boolean[] answer = {true};
        web.getWebChromeClient().onGeolocationPermissionsShowPrompt("http://localhost",
                new GeolocationPermissions.Callback() {
                    @Override
                    public void invoke(String origin, boolean allow, boolean retain) {
                        answer[0] = allow;
                    }
                });
        assertFalse(answer[0]);
    }

    @Test
    public void backGoesThroughThePageHistory() {
        // When the WebView has history, back moves through it instead of leaving the page.
        web.setCanGoBack(true);
        assertTrue(page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, web.getGoBackInvocations());
    }

    @Test
    public void thePageIsKeptAcrossRecreation() {
        // The pushed entry becomes the current page. A new activity restored from the saved bundle
        // loads it again.
        web.pushEntryToHistory("http://localhost/b.html");
        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        Custompage866192 again = Robolectric.buildActivity(Custompage866192.class).setup(state).get();
        assertEquals("http://localhost/b.html", shadowOf(again.webView).getLastLoadedUrl());
    }

    @Test
    public void upReturnsToTheHomeScreen() {
        // Up opens the home screen with CLEAR_TOP and finishes this page.
        assertTrue(page.isParentReachable());
        page.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(android.R.id.home));
        Intent up = next();
        assertEquals(HomeActivity.class.getName(), up.getComponent().getClassName());
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(page.isFinishing());
    }
}

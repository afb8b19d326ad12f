/*
 * Checks which store link Market303337.runIntent opens from the application context. An Amazon
 * manufacturer gets the amzn link, and a custom market URL gets "details?id=" and the package name
 * appended. With activity checks on, the package manager only resolves links registered through
 * installViewerOf, which lets the test check the fallback to the web link and the toast shown when
 * no link can be opened.
 */
package com.mivorio.dev603083.app924877;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Market303337Test {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void noCustomMarket() {
        // AppConfig.customMarketUrl is static, so it is cleared after each test.
        AppConfig.customMarketUrl = "";
    }

    /**
     * Returns the data URI of the next activity the application started; it throws if none was
     * started.
     */
    private String opened() {
        return shadowOf(app).getNextStartedActivity().getDataString();
    }

    /**
     * Registers a fake viewer for a VIEW intent of exactly this URI, so only that link resolves.
     */
    private void installViewerOf(String link) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example.viewer";
        info.activityInfo.name = "Viewer";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)), info);
    }

    @Test
    public void amazonDevicesOpenAmazonsStore() {
        ShadowBuild.setManufacturer("Amazon");
        new Market303337().runIntent(app);
        assertEquals("amzn://apps/android?p=com.mivorio.dev603083.app924877", opened());
    }

    @Test
    public void aCustomMarketGetsTheLink() {
        AppConfig.customMarketUrl = "http://localhost:8089/market/";
        new Market303337().runIntent(app);
        assertEquals("http://localhost:8089/market/details?id=com.mivorio.dev603083.app924877", opened());
    }

    @Test
    public void theWebLinkOpensWhenNoStoreAppAnswersAndAToastWhenNothingDoes() {
        // With checks on, starting an activity that nothing resolves throws, which is how an
        // absent store app is simulated.
        shadowOf(app).checkActivities(true);
        installViewerOf("http://play.google.com/store/apps/details?id=com.mivorio.dev603083.app924877");
        // Only the web link has a viewer, so the market link fails and the web link opens.
        new Market303337().runIntent(app);
        assertEquals("http://play.google.com/store/apps/details?id=com.mivorio.dev603083.app924877", opened());

        ShadowBuild.setManufacturer("Amazon");
        // As Amazon, none of the links tried resolves, so the user sees the unable-to-open toast.
        new Market303337().runIntent(app);
        assertEquals(app.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
    }
}

/*
 * Wraps a Google Mobile Ads interstitial for the helper framework of InterstitialHelperBase. load
 * builds a new ad for the stored unit id, attaches a listener and starts a request with test
 * devices and a consent-dependent non-personalized flag. show displays a loaded ad after asking
 * the app's audio service to pause playback. The listener drops the ad on failure or close, so
 * each show needs a fresh load. On close it asks the service to resume any paused item, then
 * notifies the base class, using the inherited audio fields that show filled in.
 */
package com.mivorio.dev603083.app924877;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class AdMobInterstitial extends InterstitialHelperBase {

    /**
     * The live ad object; it is null before load and after a failure, close, release or destroy,
     * and isLoaded and show then report nothing to show.
     */
    com.google.android.gms.ads.InterstitialAd interstitialAd;
    /**
     * Unit id from the constructor, set on every new ad object that load creates.
     */
    private String adUnitId;

    public AdMobInterstitial(String unitID) {
        adUnitId = unitID;
    }

    /**
     * Add test device ids
     *
     * @param testDevices - list of testDevices
     * @return requestBuilder
     */
    private static AdRequest.Builder addTestDevices(AdRequest.Builder requestBuilder,
            final List<String> testDevices) {
        // A null builder or an empty list returns the builder unchanged; a null list throws
        // NullPointerException at isEmpty.
        if (requestBuilder != null && !testDevices.isEmpty()) {
            for (int i = 0; i < testDevices.size(); ++i) {
                requestBuilder.addTestDevice(testDevices.get(i));
            }
        }
        return requestBuilder;
    }

    /**
     * Builds AdRequest object for admob requests
     *
     * @return AdRequest
     */
    private static AdRequest buildAdRequest() {
        // Create an ad request.
        AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
        adRequestBuilder.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB");

        // If there are any test device ids, add them
        List<String> testDevices = Arrays.asList("C3A07D917FB812C0D983BB0E8D5D9AF5",
                "5444FE11789FF7333B9F56DB9EC0C446", "390628E1FDFD79E35567637E2603A8EB",
                "EED192D773A9B7436C3A9A743587FA4D", "622AA3C27ADCC76B9ABFE62D22F8D4EF",
                "2286CDC2A13EC017EDC99FCD411F0C92", "40B1500D2CDD19C0520EF1919AB29C70",
                "E43A84FAA5F4D1437B4F711DB66BCD5E", "C59B8D0CED3705D8942A7832FB2A3C28");
        // Each id in the list is added in order, and the same builder comes back.
        adRequestBuilder = addTestDevices(adRequestBuilder, testDevices);
        if (!"".isEmpty()) {
            List<String> overrideDevices = new ArrayList<>();
            if (!"".isEmpty()) {
                overrideDevices.addAll(Arrays.asList(("").split("\\s*,\\s*")));
            }
            adRequestBuilder = addTestDevices(adRequestBuilder, overrideDevices);
        }

        // Without consent for personalized ads, request non-personalized ones
        if (!AdConsent.canShowPersonalizedAds()) {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            // The flag is attached through the AdMob adapter, so it goes with this network's
            // request only.
            adRequestBuilder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }

        return adRequestBuilder.build();
    }

    @Override
    protected final int getAdType() {
        return AdType.ADMOB;
    }

    @Override
    protected final boolean isEnabled() {
        return true;
    }

    @Override
    protected final boolean load(Activity activity) {
        // A null activity returns false and leaves the current ad untouched.
        if (activity != null) {
            new StringBuilder("initializeInterstitial: AdMob unitID - ").append(adUnitId);
            // Each call replaces any previous ad object, loaded or not, with a new one bound to
            // the application context rather than the activity.
            interstitialAd = new com.google.android.gms.ads.InterstitialAd(activity.getApplicationContext());
            interstitialAd.setAdUnitId(adUnitId);

            if (interstitialAd != null) {
                if (!interstitialAd.isLoaded()) {
                    AdRequest adRequest = buildAdRequest();

                    // The listener is set before loadAd so that every callback from this request
                    // reaches it.
                    interstitialAd.setAdListener(new com.google.android.gms.ads.AdListener() {
                        @Override
                        public void onAdOpened() {
                            boolean isPoolAdUnit = "${mivorio.ads.interstitial.mivorio.admob.pool.id}".equals(adUnitId);
                        }

                        @Override
                        public void onAdLoaded() {
                             boolean isPoolAdUnit = "${mivorio.ads.interstitial.mivorio.admob.pool.id}".equals(adUnitId);
                        }

                        @Override
                        public void onAdFailedToLoad(int error) {
                            boolean isPoolAdUnit = "${mivorio.ads.interstitial.mivorio.admob.pool.id}".equals(adUnitId);
                            // Dropping the reference makes isLoaded and show return false until
                            // load runs again.
                            interstitialAd = null;
                            AdMobInterstitial.this.notifyFailedToLoad();
                        }

                        @Override
                        public void onAdClosed() {
                            // A shown interstitial is not reused, so the reference is cleared and
                            // the next show needs a new load.
                            interstitialAd = null;
                            // Audio work runs only when show reached the audio service; if it
                            // found none, show already cleared audioContext.
                            if (audioContext != null && audioServiceExists) {
                                unregisterPausedReceiver();

                                // If an item was recorded as paused while the ad was up, the
                                // service is asked to resume it, and the item is passed as an
                                // extra; otherwise the pending-pause flag is reset.
                                if (pausedAudioItem != null) {
                                    Intent resumeIntent = new Intent("com.mivorio.dev603083.app924877.audio.action.PLAY_IF_PAUSED", null,
                                            audioContext, AudioService.class);
                                    resumeIntent.putExtra(
                                            "com.mivorio.dev603083.app924877.extra.AUDIO_ITEM",
                                            pausedAudioItem);
                                    audioContext.startService(resumeIntent);
                                    pausedAudioItem = null;
                                } else {
                                    pausePending = false;
                                }
                            }

                            // Cleared so the activity passed to show is not held after the ad
                            // closes.
                            audioContext = null;
                            AdMobInterstitial.this.notifyClosed();
                        }
                    });

                    interstitialAd.loadAd(adRequest);
                }
                // True means a request was started, not that an ad is ready; the outcome arrives
                // later through the listener.
                return true;
            }
        }
        return false;
    }

    @Override
    protected final boolean isLoaded() {
        if (interstitialAd != null) {
            return interstitialAd.isLoaded();
        }
        return false;
    }

    @Override
    protected final boolean show(Activity activity) {
        new StringBuilder("showInterstitial - AdMob unitID").append(adUnitId);
        if (interstitialAd != null) {
            if (interstitialAd.isLoaded()) {
                // The receiver is registered and pausePending set before the pause request goes
                // out, so a PAUSED broadcast sent in reply can be caught.
                broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(activity);
                audioContext = activity;
                registerPausedReceiver();
                pausePending = true;

                // startService returns the started component's name, or null when no matching
                // service exists, so this flag is true only if the service could be started.
                audioServiceExists = activity.startService(
                        new Intent("com.mivorio.dev603083.app924877.audio.action.PAUSE_IF_PLAYING", null,
                                activity, AudioService.class)) != null;
                new StringBuilder("Audio service exists: ").append(audioServiceExists);
                // With no service, no PAUSED broadcast can come, so the listening state is rolled
                // back before the ad is shown.
                if (!audioServiceExists) {
                    Log.e("InterstitialHelperBase", "No audio service, so no point listening for PAUSED broadcast!");
                    audioContext = null;
                    pausePending = false;
                    unregisterPausedReceiver();
                }

                // The ad is shown whatever the audio check found.
                interstitialAd.show();
                return true;
            }
        }
        // False when no ad exists yet or the request has not finished loading.
        return false;
    }

    @Override
    protected final void release() {
        // Only the ad reference is dropped; the listener's audio state and fields are left as they
        // are.
        if (interstitialAd != null) {
            interstitialAd = null;
        }
    }

    @Override
    protected final void destroy() {
        if (interstitialAd != null) {
            interstitialAd = null;
        }
    }
}

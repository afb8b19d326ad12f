/*
 * Checks that an interstitial ad shown when a screen opens pauses audio that is playing and
 * resumes it when the ad closes. AudioHost drives the audio service, and setUp clears the static
 * ad state in AdHelper so each run starts with no ad loaded or shown. Setting a non-empty ad unit
 * id is what makes opening a screen show the ad; tearDown resets it to empty.
 */
package com.mivorio.dev603083.app924877;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InterstitialTest {
    private AudioHost host;

    @Before
    public void noAdUnit() throws Exception {
        host = new AudioHost();
        // These statics outlive a single test, so they are reset here.
        AdHelper.interstitial = null;
        AdHelper.interstitialShown = false;
    }

    @After
    public void close() {
        AppConfig.interstitialAdUnitId = "";
        host.close();
    }

    @Test
    public void theAdShownWhenAScreenOpensPausesPlayingAudioAndResumesItOnClose() throws Exception {
        AudioService service = host.audio.get();
        service.setPlaylist(PlaylistTest.fromArrays(Playlist.PlaylistOrder.SEQUENTIAL, Playlist.RepeatMode.OFF));
        host.app.startService(new Intent(service.getPlayAction(), null, host.app, AudioService.class));
        host.run();
        assertTrue(service.isPlaying());

        // A non-empty unit id turns on the interstitial for the click that follows.
        AppConfig.interstitialAdUnitId = "ca-app-pub-0000000000000000/0000000000";
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        home.onItemClick(null, null, 0, 0);
        host.run();
        assertTrue(service.isPaused());
        // While the ad is up the chosen screen has not been started.
        assertNull(shadowOf(home).getNextStartedActivity());

        // After host.idle(1000) and a run the ad has closed: playback has resumed and the chosen
        // screen is started.
        host.idle(1000);
        host.run();
        assertTrue(service.isPlaying());
        assertEquals(Custompage866192.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }
}

package com.mivorio.dev603083.app924877;

import android.app.Application;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InterstitialTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    @After
    public void noAdUnit() {
        AppConfig.interstitialAdUnitId = "";
        AdHelper.interstitial = null;
        AdHelper.interstitialShown = false;
        DataSource.reset();
    }

    /** Hands a service intent that the app started to the running service, as Android would. */
    private void deliver(ServiceController<AudioService> controller, Intent intent, int startId) {
        controller.withIntent(intent).startCommand(0, startId);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    @Test
    public void theAdShownWhenAScreenOpensPausesPlayingAudioAndResumesItOnClose() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "apk@" + offset);
        AssetFileDescriptor tone = app.getAssets().openFd("Audio490746/tone.wav");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(tone.getFileDescriptor(), tone.getStartOffset(),
                tone.getLength()), new ShadowMediaPlayer.MediaInfo(60000, 10));
        tone.close();
        ServiceController<AudioService> controller = Robolectric.buildService(AudioService.class).create();
        AudioService service = controller.get();
        service.setPlaylist(PlaylistTest.fromArrays(Playlist.PlaylistOrder.SEQUENTIAL, Playlist.RepeatMode.OFF));
        deliver(controller, new Intent(service.getPlayAction(), null, app, AudioService.class), 1);
        assertTrue(service.isPlaying());

        AppConfig.interstitialAdUnitId = "ca-app-pub-0000000000000000/0000000000";
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        home.onItemClick(null, null, 0, 0);
        deliver(controller, shadowOf(app).getNextStartedService(), 2);
        assertTrue(service.isPaused());
        assertEquals(null, shadowOf(home).getNextStartedActivity());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent resume = shadowOf(app).getNextStartedService();
        assertEquals("com.mivorio.dev603083.app924877.audio.action.PLAY_IF_PAUSED", resume.getAction());
        deliver(controller, resume, 3);
        assertTrue(service.isPlaying());
        assertEquals(Custompage866192.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }
}

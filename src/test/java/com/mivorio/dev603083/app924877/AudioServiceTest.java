/*
 * Robolectric tests that drive AudioService with start intents and check the local broadcasts it
 * sends. Setup registers fake media info so the shadow MediaPlayer prepares each known source 10
 * ms after prepareAsync and plays it for 1000 ms. It also records each broadcast's state or error
 * text in heard, binds the cache service and takes the AudioService instance from its binder. A
 * test calls setPlaylist, sends commands through start() and then calls heard(). Because heard()
 * clears the list, each assertion covers only the broadcasts since the last check.
 */
package com.mivorio.dev603083.app924877;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String P = "com.mivorio.dev603083.app924877.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> heard = new ArrayList<>();
    private AudioItem pausedItem;
    private ServiceController<AudioService> controller;
    private ServiceController<AudioCacheService> cache;
    private AudioService service;
    private Playlist playlist;
    private int startId;

    @Before
    public void bindAndListen() throws Exception {
        // What a device's codec would find: each track lasts a second and is ready 10 ms after prepareAsync.
        DataSource.setFileDescriptorTransform((fd, offset) -> "apk@" + offset);
        AssetFileDescriptor tone = app.getAssets().openFd("Audio490746/tone.wav");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(tone.getFileDescriptor(), tone.getStartOffset(),
                tone.getLength()), new ShadowMediaPlayer.MediaInfo(1000, 10));
        tone.close();
        // The streamed tracks are keyed by URL and get the same one-second, 10 ms timing.
        for (String track : new String[] {"remote.mp3", "live"}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost:8089/Audio490746/" + track),
                    new ShadowMediaPlayer.MediaInfo(1000, 10));
        }
        IntentFilter filter = new IntentFilter(P + "broadcast.STATE_CHANGED");
        filter.addAction(P + "broadcast.PAUSED");
        filter.addAction(P + "broadcast.ERROR");
        // Broadcasts that carry the default category still match this filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String state = intent.getStringExtra(P + "extra.STATE");
                // The paused item is kept so a later test can send it back in a resume intent. The
                // item's title is recorded with the event.
                if (intent.getAction().endsWith("PAUSED")) {
                    pausedItem = intent.getParcelableExtra(P + "extra.AUDIO_ITEM");
                    state = "PAUSED " + pausedItem.title;
                }
                // Error broadcasts carry no state extra, so their message is recorded instead.
                heard.add(state != null ? state : intent.getStringExtra(P + "extra.ERROR_MESSAGE"));
            }
        }, filter);
        Intent caching = new Intent(app, AudioCacheService.class);
        cache = Robolectric.buildService(AudioCacheService.class).create();
        // A bind to the cache service is answered with the binder of the service built here.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(caching, caching.getComponent(),
                cache.get().onBind(caching));
        Intent bind = new Intent(P + "audio.action.START", null, app, AudioService.class);
        controller = Robolectric.buildService(AudioService.class, bind).create();
        // The test calls the service instance directly, reached through the reference the binder
        // holds.
        service = (AudioService) ((ServiceBinder) controller.get().onBind(bind)).serviceReference.get();
        playlist = PlaylistTest.fromArrays(Playlist.PlaylistOrder.SEQUENTIAL, Playlist.RepeatMode.OFF);
    }

    @After
    public void destroy() {
        controller.destroy();
        cache.destroy(); // its receivers would outlive the test in the shared LocalBroadcastManager
        DataSource.reset();
    }

    /** Starts the service as a screen does and lets 20 ms pass. */
    private void start(Intent intent) {
        // Each command gets a new start id. 20 ms covers the 10 ms preparation delay, so a play
        // command reaches Playing before the helper returns.
        controller.withIntent(intent).startCommand(0, ++startId);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /**
     * A track index of -1 is passed for commands that name no track.
     */
    private Intent command(String action, int trackIndex) {
        return new Intent(action, null, app, AudioService.class).putExtra(P + "extra.TRACK_INDEX", trackIndex)
                .putExtra(P + "extra.PLAYER_TYPE", 0);
    }

    /** Lets the track play out (plus the next one's preparation). */
    private void playOut() {
        // 1020 ms is the 1000 ms track, the next track's 10 ms preparation and a 10 ms margin.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1020));
    }

    private List<String> heard() {
        // Broadcasts pending on the main looper are delivered before the copy, so none are missed
        // or carried into the next check.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> copy = new ArrayList<>(heard);
        heard.clear();
        return copy;
    }

    @Test
    public void playsPausesResumesAndSkipsByOrderAndRepeatMode() {
        service.setPlaylist(playlist);
        start(command(service.getPlayAction(), 0));
        assertEquals(Arrays.asList("Preparing", "Playing"), heard());
        assertEquals("Morning Tone", service.getNowPlayingText());
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        start(command(service.getPauseAction(), -1));
        assertEquals(Arrays.asList("Paused"), heard());
        start(command(service.getPlayAction(), 0));
        assertEquals(Arrays.asList("Playing"), heard());
        start(command(service.getNextAction(), -1));
        assertEquals(Arrays.asList("Preparing", "Playing"), heard());
        // With ONE_TRACK the track at index 1 plays again when it ends, and the index stays 1.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        playOut();
        assertEquals(1, playlist.getCurrentIndex());
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        playOut();
        // With repeat OFF, the end of the track advances to index 2. That item is streamed.
        assertEquals("Morning Radio", service.getCurrentItem().title);
        assertTrue(service.isStreaming());
        playOut();
        // One Preparing/Playing pair comes from the repeat and one from the radio track. Stopped
        // follows because the last track ended with repeat OFF.
        assertEquals(Arrays.asList("Preparing", "Playing", "Preparing", "Playing", "Stopped"), heard());
        assertTrue(service.isStopped());
    }

    @Test
    public void pauseIfPlayingReportsTheItemThatPlayIfPausedResumesUnlessTheUserTookOver() {
        service.setPlaylist(playlist);
        start(command(service.getPlayAction(), 1));
        // Pausing a playing track sends the Paused state and then a separate PAUSED broadcast that
        // names the item.
        start(new Intent(P + "audio.action.PAUSE_IF_PLAYING", null, app, AudioService.class));
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "PAUSED Morning Talk"), heard());
        Intent resume = new Intent(P + "audio.action.PLAY_IF_PAUSED", null, app, AudioService.class)
                .putExtra(P + "extra.AUDIO_ITEM", pausedItem);
        start(resume);
        assertEquals(Arrays.asList("Playing"), heard());
        start(new Intent(P + "audio.action.PAUSE_IF_PLAYING", null, app, AudioService.class));
        // With auto-resume off, the same resume intent produces no broadcast, so only the second
        // pause is heard.
        service.setAutoResume(false);
        start(resume);
        assertEquals(Arrays.asList("Paused", "PAUSED Morning Talk"), heard());
    }

    @Test
    public void aPlayIntentForAnotherPlaylistHasItsManagerLoadItFirst() {
        // The playlist is saved to a file by running the manager's SAVE intent synchronously. The
        // load intent can then read it back.
        Audio490746_PlaylistManager.setCurrentPlaylist(playlist);
        Robolectric.buildIntentService(Audio490746_PlaylistManager.class,
                new Intent(Audio490746_PlaylistManager.getActionPrefix() + "action.SAVE")
                        .putExtra(P + "PlaylistManager.extra.FILENAME", "Audio490746_playlist.json"))
                .create().handleIntent();
        Intent load = Audio490746_PlaylistManager.createLoadIntent(app, "Audio490746_playlist.json");
        // The play intent names a playlist the service does not hold and carries a pending load
        // intent for its manager.
        start(command(P + "audio.action.PLAY", 1).putExtra(P + "extra.PLAYLIST_ID", playlist.id)
                .putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", Audio490746_PlaylistManager.getActionPrefix())
                .putExtra(P + "extra.TITLE", "Morning Talk")
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, IdGenerator.next(), load, 0)));
        // The title from the intent is shown before the playlist is loaded.
        assertEquals("Morning Talk", service.getNowPlayingText());
        shadowOf(app).getNextStartedService(); // the audio cache that the service binds
        Intent sent = shadowOf(app).getNextStartedService();
        // The captured load intent is run by hand. The resulting playlist then reaches the
        // service, which starts the requested track.
        Robolectric.buildIntentService(Audio490746_PlaylistManager.class, sent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        assertEquals(Arrays.asList("Preparing", "Preparing", "Playing"), heard());
        assertTrue(playlist.isSameAs(service.getPlaylist()));
        assertEquals("Morning Talk", service.getCurrentItem().title);
    }
}

/*
 * Drives the playlist managers of three screens through the same intents their screens send,
 * checking the local broadcasts they answer with. A server on port 8089 serves one RSS feed for
 * every path, and the receiver stores each broadcast in heard as its last action segment plus any
 * STATUS extra. Two latches let a test hold a feed request open: requested opens when a request
 * arrives, and the server waits on released before it answers. Tests run each screen in turn and
 * call heard() after each step, which returns only what arrived since the last call.
 */
package com.mivorio.dev603083.app924877;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Supplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Each screen's playlist manager, driven as its screen drives it, with a local server for the feeds. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest {
    /**
     * Package prefix for the per-screen action names.
     */
    private static final String P = "com.mivorio.dev603083.app924877.";
    /**
     * Extra keys are shared by all managers, unlike their actions.
     */
    private static final String X = P + "PlaylistManager.extra.";
    /**
     * One channel with two items, newest first; only Episode 2 has a description. The channel
     * title, iTunes author and category give the album, artist and genre checked after expanding.
     */
    private static final String RSS = "<?xml version=\"1.0\"?><rss version=\"2.0\" "
            + "xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel><title>Daily Show</title>"
            + "<itunes:author>Ann Host</itunes:author><category>News</category>"
            + "<item><title>Episode 2</title><description>Second</description>"
            + "<enclosure url=\"http://localhost:8089/ep2.mp3\" length=\"1\" type=\"audio/mpeg\"/></item>"
            + "<item><title>Episode 1</title>"
            + "<enclosure url=\"http://localhost:8089/ep1.mp3\" length=\"1\" type=\"audio/mpeg\"/></item>"
            + "</channel></rss>";

    /** A screen's manager and the arrays it expands. */
    private static final class Screen {
        /**
         * Screen prefix used in action names, the playlist file name and the storage key.
         */
        final String name;
        final Class<? extends IntentService> manager;
        /**
         * Set and get the manager's static current playlist, which expansion replaces.
         */
        final Consumer<Playlist> setCurrent;
        final Supplier<Playlist> current;
        /**
         * Resource ids in the order files, titles, descriptions, track types; expand() reads them
         * by index 0 to 3.
         */
        final int[] arrays;

        Screen(String name, Class<? extends IntentService> manager, Consumer<Playlist> setCurrent,
                Supplier<Playlist> current, int... arrays) {
            this.name = name;
            this.manager = manager;
            this.setCurrent = setCurrent;
            this.current = current;
            this.arrays = arrays;
        }
    }

    private static final Screen[] SCREENS = {
        new Screen("Audio490746", Audio490746_PlaylistManager.class, Audio490746_PlaylistManager::setCurrentPlaylist,
                Audio490746_PlaylistManager::getCurrentPlaylist, R.array.Audio490746_track_files,
                R.array.Audio490746_track_titles, R.array.Audio490746_track_descriptions,
                R.array.Audio490746_track_types),
        new Screen("Audio490750", Audio490750_PlaylistManager.class, Audio490750_PlaylistManager::setCurrentPlaylist,
                Audio490750_PlaylistManager::getCurrentPlaylist, R.array.Audio490750_track_files,
                R.array.Audio490750_track_titles, R.array.Audio490750_track_descriptions,
                R.array.Audio490750_track_types),
        new Screen("Audio529528", Audio529528_PlaylistManager.class, Audio529528_PlaylistManager::setCurrentPlaylist,
                Audio529528_PlaylistManager::getCurrentPlaylist, R.array.Audio529528_track_files,
                R.array.Audio529528_track_titles, R.array.Audio529528_track_descriptions,
                R.array.Audio529528_track_types),
    };

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> heard = new ArrayList<>();
    private HttpServer server;
    /**
     * The server counts this down as each request arrives, so a test can wait until a fetch is in
     * progress.
     */
    private volatile CountDownLatch requested = new CountDownLatch(1);
    /**
     * It starts at zero, so the server answers at once unless a test swaps in a latch of one.
     */
    private volatile CountDownLatch released = new CountDownLatch(0);

    @Before
    public void serveAndListen() throws Exception {
        // The port is fixed at 8089, the host and port the feed's enclosure URLs name.
        server = HttpServer.create(new InetSocketAddress("localhost", 8089), 0);
        // Each request gets its own thread, so a handler waiting on released does not hold up
        // other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            requested.countDown();
            try {
                // The wait is bounded to five seconds, so a test that never releases still gets an
                // answer.
                released.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            byte[] body = RSS.getBytes("UTF-8");
            exchange.getResponseHeaders().add("Content-Type", "application/rss+xml");
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        });
        server.start();
        IntentFilter filter = new IntentFilter();
        for (Screen screen : SCREENS) {
            for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                    "PLAYLIST_SAVED", "ERROR"}) {
                // The actions follow P + screen + ".PlaylistManager.broadcast." + name, so one
                // filter listens to all three managers.
                filter.addAction(P + screen.name + ".PlaylistManager.broadcast." + name);
            }
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(X + "STATUS");
                // Keeps the part after the last dot, e.g. "...broadcast.PLAYLIST_NOT_LOADED" with
                // STATUS "STALE" becomes "PLAYLIST_NOT_LOADED STALE".
                String name = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
                heard.add(status == null ? name : name + " " + status);
            }
        }, filter);
    }

    @After
    public void stopServing() {
        // Releases any handler still waiting before the server stops.
        released.countDown();
        server.stop(0);
    }

    private Intent intent(Screen screen, String action) {
        // Each screen saves to and loads from its own "<screen>_playlist.json".
        return new Intent(P + screen.name + ".PlaylistManager.action." + action, null, app, screen.manager)
                .putExtra(X + "FILENAME", screen.name + "_playlist.json");
    }

    /**
     * Seeds the manager with an empty playlist under the screen's storage key, then asks it to
     * expand the screen's four arrays into it and save the result.
     */
    private Intent expand(Screen screen) {
        Playlist.PlaylistBuilder seed = new Playlist.PlaylistBuilder(app);
        seed.storageKey = screen.name + "/playlist";
        screen.setCurrent.accept(seed.build());
        return intent(screen, "EXPAND").putExtra(X + "FILES_RES_ID", screen.arrays[0])
                .putExtra(X + "TITLES_RES_ID", screen.arrays[1]).putExtra(X + "DESCRIPTIONS_RES_ID", screen.arrays[2])
                .putExtra(X + "TRACK_TYPES_RES_ID", screen.arrays[3]).putExtra(X + "SAVE_AFTER_EXPANDING", true);
    }

    private void handle(Screen screen, Intent intent) {
        // handleIntent runs the work on the test thread, so all its broadcasts have been sent when
        // this returns.
        Robolectric.buildIntentService(screen.manager, intent).create().handleIntent();
    }

    private List<String> heard() {
        // Delivers pending local broadcasts, then hands back and clears them so the next check
        // sees only new ones.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> copy = new ArrayList<>(heard);
        heard.clear();
        return copy;
    }

    @Test
    public void expandingAddsTheFeedsEpisodesAndSavesAPlaylistThatLoadsBack() {
        Intent caching = new Intent(app, AudioCacheService.class);
        ServiceController<AudioCacheService> cache = Robolectric.buildService(AudioCacheService.class).create();
        // Binding to the cache service returns the binder of this instance, as no real binding
        // happens under Robolectric.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(caching, caching.getComponent(),
                cache.get().onBind(caching));
        ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
        for (Screen screen : SCREENS) {
            Intent expand = expand(screen);
            // The audio service gets the seed playlist first, so the assertSame below shows that
            // it was handed the expanded one.
            audio.get().setPlaylist(screen.current.get());
            handle(screen, expand);
            assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard());
            Playlist expanded = screen.current.get();
            assertEquals(5, expanded.size());
            // the playing service takes the expanded playlist
            assertSame(expanded, audio.get().getPlaylist());
            // The fourth item is the feed's first episode, with artist from the author and album
            // from the channel title.
            AudioItem episode = expanded.getItem(3);
            assertEquals(Arrays.asList("Episode 2", "Second", "Ann Host", "Daily Show", "http://localhost:8089/ep2.mp3"),
                    Arrays.asList(episode.title, episode.description, episode.artist, episode.album, episode.uri));
            assertEquals("News", expanded.genre);
            // Clears the current playlist so that LOAD must rebuild it from the saved file.
            screen.setCurrent.accept(null);
            handle(screen, intent(screen, "LOAD"));
            assertEquals(Arrays.asList("PLAYLIST_LOADED"), heard());
            assertTrue(screen.current.get().hasSameContent(expanded));
        }
        audio.destroy();
        cache.destroy();
    }

    @Test
    public void loadingReportsAMissingFileAndAStaleOne() throws Exception {
        for (Screen screen : SCREENS) {
            // No file has been saved for this screen yet, so this gives NOT_FOUND.
            handle(screen, intent(screen, "LOAD"));
            screen.setCurrent.accept(PlaylistTest.fromArrays(Playlist.PlaylistOrder.SEQUENTIAL, Playlist.RepeatMode.OFF));
            handle(screen, intent(screen, "SAVE"));
            // The 5 ms pause makes the saved file older than the 1 ms MAX_AGE_MILLISECS given
            // next, so that load reports STALE.
            Thread.sleep(5);
            handle(screen, intent(screen, "LOAD").putExtra(X + "MAX_AGE_MILLISECS", 1L));
            assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_SAVED", "PLAYLIST_NOT_LOADED STALE"),
                    heard());
        }
    }

    @Test
    public void cancelStopsAnExpansionUnderWay() throws Exception {
        for (Screen screen : SCREENS) {
            // Fresh latches per screen: the server now holds the feed request until the cancel has
            // been sent.
            requested = new CountDownLatch(1);
            released = new CountDownLatch(1);
            IntentService manager = Robolectric.buildIntentService(screen.manager).create().get();
            // onHandleIntent is reached by reflection, since it is not public, so it can run on a
            // thread of the test's own.
            Method onHandleIntent = screen.manager.getDeclaredMethod("onHandleIntent", Intent.class);
            Intent expand = expand(screen);
            // The expansion runs on a worker thread, as IntentService runs it; the cancel comes on the main one.
            AtomicReference<Throwable> died = new AtomicReference<>();
            Thread worker = new Thread(() -> {
                try {
                    onHandleIntent.invoke(manager, expand);
                } catch (InvocationTargetException e) {
                    // The invoked method's own exception is unwrapped, so the assertion below
                    // reports the real cause.
                    died.set(e.getCause());
                } catch (ReflectiveOperationException e) {
                    died.set(e);
                }
            });
            worker.start();
            // Waiting for the request means the expansion is mid-fetch when the cancel arrives.
            assertTrue(requested.await(5, TimeUnit.SECONDS));
            manager.onStartCommand(intent(screen, "CANCEL"), 0, 2);
            // Only after the cancel does the server answer, so the expansion sees the cancel
            // before it goes on.
            released.countDown();
            worker.join(5000);
            assertFalse("the expansion is still running", worker.isAlive());
            if (died.get() != null) {
                throw new AssertionError("the expansion threw", died.get());
            }
            // A cancelled expansion is reported as ERROR with status CANCELLED_EXPANDING, with no
            // EXPANDED or SAVED.
            assertEquals(Arrays.asList("ERROR CANCELLED_EXPANDING"), heard());
        }
    }
}

package com.mivorio.dev603083.app924877;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays Android's part for the audio screens: binds the services they bind, runs the services they
 * start, serves the stations and feeds of the screens' arrays on localhost:8089, and tells
 * MediaPlayer what each track holds, as a device's codec would.
 */
final class AudioHost {

    final Application app = RuntimeEnvironment.getApplication();
    final HttpServer server;
    final ServiceController<AudioService> audio;
    final ServiceController<AudioCacheService> cache;
    /** What MediaPlayer was given to play, in order; each lasts a minute. */
    final List<DataSource> played = new ArrayList<>();
    /** Makes the stations' status pages answer 404. */
    volatile boolean stationsDown;
    private final Intent playback;
    private final Intent caching;
    private int startId;

    AudioHost() throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", 8089), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String screen = path.split("/")[1];
            String body = path.endsWith("/feed.xml") ? "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel>"
                    + "<title>Daily Show</title><item><title>Episode 1</title><description>First</description>"
                    + "<enclosure url=\"http://localhost:8089/" + screen + "/ep1.mp3\" type=\"audio/mpeg\"/>"
                    + "</item></channel></rss>"
                    : path.endsWith("/7.html") ? "<html><body>5,1,9,100,4,128,Song Title</body></html>"
                    : "ID3 audio";
            exchange.getResponseHeaders().add("Content-Type", path.endsWith(".mp3") ? "audio/mpeg" : "text/html");
            byte[] bytes = body.getBytes("UTF-8");
            exchange.sendResponseHeaders(stationsDown && path.endsWith("/7.html") ? 404 : 200, bytes.length);
            OutputStream out = exchange.getResponseBody();
            out.write(bytes);
            out.close();
        });
        server.start();

        DataSource.setFileDescriptorTransform((fd, offset) -> "apk@" + offset);
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(60000, 10);
        });
        // the system's thread pool, here the test's own thread
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        cache = Robolectric.buildService(AudioCacheService.class).create();
        caching = new Intent(app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(caching, caching.getComponent(),
                cache.get().onBind(caching));
        audio = Robolectric.buildService(AudioService.class).create();
        playback = new Intent("com.mivorio.dev603083.app924877.audio.action.START", null, app, AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(playback, playback.getComponent(),
                audio.get().onBind(playback));
    }

    /** Runs the services that the app started, until none is left, delivering what they send. */
    @SuppressWarnings("unchecked")
    void run() throws Exception {
        idle(20);
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            if (intent.filterEquals(playback) || intent.filterEquals(caching)) {
                continue; // Robolectric lists the intents that bound a service among the started ones
            } else if (type == AudioService.class) {
                audio.withIntent(intent).startCommand(0, ++startId);
            } else if (type == AudioCacheService.class) {
                cache.withIntent(intent).startCommand(0, ++startId);
            } else {
                Robolectric.buildIntentService((Class<? extends IntentService>) type, intent).create().handleIntent();
            }
            idle(20);
        }
    }

    /** Lets time pass on the main thread. */
    void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    void close() {
        server.stop(0);
        audio.destroy();
        cache.destroy();
        AudioCacheService.putCacheMap("audio_cache.dat", null); // what the app's process held
        DataSource.reset();
        ShadowPausedAsyncTask.reset();
    }
}

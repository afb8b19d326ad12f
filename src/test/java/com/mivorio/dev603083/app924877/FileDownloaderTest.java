/*
 * Tests a download service by calling it directly against a local HTTP server and recording the
 * local broadcasts it sends. setUp starts the server, which answers every path with the same
 * 3000-byte body, registers one receiver for all five broadcast names, and creates the service.
 * Each test passes the service a request intent built by request() and then reads received(),
 * which delivers any pending broadcasts before turning their actions into short names. The shared
 * broadcasts list keeps arrival order, so tests can pick out a broadcast by its index.
 */
package com.mivorio.dev603083.app924877;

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

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    /**
     * Prefix of every extra key, shared by requests and broadcasts.
     */
    private static final String X = "com.mivorio.dev603083.app924877.extra.";
    /**
     * Prefix of the broadcast actions; received() strips it to leave names such as "DOWNLOADED".
     */
    private static final String B = "com.mivorio.dev603083.app924877.FileDownloader.broadcast.";
    /**
     * Body served for every path; its 3000-byte length is the PROGRESS_BYTES the first test
     * expects.
     */
    private static final byte[] SONG = new byte[3000];

    private HttpServer server;
    private String base;
    private FileDownloader downloader;
    private final List<Intent> broadcasts = new ArrayList<>();
    private File dir;

    @Before
    public void serveAndListen() throws Exception {
        // Port 0 lets the system pick a free port, which base then records.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            // Paths ending in ".html" are served as text/html so that request()'s unacceptable
            // type can be tested; the body is the same either way.
            boolean html = exchange.getRequestURI().getPath().endsWith(".html");
            exchange.getResponseHeaders().add("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
            exchange.sendResponseHeaders(200, SONG.length);
            OutputStream body = exchange.getResponseBody();
            body.write(SONG);
            body.close();
        });
        server.start();
        base = "http://localhost:" + server.getAddress().getPort() + "/";
        Arrays.fill(SONG, (byte) 7);

        Context app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"DOWNLOADING", "PROGRESS", "DOWNLOADED", "ERROR", "CANCELLED"}) {
            filter.addAction(B + name);
        }
        // An IntentFilter matches an intent only if it lists every category the intent carries, so
        // adding the default category also lets broadcasts that carry it through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // Only create() is run, so onHandleIntent is called directly on the test thread and each
        // download finishes before the call returns.
        downloader = Robolectric.buildService(FileDownloader.class).create().get();
        dir = app.getFilesDir();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /**
     * Builds a download request with autoplay on and text/html refused; a null target is passed
     * through as a null TO_PATH extra.
     */
    private Intent request(String file, String to) {
        return new Intent(RuntimeEnvironment.getApplication(), FileDownloader.class)
                .putExtra(X + "FROM_URI", base + file).putExtra(X + "TO_PATH", to)
                .putExtra(X + "AUTOPLAY", true)
                .putStringArrayListExtra(X + "UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList("text/html")));
    }

    private List<String> received() {
        // LocalBroadcastManager hands broadcasts to the main looper, so it must run idle before
        // the list holds them.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> names = new ArrayList<>();
        for (Intent intent : broadcasts) {
            names.add(intent.getAction().substring(B.length()));
        }
        return names;
    }

    @Test
    public void downloadsWithBroadcastsThatCarryTheCallersExtras() throws Exception {
        File target = new File(dir, "song.mp3");
        downloader.onHandleIntent(request("song.mp3", target.getPath()));

        // The whole body arrives as one PROGRESS broadcast, so three broadcasts are expected in
        // this order.
        assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "DOWNLOADED"), received());
        Intent done = broadcasts.get(2);
        // The DOWNLOADED broadcast echoes the caller's target path and autoplay flag.
        assertEquals(target.getAbsolutePath(), done.getStringExtra(X + "TO_PATH"));
        assertTrue(done.getBooleanExtra(X + "AUTOPLAY", false));
        assertEquals(3000L, broadcasts.get(1).getLongExtra(X + "PROGRESS_BYTES", 0));
        assertArrayEquals(SONG, Files.readAllBytes(target.toPath()));
    }

    @Test
    public void aDirectoryTargetIsNamedFromTheUrlAndAnExistingFileIsKept() throws Exception {
        File kept = new File(dir, "old.mp3");
        FileOutputStream out = new FileOutputStream(kept);
        out.write(1);
        out.close();
        // The target is a directory, so the file name "old.mp3" comes from the URL; with OVERWRITE
        // false the existing one-byte file is kept and only DOWNLOADED is sent.
        downloader.onHandleIntent(request("old.mp3", dir.getPath()).putExtra(X + "OVERWRITE", false));
        assertEquals(Arrays.asList("DOWNLOADED"), received());
        assertEquals(1, kept.length());

        // Without the OVERWRITE extra the same request replaces the file, so its length becomes
        // 3000.
        downloader.onHandleIntent(request("old.mp3", dir.getPath()));
        assertEquals(3000, kept.length());
    }

    @Test
    public void anUnacceptableTypeOrMissingTargetIsAnError() {
        File target = new File(dir, "page.html");
        // The html response is refused after DOWNLOADING has been sent, so it gives DOWNLOADING
        // then ERROR and leaves no file; the null target gives ERROR alone.
        downloader.onHandleIntent(request("page.html", target.getPath()));
        downloader.onHandleIntent(request("song.mp3", null));
        assertEquals(Arrays.asList("DOWNLOADING", "ERROR", "ERROR"), received());
        assertFalse(target.exists());
        assertEquals(downloader.getString(R.string.error_invalid_parameters),
                broadcasts.get(2).getStringExtra(X + "ERROR_MESSAGE"));
    }

    @Test
    public void aCancelMatchesTheRunningUrlAndIsNotOlderThanIt() {
        // The request is stamped 200; a cancel counts only if it names the same URL and is not
        // older than that stamp.
        downloader.onHandleIntent(request("song.mp3", new File(dir, "c.mp3").getPath()).putExtra(X + "TIMESTAMP", 200L));
        Intent cancel = new Intent("com.mivorio.dev603083.app924877.FileDownloader.action.CANCEL")
                .putExtra(X + "FROM_URI", base + "song.mp3");
        // Stamped 100, older than 200, so no CANCELLED follows.
        downloader.onStartCommand(new Intent(cancel).putExtra(X + "TIMESTAMP", 100L), 0, 1);
        assertFalse(received().contains("CANCELLED"));
        downloader.onStartCommand(new Intent(cancel).putExtra(X + "TIMESTAMP", 300L), 0, 2);
        assertEquals(1, received().stream().filter("CANCELLED"::equals).count());
        // This copy has a different URL and no timestamp, so the count stays at one.
        downloader.onStartCommand(new Intent(cancel).putExtra(X + "FROM_URI", base + "other.mp3"), 0, 3);
        assertEquals(1, received().stream().filter("CANCELLED"::equals).count());
    }
}

/*
 * Drives AudioCacheService directly against a local HttpServer that serves SONG. runStarted plays
 * the host's part by running each started service on a fresh instance and idling the main looper
 * between runs. A LocalBroadcastManager receiver records the suffix of each AudioCache broadcast,
 * so tests can assert on the exact order of events. The tests cover downloading, saving and
 * reloading the cache file, files already kept, deleting with and without a network, cancelling a
 * blocked download, merging an older file, and a download finishing after a file switch. stop
 * tears down every controller, receiver and static cache map a test touched.
 */
package com.mivorio.dev603083.app924877;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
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
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * P prefixes the broadcast and action names and the service class names; X prefixes the extra
     * keys.
     */
    private static final String P = "com.mivorio.dev603083.app924877.";
    private static final String X = P + "extra.";
    private static final String FILE = "audio_cache.dat";
    /**
     * Stands for a screen's older cache file that loadAndMerge folds into FILE.
     */
    private static final String OLD_FILE = "Audio490750_cache.dat";
    /**
     * Filled with the value 5 before each test. Progress is checked against its 3000-byte length,
     * and the stored file is compared with these bytes.
     */
    private static final byte[] SONG = new byte[3000];

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();
    private final List<ServiceController<AudioCacheService>> services = new ArrayList<>();
    private final List<BroadcastReceiver> receivers = new ArrayList<>();
    /**
     * The slow handler counts this down once a request arrives, so a test knows the download is in
     * flight.
     */
    private final CountDownLatch requested = new CountDownLatch(1);
    /**
     * Holds the slow handler for up to five seconds, until the test lets the response go.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Volatile because the server handler reads it on the HttpServer's own thread.
     */
    private volatile boolean slow;
    private HttpServer server;
    private String url;

    @Before
    public void serveAndListen() throws Exception {
        Arrays.fill(SONG, (byte) 5);
        // Port 0 lets the system pick a free port; url is built afterwards from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            if (slow) {
                requested.countDown();
                try {
                    release.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                }
            }
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // The declared length equals SONG.length, which lets the downloader report progress as
            // 3000 of 3000.
            exchange.sendResponseHeaders(200, SONG.length);
            OutputStream body = exchange.getResponseBody();
            body.write(SONG);
            body.close();
        });
        server.start();
        url = "http://localhost:" + server.getAddress().getPort() + "/song.mp3";

        IntentFilter filter = new IntentFilter(P + "AudioCache.broadcast.SAVED");
        // Together with SAVED, the filter matches seven AudioCache broadcasts.
        for (String name : new String[] {"LOADED", "ERROR", "DOWNLOADING", "DOWNLOADED", "DELETED", "ALREADY_IN_CACHE"}) {
            filter.addAction(P + "AudioCache.broadcast." + name);
        }
        listen(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps only the suffix; for example, P + "AudioCache.broadcast.SAVED" is recorded
                // as "SAVED".
                broadcasts.add(intent.getAction().substring((P + "AudioCache.broadcast.").length()));
            }
        }, filter);
        // FileDeleteTask deletes on the test thread; its result still arrives through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** LocalBroadcastManager is a static instance, so its receivers would outlive the test. */
    private void listen(BroadcastReceiver receiver, IntentFilter filter) {
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        receivers.add(receiver);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    private ServiceController<AudioCacheService> create() {
        // Only created, neither started nor bound; tests call onStartCommand or the service's
        // methods themselves.
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        services.add(controller);
        return controller;
    }

    @After
    public void stop() {
        server.stop(0);
        for (ServiceController<AudioCacheService> controller : services) {
            // Only controllers whose service still has a cache are destroyed here.
            if (controller.get().cache != null) {
                controller.destroy();
            }
        }
        for (BroadcastReceiver receiver : receivers) {
            LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        }
        // The maps are static, so they would outlive the test.
        for (String name : new String[] {FILE, OLD_FILE, "other.dat"}) {
            // Clears the static map of each file name any test used.
            AudioCacheService.putCacheMap(name, null);
        }
    }

    /**
     * Plays the host: runs every service the app started, in order, through a new instance of it,
     * and delivers the broadcasts; returns what was started (the class name, or the action).
     */
    private List<String> runStarted() {
        List<String> started = new ArrayList<>();
        // Idles first so that work already posted to the main thread can start its services before
        // they are collected.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Explicit intents are named by their component's short class name and implicit ones
            // by their action. Only the part after the last dot is kept, so ".FileDownloader"
            // becomes "FileDownloader".
            String name = intent.getComponent() != null ? intent.getComponent().getShortClassName() : intent.getAction();
            started.add(name.substring(name.lastIndexOf('.') + 1));
            if (name.endsWith("FileDownloader")) {
                // onHandleIntent runs on the test thread, so the download completes before the
                // next intent is taken.
                Robolectric.buildService(FileDownloader.class).create().get().onHandleIntent(intent);
            } else if (name.endsWith("AudioCacheLoader")) {
                Robolectric.buildService(AudioCacheLoader.class).create().get().onHandleIntent(intent);
            } else if (name.endsWith("AudioCacheSaver")) {
                Robolectric.buildService(AudioCacheSaver.class).create().get().onHandleIntent(intent);
            } else if (name.endsWith("AudioCacheUpdater")) {
                Robolectric.buildService(AudioCacheUpdater.class).create().get().onHandleIntent(intent);
            }
            // Idling after each run delivers that service's broadcasts and queues anything it
            // started, so the same loop picks that up too.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return started;
    }

    private static Intent command(String action, String extra, String value) {
        // For example, command("DELETE", "FROM_URI", url) builds the action P +
        // "AudioCache.action.DELETE" with the extra X + "FROM_URI" set to url.
        return new Intent(P + "AudioCache.action." + action).putExtra(X + extra, value);
    }

    /** A file already in the cache directory, recorded as kept. */
    private File keep(AudioCacheService service) throws Exception {
        // Creates an empty file at the path the cache generates for url, then records that path
        // and marks the entry cached.
        File file = new File(service.cache.generateFilePath(url));
        file.getParentFile().mkdirs();
        new FileOutputStream(file).close();
        service.cache.setFilePath(url, file.getPath());
        service.setItemCached(url, true);
        return file;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aDownloadIsReportedAndKeptAcrossASaveAndReload() throws Exception {
        ServiceController<AudioCacheService> controller = create();
        // The autoplay target: an immutable PendingIntent for AudioService. Its start is why
        // AudioService appears among the started services below.
        PendingIntent play = PendingIntent.getService(app, 0, new Intent("PLAY").setClassName(app, P + "AudioService"), PendingIntent.FLAG_IMMUTABLE);
        // The screens' unbound path, before a cache file is current: the entry must survive the switch.
        controller.get().onStartCommand(command("DOWNLOAD", "FROM_URI", url)
                .putExtra(X + "AUTOPLAY", true).putExtra(X + "AUTOPLAY_INTENT", play), 0, 1);
        // Takes the service through its binder's serviceReference, the way a bound screen reaches
        // it.
        AudioCacheService service = ((ServiceBinder<AudioCacheService>) controller.get().onBind(new Intent()))
                .serviceReference.get();
        // The switch comes after DOWNLOAD is queued but before any service has run.
        service.switchToFile(FILE);

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Integer> progress = new ArrayList<>();
        // Samples the download notification on each FileDownloader PROGRESS broadcast, adding its
        // current value and then its maximum.
        listen(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Notification shown = shadowOf(nm).getNotification(R.id.audio_download_notification);
                progress.add(shown.extras.getInt(Notification.EXTRA_PROGRESS));
                progress.add(shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
            }
        }, new IntentFilter(P + "FileDownloader.broadcast.PROGRESS"));

        // AudioService is started between loading and saving because AUTOPLAY was requested.
        assertEquals(Arrays.asList("FileDownloader", "AudioCacheLoader", "AudioService", "AudioCacheSaver"), runStarted());
        assertEquals(Arrays.asList("DOWNLOADING", "DOWNLOADED", "ERROR", "SAVED"), broadcasts);
        // A single PROGRESS broadcast at 3000 of 3000, the whole body in one step.
        assertEquals(Arrays.asList(3000, 3000), progress);
        // The download notification is gone once the download has finished.
        assertNull(shadowOf(nm).getNotification(R.id.audio_download_notification));
        CacheItem item = service.getItem(url);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertTrue(item.cached);
        assertTrue(item.fileName.startsWith(new File(app.getCacheDir(), "audio").getPath()));
        assertArrayEquals(SONG, Files.readAllBytes(new File(item.fileName).toPath()));

        // Destroying the service and clearing the static map makes the reloaded service read FILE
        // from disk through AudioCacheLoader, not from memory.
        controller.destroy();
        AudioCacheService.putCacheMap(FILE, null);
        AudioCacheService reloaded = create().get();
        reloaded.onStartCommand(command("LOAD_CACHE", "FILENAME", FILE), 0, 1);
        assertEquals(Arrays.asList("AudioCacheLoader"), runStarted());
        reloaded.switchToFile(FILE);
        assertTrue(reloaded.isCached(url));
        assertEquals(item.fileName, reloaded.getFilePath(url));
    }

    @Test
    public void saveCacheOnlyIfChangedWaitsForAChange() {
        AudioCacheService service = create().get();
        service.switchToFile(FILE);
        runStarted();
        Intent save = new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(X + "ONLY_IF_CHANGED", true);
        // Nothing changed since the switch, so ONLY_IF_CHANGED starts no saver.
        service.onStartCommand(save, 0, 1);
        assertEquals(Collections.emptyList(), runStarted());

        // A status change counts as a change, so the same request now starts AudioCacheSaver and
        // FILE appears in the app's files directory.
        service.setItemStatus(url, CacheItem.Status.QUEUED);
        service.onStartCommand(save, 0, 2);
        assertEquals(Arrays.asList("AudioCacheSaver"), runStarted());
        assertTrue(app.getFileStreamPath(FILE).exists());
    }

    @Test
    public void aKeptFileIsAlreadyInCacheUntilItIsGone() throws Exception {
        AudioCacheService service = create().get();
        File kept = keep(service);
        // The file exists, so the service broadcasts ALREADY_IN_CACHE and sets READY. It starts no
        // downloader and shows no foreground notification.
        assertTrue(service.queueDownload(url));
        assertEquals(Collections.emptyList(), runStarted());
        assertEquals(Arrays.asList("ALREADY_IN_CACHE"), broadcasts);
        assertEquals(CacheItem.Status.READY, service.getItem(url).status);
        assertNull(shadowOf(service).getLastForegroundNotification());

        // Once the file is gone, the same call downloads again into the same path, which ends up
        // 3000 bytes long.
        assertTrue(kept.delete());
        assertTrue(service.queueDownload(url));
        assertEquals(Arrays.asList("FileDownloader"), runStarted());
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(url).status);
        assertEquals(SONG.length, kept.length());
    }

    @Test
    public void deleteRemovesACachedFileOnlyWhenOnline() throws Exception {
        AudioCacheService service = create().get();
        File kept = keep(service);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Keeps Robolectric's default network so it can be restored after the offline step.
        NetworkInfo online = cm.getActiveNetworkInfo();
        // No active network: the DELETE below leaves the file in place.
        shadowOf(cm).setActiveNetworkInfo(null);
        service.onStartCommand(command("DELETE", "FROM_URI", url), 0, 1);
        runStarted();
        assertTrue(kept.exists());

        shadowOf(cm).setActiveNetworkInfo(online);
        service.onStartCommand(command("DELETE", "FROM_URI", url), 0, 2);
        runStarted();
        assertFalse(kept.exists());
        assertFalse(service.isCached(url));
        // After a delete the entry stays, no longer cached and READY, and exactly one DELETED
        // broadcast is sent.
        assertEquals(CacheItem.Status.READY, service.getItem(url).status);
        assertEquals(Arrays.asList("DELETED"), broadcasts);
    }

    @Test
    public void cancelStopsTheRunningDownload() throws Exception {
        AudioCacheService service = create().get();
        service.switchToFile(FILE);
        runStarted();
        slow = true;
        service.download(url, false, false, null);
        // The FileDownloader intent that download() started, run by hand here instead of through
        // runStarted.
        Intent job = shadowOf(app).getNextStartedService();
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        // The download runs on a worker thread, as IntentService runs it, and blocks at the server.
        Thread worker = new Thread(() -> downloader.onHandleIntent(job));
        worker.start();
        // Waits until the server holds the request, so the cancel arrives during the transfer.
        assertTrue(requested.await(5, TimeUnit.SECONDS));

        service.cancelDownload(url);
        Intent cancel = shadowOf(app).getNextStartedService();
        assertEquals(P + "FileDownloader.action.CANCEL", cancel.getAction());
        // Delivered through onStartCommand, as the system would deliver it, while the worker is
        // still blocked at the server.
        downloader.onStartCommand(cancel, 0, 2);
        // The cancel intent also falls through into the downloader's own queue, where it is dropped
        // (see FileDownloader): let that end before the download does.
        shadowOf(ReflectionHelpers.<Looper>getField(downloader, "mServiceLooper")).idle();
        // Only after the cancel has been handled is the server allowed to answer.
        release.countDown();
        worker.join(5000);
        runStarted();
        assertEquals(CacheItem.Status.CANCELLED, service.getItem(url).status);
        assertFalse(service.isCached(url));
    }

    @Test
    public void loadAndMergeFoldsAScreensOldFileIntoTheCurrentOneOnce() throws Exception {
        AudioCacheMap old = new AudioCacheMap(null);
        old.setFilePath(url, "/kept/song.mp3");
        old.setCached(url, true);
        old.setStatus("queued", CacheItem.Status.ERROR);
        old.write(app, OLD_FILE);

        AudioCacheService service = create().get();
        service.switchToFile(FILE);
        // The current QUEUED status for "queued" must win over the ERROR status stored in
        // OLD_FILE.
        service.setItemStatus("queued", CacheItem.Status.QUEUED);
        service.loadAndMerge(OLD_FILE);
        // Two loader runs are expected before the merged entries are checked.
        assertEquals(Arrays.asList("AudioCacheLoader", "AudioCacheLoader"), runStarted());
        assertTrue(service.isCached(url));
        assertEquals("/kept/song.mp3", service.getFilePath(url));
        assertEquals(CacheItem.Status.QUEUED, service.getItem("queued").status);
        // The old file is deleted after the merge, so a second merge below starts nothing.
        assertFalse(app.getFileStreamPath(OLD_FILE).exists());

        service.loadAndMerge(OLD_FILE);
        assertEquals(Collections.emptyList(), runStarted());
    }

    @Test
    public void aDownloadFinishingAfterASwitchIsRecordedInItsOwnFile() throws Exception {
        AudioCacheService service = create().get();
        service.switchToFile(FILE);
        // The download is queued for FILE and still pending when the switch happens.
        service.download(url, false, false, null);
        service.switchToFile("other.dat");
        // AudioCacheUpdater records the finished download in FILE, so other.dat, now current,
        // holds no entry for url.
        assertTrue(runStarted().contains("AudioCacheUpdater"));
        assertTrue(broadcasts.contains("DOWNLOADED"));
        assertFalse(service.hasEntry(url));

        // Clears the static map so the check below reads FILE from disk.
        AudioCacheService.putCacheMap(FILE, null);
        AudioCacheMap saved = new AudioCacheMap(null);
        saved.read(app, FILE);
        assertTrue(saved.isCached(url));
        assertEquals(CacheItem.Status.DOWNLOADED, saved.getItem(url).status);
    }
}

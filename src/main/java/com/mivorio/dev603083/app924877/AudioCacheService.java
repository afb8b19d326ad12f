/*
 * Keeps an in-memory map of audio cache entries, keyed by source URI, for one named cache file at
 * a time. It coordinates separate loader, saver, updater and downloader services, which report
 * back through local broadcasts. Public methods and start commands send intents to those services,
 * and four inner receivers turn their result broadcasts into entry status changes, bookkeeping and
 * re-broadcasts under the AudioCache actions. A static table of maps keyed by file name lets a map
 * outlive the service and be handed over by name. While downloads run, the service stays in the
 * foreground with a progress notification; when the last one ends, it saves the current map if
 * anything changed since the last save.
 */
package com.mivorio.dev603083.app924877;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheCallbacks {
    /**
     * Shared by every instance of the service and kept after onDestroy. It is created on the first
     * put, so it stays null until then, and its entries are keyed by cache file name.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Name of the file that the map in cache belongs to. Empty means no file has been chosen yet,
     * and downloads started then carry an empty file name.
     */
    private String currentFile = "";
    /**
     * Name of the file whose save is in flight; the saver receiver ignores results for any other
     * name. It is reset to empty in onCreate and onDestroy.
     */
    private String savingFile;
    /**
     * Name of the file a plain load is in flight for; merge loads never set it. loadFile uses it
     * to avoid starting a second load of the same file, and it is null until onCreate sets it to
     * empty.
     */
    private String loadingFile;
    /**
     * Name to load once the running save ends. The saver receiver loads it and clears it, and
     * loadFile also clears it when it starts that same file.
     */
    private String queuedFile = "";

    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Turns FileDownloader broadcasts into entry changes. An event is handled only when its
     * AUDIO_CACHE_FILENAME extra names the current file or the current map already has an entry
     * for the URI. Events with a null or empty FROM_URI are dropped.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {
            super();
        }

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Read for every action. A missing extra makes currentScope false, so such an event is
            // handled only if the map already knows the URI.
            final String filename = intent.getStringExtra("com.mivorio.dev603083.app924877.extra.AUDIO_CACHE_FILENAME");
            // download() stamps each request with currentFile, so this is false once the service
            // has switched to another file since the download began.
            final boolean currentScope = filename != null && filename.equals(currentFile);

            // The actions are tested one after another without else, but an intent has a single
            // action, so at most one block runs.
            if ("com.mivorio.dev603083.app924877.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev603083.app924877.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (currentScope || cache.hasEntry(fromUri)) {
                        String outputFile = intent.getStringExtra("com.mivorio.dev603083.app924877.extra.TO_PATH");
                        cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                        // For a download started by download() the URI is already tracked; adding
                        // it again has no effect because pendingDownloads is a set.
                        trackPending(fromUri);
                        broadcastDownloading(fromUri, outputFile);
                    }
                }
            }

            // Marks the entry cached and DOWNLOADED, fires autoplay, settles the pending set and
            // the count, and hands a result for another file to AudioCacheUpdater.
            if ("com.mivorio.dev603083.app924877.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev603083.app924877.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (currentScope || cache.hasEntry(fromUri)) {
                        final String outputFile = intent.getStringExtra("com.mivorio.dev603083.app924877.extra.TO_PATH");
                        // The cached flag is set before the status change, so anything reacting to
                        // the DOWNLOADED status through statusCallback finds the entry already
                        // marked cached.
                        cache.setCached(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        // Autoplay fires only when the broadcast carries both the flag and a
                        // PendingIntent. A PendingIntent that has been cancelled is skipped
                        // without any error broadcast.
                        if (intent.getBooleanExtra("com.mivorio.dev603083.app924877.extra.AUTOPLAY", false)) {
                            PendingIntent pi = intent.getParcelableExtra("com.mivorio.dev603083.app924877.extra.AUTOPLAY_INTENT");
                            if (pi != null) {
                                try {
                                    pi.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }

                        // Must be read before the URI is removed below. Otherwise isPending would
                        // always be false here, and the count would drop only for downloads in the
                        // current scope.
                        boolean updateNotification = currentScope || isPending(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        broadcastDownloaded(fromUri, outputFile);
                        if (updateNotification) {
                            // activeDownloads counts started downloads; at zero the map is saved
                            // if it changed, and the foreground notification is removed. Example:
                            // two downloads give 2. The first finish leaves 1 and keeps the
                            // notification, and the second leaves 0 and saves. The clamp keeps a
                            // stray extra finish from taking it below zero.
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }

                    // A finished download whose cache file is no longer current is written into
                    // that file's cache by AudioCacheUpdater, which answers with the Updater
                    // broadcasts handled further down. This also runs when the current map happens
                    // to hold the same URI.
                    if (!currentScope) {
                        String outputFile = intent.getStringExtra("com.mivorio.dev603083.app924877.extra.TO_PATH");
                        if (outputFile != null && !outputFile.isEmpty() && filename != null && !filename.isEmpty()) {
                            Intent svcIntent = new Intent("com.mivorio.dev603083.app924877.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null)
                                svcIntent.putExtras(intent.getExtras());
                            svcIntent.putExtra("com.mivorio.dev603083.app924877.extra.AUDIO_CACHE_FILENAME", filename);
                            svcIntent.putExtra("com.mivorio.dev603083.app924877.extra.KEY", fromUri);
                            svcIntent.putExtra("com.mivorio.dev603083.app924877.extra.PATH", outputFile);
                            // Started as a foreground service, so on Android O and later it may be
                            // started while the app is in the background.
                            ContextCompat.startForegroundService(AudioCacheService.this, svcIntent);
                        }
                    }
                }
            }

            if ("com.mivorio.dev603083.app924877.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev603083.app924877.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (currentScope || cache.hasEntry(fromUri)) {
                        final long bytesDownloaded = intent.getLongExtra("com.mivorio.dev603083.app924877.extra.PROGRESS_BYTES", 0);
                        final long totalBytes = intent.getLongExtra("com.mivorio.dev603083.app924877.extra.TOTAL_BYTES", 0);
                        final String outputFile = intent.getStringExtra("com.mivorio.dev603083.app924877.extra.TO_PATH");

                        // The name shown is the last path segment, split on '/' or else on '\\'.
                        // Example: "/data/cache/a1.mp3" shows "a1.mp3", and a path with neither
                        // separator is shown whole.
                        String displayName = "";
                        if (outputFile != null) {
                            int pos = outputFile.lastIndexOf('/');
                            if (pos < 0)
                                pos = outputFile.lastIndexOf('\\');
                            displayName = pos >= 0 ? outputFile.substring(pos + 1) : outputFile;
                        }
                        // The builder is shared, so this overwrites the text and progress set for
                        // any earlier download. The long byte counts are cast to int for
                        // setProgress.
                        Notification notification = getDownloadNotificationBuilder()
                                .setContentText(displayName)
                                .setProgress((int) totalBytes, (int) bytesDownloaded, false)
                                .build();
                        // Uses the same id as startForeground in download(), so it replaces the
                        // foreground notification instead of adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            if ("com.mivorio.dev603083.app924877.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev603083.app924877.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (currentScope || cache.hasEntry(fromUri)) {
                        cache.setStatus(fromUri, CacheItem.Status.CANCELLED);
                        // Unlike DOWNLOADED, the URI is removed from the pending set only inside
                        // this branch. The outcome is the same, because a URI outside this branch
                        // is not pending anyway.
                        boolean updateNotification = currentScope || isPending(fromUri);
                        if (updateNotification) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            if ("com.mivorio.dev603083.app924877.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev603083.app924877.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (currentScope || cache.hasEntry(fromUri)) {
                        // The ERROR_MESSAGE text is forwarded when present; otherwise a generic
                        // ERROR broadcast with an empty FILE extra goes out.
                        cache.setStatus(fromUri, CacheItem.Status.ERROR);
                        String error = intent.getStringExtra("com.mivorio.dev603083.app924877.extra.ERROR_MESSAGE");
                        if (error != null && error.length() > 0)
                            broadcastErrorMessage(error);
                        else
                            broadcastError();

                        boolean updateNotification = currentScope || isPending(fromUri);
                        if (updateNotification) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheUpdater, which writes downloads finished for a cache file
     * other than the current one. Only a URI still in pendingDownloads lowers the active download
     * count.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // The entry was written into another file's cache, and autoplay fires here when
            // requested, in the same way as in the downloader receiver.
            if ("com.mivorio.dev603083.app924877.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String entryKey = intent.getStringExtra("com.mivorio.dev603083.app924877.extra.KEY");
                if (entryKey != null && entryKey.length() > 0) {
                    final String outputFile = intent.getStringExtra("com.mivorio.dev603083.app924877.extra.PATH");
                    if (intent.getBooleanExtra("com.mivorio.dev603083.app924877.extra.AUTOPLAY", false)) {
                        PendingIntent pi = intent.getParcelableExtra("com.mivorio.dev603083.app924877.extra.AUTOPLAY_INTENT");
                        if (pi != null) {
                            try {
                                pi.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }

                    if (isPending(entryKey)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(entryKey);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        broadcastDownloaded(entryKey, outputFile);

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    } else {
                        // A URI that is not pending still gets its DOWNLOADED broadcast, but the
                        // count is left alone.
                        broadcastDownloaded(entryKey, outputFile);
                    }
                }
            } else if ("com.mivorio.dev603083.app924877.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String entryKey = intent.getStringExtra("com.mivorio.dev603083.app924877.extra.KEY");
                if (entryKey != null && entryKey.length() > 0) {

                    // Cancellation or an error sends no broadcast of its own here; it only settles
                    // the pending set and the count.
                    if (isPending(entryKey)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(entryKey);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.mivorio.dev603083.app924877.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String entryKey = intent.getStringExtra("com.mivorio.dev603083.app924877.extra.KEY");
                if (entryKey != null && entryKey.length() > 0) {

                    if (isPending(entryKey)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(entryKey);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Matches each saver result against savingFile, so a late result for a file no longer being
     * saved is ignored. Every matched outcome frees savingFile and then starts any load waiting in
     * queuedFile.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public AudioCacheSaverReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev603083.app924877.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev603083.app924877.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // The time the save was asked for, so a change made while it ran is saved next time.
                    lastSaveTime = intent.getLongExtra("com.mivorio.dev603083.app924877.extra.TIMESTAMP", 0L);
                    broadcastSaved(filename);
                    savingFile = "";

                    // loadFile already clears queuedFile when it starts that file. The second
                    // clear covers a call that loadFile skips because the name is already loading.
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("com.mivorio.dev603083.app924877.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev603083.app924877.extra.FILENAME");
                // Cancel and error leave lastSaveTime untouched, so the changes still count as
                // unsaved, and the next saveCurrentCache tries again.
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("com.mivorio.dev603083.app924877.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev603083.app924877.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results in two modes, told apart by the MERGE_AND_DELETE extra.
     * Plain loads come from loadFile and are matched on loadingFile and currentFile. Merge loads
     * come from loadAndMerge and are matched only on the file name.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public AudioCacheLoaderReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev603083.app924877.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev603083.app924877.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // Merge load: the other file's map, looked up in cacheMaps by its name, takes
                    // in the current entries and becomes the current map stored under currentFile.
                    // Example: with A current and B merged, A's name afterwards maps to B's former
                    // map holding both sets of entries, while B's table entry and stored file are
                    // removed.
                    if (intent.getBooleanExtra("com.mivorio.dev603083.app924877.extra.MERGE_AND_DELETE", false)) {
                        boolean merged = false;
                        if (filename != null && filename.length() > 0 &&
                                !filename.equals(currentFile)) {
                            AudioCacheMap map = getCacheMap(filename);
                            if (map != null) {
                                merged = true;
                                map.deleteListener = deleteListener;
                                map.statusListener = statusCallback;
                                // When both names already share one map object, there is nothing
                                // to fold in.
                                if (map != cache && cache != null) {
                                    map.merge(cache);
                                }
                                cache = map;
                                // Has no effect when currentFile is empty, since putCacheMap drops
                                // empty names.
                                putCacheMap(currentFile, cache);

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. Deletion runs in a FileDeleteTask, and its
                                // result is not used.
                                File f = getFileStreamPath(filename);
                                final String path = f.getAbsolutePath();
                                if (f.exists()) {
                                    FileDeleteTask fileDeleter = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        public void onResult(boolean success) {
                                            // do nothing
                                        }
                                    });
                                    fileDeleter.execute(path);
                                }

                                markNotFound(AudioCacheService.this, filename);
                                if (cacheMaps != null)
                                    cacheMaps.remove(filename);
                            }
                        }

                        if (merged) {
                            // Marking a change makes hasPendingChanges true, so the merged map is
                            // written back under currentFile at the next save. Nothing is
                            // broadcast when no map was found for the name.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFile)) {
                        // switchCache reuses whatever map cacheMaps holds for this name, and no
                        // merge happens when that is already the current map. loadingFile is
                        // cleared only afterwards, so while it still names this file, a missing
                        // map makes the loadFile call inside switchCache start nothing.
                        switchCache(filename, true);
                        if (filename.equals(queuedFile)) {
                            queuedFile = "";
                        }

                        // A fresh load counts as a change, so the next saveCurrentCache writes it
                        // back even if nothing else changed.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFile = "";
                    } else if (filename.equals(loadingFile)) {
                        // Another file's map stays in cacheMaps for a later switchToFile.
                        loadingFile = "";
                    }
                }
            } else if ("com.mivorio.dev603083.app924877.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev603083.app924877.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            } else if ("com.mivorio.dev603083.app924877.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // For a merge load, a missing file is remembered in preferences so loadAndMerge
                // will not request it again. For a plain load, the requester gets a generic ERROR
                // broadcast.
                final String filename = intent.getStringExtra("com.mivorio.dev603083.app924877.extra.FILENAME");
                if (intent.getBooleanExtra("com.mivorio.dev603083.app924877.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            } else if ("com.mivorio.dev603083.app924877.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev603083.app924877.extra.FILENAME");
                // Errors from merge loads are dropped without any broadcast.
                if (!intent.getBooleanExtra("com.mivorio.dev603083.app924877.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Milliseconds from System.currentTimeMillis. Both start at 0, so a new instance has no
     * pending changes until a status change, a load or a merge sets lastChangeTime.
     */
    private long lastChangeTime;
    private long lastSaveTime;

    /**
     * Number of downloads started by download() whose end has not yet been seen; it is never left
     * below 0.
     */
    private int activeDownloads;
    /**
     * URIs with a download in progress. It is null rather than empty: trackPending creates it, and
     * it is dropped again when its last URI is removed.
     */
    private Set<String> pendingDownloads;
    /**
     * Created on first use and reused for every download notification, so each build carries
     * whatever text was set last.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * Given to each map this service creates or reuses. A failed delete becomes an ERROR broadcast
     * naming the URI together with a message holding the file path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDelete(String fromUri, String outputFile, boolean result) {
            if (result)
                broadcastDeleted(fromUri, outputFile);
            else
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, outputFile));
        }
    };

    /**
     * Replaced whenever the current file changes and set to null in onDestroy, which is why the
     * public accessors check it first.
     */
    AudioCacheMap cache = new AudioCacheMap(deleteListener);

    /**
     * Optional outside observer; statusCallback forwards each change to it after broadcasting.
     */
    private AudioCacheCallbacks.StatusListener statusListener;
    /**
     * Every status change stamps lastChangeTime, so any change reported through this listener
     * makes the map due for saving.
     */
    private AudioCacheCallbacks.StatusListener statusCallback = new AudioCacheCallbacks.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(key, status);
            if (statusListener != null)
                statusListener.onStatusChanged(key, status);
        }
    };

    /**
     * Set in onCreate. Every broadcast helper sends through it, so the broadcasts stay inside this
     * app's process.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Empty names are ignored, and a null map removes the entry. The table is created on the first
     * call with a non-empty name.
     */
    public static void putCacheMap(String filename, AudioCacheMap cacheMap) {
        if (filename == null || filename.length() == 0)
            return;

        if (cacheMaps == null)
            cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();

        if (cacheMaps != null) {
            if (cacheMap != null)
                cacheMaps.put(filename, cacheMap);
            else
                cacheMaps.remove(filename);
        }
    }

    /**
     * Returns null for an empty name, before any put, or when nothing is stored under the name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename == null || filename.length() == 0 || cacheMaps == null)
            return null;

        return cacheMaps.get(filename);
    }

    /**
     * Does nothing unless something changed since the last successful save; startSave also skips
     * an empty currentFile.
     */
    private void saveCurrentCache() {
        if (hasPendingChanges()) {
            startSave(currentFile, cache);
        }
    }

    public AudioCacheService() {
    }

    /**
     * Written with apply(), so the flag is stored in the background. loadAndMerge reads the same
     * notfound_ key from the same preferences file to skip the name.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0)
            return;
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putBoolean("notfound_"+filename, true);
                prefsEditor.apply();
            }
        }
    }

    /**
     * A request for the file already being saved is dropped. A request for a different file
     * replaces savingFile, so only the newer save's result is then matched by the saver receiver.
     */
    private void startSave(String filename, AudioCacheMap cache) {
        if (filename == null || filename.length() == 0 ||
                cache == null || filename.equals(savingFile))
            return;

        Intent saveIntent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
        // The intent carries only the file name and a timestamp, so the map is published in
        // cacheMaps under that name before the saver starts.
        putCacheMap(filename, cache);
        saveIntent.putExtra("com.mivorio.dev603083.app924877.extra.FILENAME", filename);
        // This request time is what the saver receiver copies into lastSaveTime when the save
        // succeeds.
        saveIntent.putExtra("com.mivorio.dev603083.app924877.extra.TIMESTAMP", System.currentTimeMillis());
        // Set before the service starts, so another request for the same file made meanwhile is
        // dropped.
        savingFile = filename;
        ContextCompat.startForegroundService(this, saveIntent);
    }

    /**
     * Reuses a map already held in cacheMaps for the file, otherwise installs a map and starts
     * loading the file into it: with merge the current map itself, so its entries are kept, else a
     * new empty one. Merge folds the current entries into a reused map.
     */
    private void switchCache(String filename, boolean merge) {
        AudioCacheMap map = getCacheMap(filename);
        if (map == null) {
            if (!merge || cache == null)
                cache = new AudioCacheMap(deleteListener);
            // The status callback is attached so that status changes on the installed map reach
            // this service.
            cache.statusListener = statusCallback;
            putCacheMap(filename, cache);

            // The map is published before the load starts, so the loader result reuses this same
            // map object.
            loadFile(filename);
        } else {
            // A map in cacheMaps may come from an earlier instance whose onDestroy cleared its
            // listeners, so both are set again before it becomes current.
            map.deleteListener = deleteListener;
            map.statusListener = statusCallback;
            if (merge && cache != null && map != cache)
                map.merge(cache);
            cache = map;
        }

        // currentFile changes only once the map is in place, so downloads started afterwards are
        // stamped with the new name.
        currentFile = filename;
    }

    private boolean hasPendingChanges() {
        // Example: a change at 1000 ms with a save requested at 1500 gives true until SAVED
        // arrives and lastSaveTime becomes 1500. A change at 1600 during that save leaves 1600 >
        // 1500, so the map is still due.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * The channel id must match the channel that onCreate creates on Android O and later.
     */
    private NotificationCompat.Builder getDownloadNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Always saves the current map, whatever the name. switchToFile relies on cache still holding
     * the old file's map when it calls this.
     */
    private void saveFile(String filename) {
        startSave(filename, cache);
    }

    /**
     * Like the other broadcast helpers, sends a local broadcast with CATEGORY_DEFAULT, so receiver
     * filters must add that category.
     */
    final void broadcastSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev603083.app924877.AudioCache.broadcast.SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev603083.app924877.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastLoaded(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev603083.app924877.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev603083.app924877.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Generic error with an empty FILE extra, which names no item.
     */
    final void broadcastError() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev603083.app924877.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev603083.app924877.extra.FILE", "");
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastCancelled(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev603083.app924877.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev603083.app924877.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    // the message is sent in the FILE extra
    final void broadcastErrorMessage(String error) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev603083.app924877.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev603083.app924877.extra.FILE", error);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Here FILE names the URI and the text goes in ERROR_MESSAGE, unlike the one-argument form.
     */
    final void broadcastErrorMessage(String fromUri, String error) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev603083.app924877.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev603083.app924877.extra.ERROR_MESSAGE", error);
        broadcastIntent.putExtra("com.mivorio.dev603083.app924877.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastDownloading(String fromUri, String filepath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev603083.app924877.AudioCache.broadcast.DOWNLOADING");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev603083.app924877.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.mivorio.dev603083.app924877.extra.TO_PATH", filepath);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastDownloaded(String fromUri, String filepath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev603083.app924877.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev603083.app924877.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.mivorio.dev603083.app924877.extra.TO_PATH", filepath);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastDeleted(String fromUri, String filepath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev603083.app924877.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev603083.app924877.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.mivorio.dev603083.app924877.extra.TO_PATH", filepath);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The status travels as its enum name, which Enum.valueOf turns back into a CacheItem.Status.
     */
    final void broadcastStatusChange(String fromUri, CacheItem.Status status) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev603083.app924877.AudioCache.broadcast.STATUS_CHANGE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev603083.app924877.extra.STATUS", status.name());
        broadcastIntent.putExtra("com.mivorio.dev603083.app924877.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Starts a merge load of another cache file unless it is the current one or was marked not
     * found, and its result is handled by the merge branch of the loader receiver. loadingFile is
     * not set, so a merge load neither blocks nor is matched as a plain load.
     */
    public final void loadAndMerge(String filename) {
        if (filename.length() > 0) {
            boolean previouslyExists = true;
            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null) {
                    // Defaults to not found being false, so a name never recorded is assumed to
                    // exist.
                    previouslyExists = !prefs.getBoolean("notfound_"+filename, false);
                }
            }
            if (previouslyExists && !filename.equals(currentFile)) {
                Intent loadIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                loadIntent.putExtra("com.mivorio.dev603083.app924877.extra.FILENAME", filename);
                loadIntent.putExtra("com.mivorio.dev603083.app924877.extra.MERGE_AND_DELETE", true);
                startService(loadIntent);
            }
        }
    }

    /**
     * When a file is already current, its map is stored and saved before switching without merge;
     * with no current file, the in-memory entries are merged into the new file's map (or kept in
     * the map that file is loaded into) so nothing is lost.
     */
    public final void switchToFile(String filename) {
        // An empty name is ignored.
        if (filename.length() > 0) {
            if (cache != null) {
                // Switching to the current file does nothing.
                if (filename.equals(currentFile))
                    return;

                if (currentFile != null && currentFile.length() > 0) {
                    // The old map is stored under its name and saved before switchCache replaces
                    // cache.
                    putCacheMap(currentFile, cache);
                    saveFile(currentFile);
                } else {
                    switchCache(filename, true);
                    return;
                }
            }

            // Also reached when cache is null, which in this class happens only after onDestroy. A
            // new empty map is then made, or the one stored for the name is reused.
            switchCache(filename, false);
        }
    }

    /**
     * Skips null or empty names and a file that is already loading. loadingFile is set before the
     * service starts, so a repeated call is dropped.
     */
    final void loadFile(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFile)) {
            Intent loadIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            loadIntent.putExtra("com.mivorio.dev603083.app924877.extra.FILENAME", filename);
            loadingFile = filename;
            startService(loadIntent);

            if (filename.equals(queuedFile)) {
                queuedFile = "";
            }
        }
    }

    /**
     * False when nothing is pending or the URI is null.
     */
    final boolean isPending(String fromUri) {
        return pendingDownloads != null &&
                fromUri != null && pendingDownloads.contains(fromUri);
    }

    private void trackPending(String fromUri) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<String>();
        pendingDownloads.add(fromUri);
    }

    /**
     * Uses the cached copy when present and asks for no autoplay.
     */
    public final boolean queueDownload(String url) {
        return download(url, false, false, null);
    }

    /**
     * Returns true when the URI is already pending, when a cached file still exists on disk
     * (reported as ALREADY_IN_CACHE), or when a new download was started. Returns false for a null
     * or empty URL, a null map, or no network without a usable cached copy.
     */
    public final boolean download(String url, boolean overwrite, boolean autoplay,
                                  PendingIntent autoplayIntent) {
        if (isPending(url))
            return true;

        // Built up front with empty content text, because startForeground below needs a
        // notification.
        Notification notification = getDownloadNotificationBuilder()
                .setContentText("").build();

        boolean itemDownloading = false;
        if (cache != null && url != null && url.length() > 0) {
            boolean downloadFile = true;
            File destination = null;
            // overwrite only decides whether this cached-file check runs. A cached entry whose
            // file is gone from disk falls through to a fresh download.
            if (!overwrite && cache.isCached(url)) {
                String outputFile = cache.getFilePath(url);
                destination = new File(outputFile);
                if (destination.exists()) {
                    downloadFile = false;
                    cache.setStatus(url, CacheItem.Status.READY);
                    broadcastAlreadyInCache(url, outputFile);
                    itemDownloading = true;
                }
            }

            if (downloadFile && NetworkUtils.isAvailable()) {
                itemDownloading = true;
                // Only a download that starts is counted and puts the service in the foreground,
                // until its finish broadcast lowers the count again.
                ++activeDownloads;
                startForeground(R.id.audio_download_notification, notification);

                // QUEUED lets cancelDownload cancel the request before FileDownloader reports
                // DOWNLOADING.
                cache.setStatus(url, CacheItem.Status.QUEUED);
                // The cache directory is created first; mkdirs has no effect when it already
                // exists.
                new File(cache.getDirectory()).mkdirs();
                // The generated path is stored on the entry and then read back for the intent.
                String filePath = cache.generateFilePath(url);
                cache.setFilePath(url, filePath);

                Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
                intent.putExtra("com.mivorio.dev603083.app924877.extra.FROM_URI", url);
                intent.putExtra("com.mivorio.dev603083.app924877.extra.TO_PATH", cache.getFilePath(url));
                intent.putExtra("com.mivorio.dev603083.app924877.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.mivorio.dev603083.app924877.extra.AUTOPLAY", autoplay);
                // The current file name stamps the request. The downloader receiver compares it
                // with currentFile to decide whether the result belongs to the current map or goes
                // to AudioCacheUpdater.
                intent.putExtra("com.mivorio.dev603083.app924877.extra.AUDIO_CACHE_FILENAME", currentFile);
                intent.putExtra("com.mivorio.dev603083.app924877.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null)
                    intent.putExtra("com.mivorio.dev603083.app924877.extra.AUTOPLAY_INTENT", autoplayIntent);
                intent.putExtra("com.mivorio.dev603083.app924877.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                unacceptableMimeTypes.add("text/html");
                // An HTML reply is refused, while the Accept header asks for audio.
                intent.putStringArrayListExtra("com.mivorio.dev603083.app924877.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(intent);

                // Added after the service is started. The DOWNLOADING broadcast adds the URI
                // again, which the set ignores.
                trackPending(url);
            }
        }

        return itemDownloading;
    }

    /**
     * Only a QUEUED or DOWNLOADING entry is cancelled. Any CANCELLED broadcast that follows goes
     * to the downloader receiver, which settles the count.
     */
    public final void cancelDownload(String url) {
        if (cache != null && url != null && url.length() > 0) {
            CacheItem.Status status = cache.getStatus(url);
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                Intent intent = new Intent("com.mivorio.dev603083.app924877.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.mivorio.dev603083.app924877.extra.FROM_URI", url);
                intent.putExtra("com.mivorio.dev603083.app924877.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.mivorio.dev603083.app924877.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(intent);
            }
        }
    }

    /**
     * Returns true once the attempt is made, even when the stored path is empty. Returns false
     * when the map is null, the URI is empty, NetworkUtils reports no network, or the entry is not
     * cached.
     */
    public final boolean deleteCachedFile(final String fromUri) {
        if (cache != null && fromUri != null && fromUri.length() > 0 && NetworkUtils.isAvailable() &&
                cache.isCached(fromUri)) {
            final String outputFile = cache.getFilePath(fromUri);
            if (outputFile != null && outputFile.length() > 0) {
                File file = new File(outputFile);
                if (file.exists()) {
                    // Deletion runs in a FileDeleteTask, and the entry is marked uncached and
                    // READY only after the task reports success.
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onResult(boolean success) {
                            if (success) {
                                cache.setCached(fromUri, false);
                                cache.setStatus(fromUri, CacheItem.Status.READY);
                                broadcastDeleted(fromUri, outputFile);
                            } else {
                                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, outputFile));
                            }
                        }
                    });
                    task.execute(outputFile);
                } else {
                    // A cached entry whose file is already missing is reset at once, without a
                    // DELETED broadcast.
                    cache.setCached(fromUri, false);
                    cache.setStatus(fromUri, CacheItem.Status.READY);
                }
            }

            return true;
        }

        return false;
    }

    /**
     * Each setter does nothing once onDestroy has cleared the map.
     */
    public final void setItemProgress(String fromUri, int progress) {
        if (cache != null)
            cache.setProgress(fromUri, progress);
    }

    public final void setItemStatus(String fromUri, CacheItem.Status status) {
        if (cache != null)
            cache.setStatus(fromUri, status);
    }

    public final void setItemCached(String fromUri, boolean cached) {
        if (cache != null)
            cache.setCached(fromUri, cached);
    }

    /**
     * After onDestroy, the reads return an empty item, false or an empty path instead of touching
     * a map.
     */
    public final CacheItem getItem(String fromUri) {
        return cache != null ? cache.getItem(fromUri) : CacheItem.empty();
    }

    public final boolean hasEntry(String fromUri) {
        return cache != null ? cache.hasEntry(fromUri) : false;
    }

    public final boolean isCached(String fromUri) {
        return cache != null ? cache.isCached(fromUri) : false;
    }

    public final String getFilePath(String fromUri) {
        return cache != null ? cache.getFilePath(fromUri) : "";
    }

    final void broadcastAlreadyInCache(String fromUri, String filepath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev603083.app924877.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev603083.app924877.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.mivorio.dev603083.app924877.extra.TO_PATH", filepath);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * A new binder is made for each bind.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again after all have
     * unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // The static NetworkUtils.context is set here, before download() or deleteCachedFile() can
        // call NetworkUtils.isAvailable().
        NetworkUtils.context = getApplicationContext();
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O on. This one has low importance, no
        // lights, vibration or badge, is hidden on the lock screen, and its id matches the
        // notification builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            );
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);

            notificationManager.createNotificationChannel(notificationChannel);
        }

        // The shared EMPTY map is never used as the working map; a new one replaces it.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(deleteListener);
        }
        cache.statusListener = statusCallback;

        // Each receiver is registered once per instance; onDestroy unregisters it and nulls the
        // field.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev603083.app924877.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev603083.app924877.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev603083.app924877.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev603083.app924877.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev603083.app924877.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev603083.app924877.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev603083.app924877.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev603083.app924877.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // savingFile and loadingFile start empty, so no leftover name is matched against a
                // result.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev603083.app924877.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev603083.app924877.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev603083.app924877.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev603083.app924877.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev603083.app924877.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev603083.app924877.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev603083.app924877.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Handles START (which only starts the service), SAVE_CACHE, LOAD_CACHE, DOWNLOAD and DELETE;
     * SET_ITEM and unknown actions do nothing. Saving and loading fall back to currentFile when no
     * file name is given, and startSave and loadFile ignore a name that is still empty.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.mivorio.dev603083.app924877.AudioCache.action.START")) {
            // do nothing
        } else if (action.equals("com.mivorio.dev603083.app924877.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev603083.app924877.extra.FILENAME");
            if (filename == null || filename.length() == 0)
                if (currentFile != null && currentFile.length() > 0)
                    filename = currentFile;
            boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev603083.app924877.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED, the save is skipped when nothing changed since the last
            // successful save.
            if (!onlyIfChanged || hasPendingChanges()) {
                saveFile(filename);
            }
        } else if (action.equals("com.mivorio.dev603083.app924877.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev603083.app924877.extra.FILENAME");
            if (filename == null || filename.length() == 0)
                if (currentFile != null && currentFile.length() > 0)
                    filename = currentFile;

            loadFile(filename);
        } else if (action.equals("com.mivorio.dev603083.app924877.AudioCache.action.SET_ITEM")) {
            // not handled
        } else if (action.equals("com.mivorio.dev603083.app924877.AudioCache.action.DOWNLOAD")) {
            String url = intent.getStringExtra("com.mivorio.dev603083.app924877.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev603083.app924877.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev603083.app924877.extra.AUTOPLAY", false);
            PendingIntent pi = intent.getParcelableExtra("com.mivorio.dev603083.app924877.extra.AUTOPLAY_INTENT");

            download(url, overwrite, autoplay, pi);
        } else if (action.equals("com.mivorio.dev603083.app924877.AudioCache.action.DELETE")) {
            String url = intent.getStringExtra("com.mivorio.dev603083.app924877.extra.FROM_URI");

            deleteCachedFile(url);
        }

        // The system does not restart the service after killing it, so pending start intents are
        // not redelivered.
        return START_NOT_STICKY;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // The receivers are already removed, so this instance never sees the result of this final
        // save. The save runs before the map is detached and dropped.
        saveCurrentCache();

        // The map may stay in the static cacheMaps, so its listeners are cleared to keep it from
        // calling into this destroyed service.
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;

        super.onDestroy();
    }
}

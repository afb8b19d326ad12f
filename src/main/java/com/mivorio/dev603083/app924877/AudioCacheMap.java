package com.mivorio.dev603083.app924877;

import android.content.Context;
import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache records (CacheItem) of one cache file, keyed by source URI. Every method may be called
 * from any thread: the service mutates the map on the main thread while its loader, saver and
 * updater workers read and write it.
 */
public class AudioCacheMap {
    /** Told about each file the map deletes; no method here deletes a file, so it is only held. */
    interface DeleteListener {
        void onDelete(String fromUri, String outputFile, boolean result);
    }

    /** A shared placeholder that stays empty; it must never be given listeners. */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    volatile DeleteListener deleteListener;
    volatile AudioCacheCallbacks.StatusListener statusListener;

    private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();

    AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    synchronized boolean hasEntry(String uri) {
        return items.containsKey(uri);
    }

    /** Creates the entry if it is missing, then tells the status listener outside the lock. */
    void setStatus(String uri, CacheItem.Status status) {
        synchronized (this) {
            entry(uri).status = status;
        }
        AudioCacheCallbacks.StatusListener listener = statusListener;
        if (listener != null)
            listener.onStatusChanged(uri, status);
    }

    /** NONE when there is no entry. */
    synchronized CacheItem.Status getStatus(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.status : CacheItem.Status.NONE;
    }

    synchronized void setCached(String uri, boolean cached) {
        entry(uri).cached = cached;
    }

    synchronized boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.cached;
    }

    /** "" when there is no entry or no file yet. */
    synchronized String getFilePath(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.fileName : "";
    }

    synchronized void setFilePath(String uri, String path) {
        entry(uri).fileName = path;
    }

    synchronized void setProgress(String uri, int progress) {
        entry(uri).progress = progress;
    }

    /** A copy of the entry, or CacheItem.empty() when there is none. */
    synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? copy(item) : CacheItem.empty();
    }

    /** The folder "audio" in the app's cache directory. */
    String getDirectory() {
        return new File(NetworkUtils.context.getCacheDir(), "audio").getPath();
    }

    /**
     * A path in getDirectory() named after the URL, prefixed with the URL's hash so that equal
     * names from different URLs do not clash; the same URL always gets the same path.
     */
    String generateFilePath(String url) {
        String name = Integer.toHexString(url.hashCode()) + "-" + URLUtil.guessFileName(url, null, null);
        return new File(getDirectory(), name).getPath();
    }

    /** Folds the entries of other into this map; where both hold a URI, the entry of other wins. */
    void merge(AudioCacheMap other) {
        Map<String, CacheItem> incoming = other.copyItems();
        synchronized (this) {
            items.putAll(incoming);
        }
    }

    /**
     * Writes the entries to the private file name, through a temporary file that is then renamed,
     * so a reader never sees half a file.
     */
    void write(Context context, String name) throws IOException {
        Map<String, CacheItem> entries = copyItems();
        String tmpName = name + ".tmp";
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(tmpName, Context.MODE_PRIVATE)));
        try {
            out.writeInt(entries.size());
            for (Map.Entry<String, CacheItem> e : entries.entrySet()) {
                CacheItem item = e.getValue();
                out.writeUTF(e.getKey());
                out.writeUTF(item.status.name());
                out.writeBoolean(item.cached);
                out.writeUTF(item.fileName);
                out.writeInt(item.progress);
            }
        } finally {
            out.close();
        }
        if (!context.getFileStreamPath(tmpName).renameTo(context.getFileStreamPath(name)))
            throw new IOException("Unable to write " + name);
    }

    /**
     * Adds the entries of the private file name; entries the map already holds are newer and are
     * kept. A missing file throws FileNotFoundException.
     */
    void read(Context context, String name) throws IOException {
        Map<String, CacheItem> loaded = new HashMap<String, CacheItem>();
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(name)));
        try {
            for (int count = in.readInt(); count > 0; count--) {
                String uri = in.readUTF();
                CacheItem item = new CacheItem();
                item.status = CacheItem.Status.valueOf(in.readUTF());
                item.cached = in.readBoolean();
                item.fileName = in.readUTF();
                item.progress = in.readInt();
                loaded.put(uri, item);
            }
        } finally {
            in.close();
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> e : loaded.entrySet()) {
                if (!items.containsKey(e.getKey()))
                    items.put(e.getKey(), e.getValue());
            }
        }
    }

    private synchronized Map<String, CacheItem> copyItems() {
        Map<String, CacheItem> copy = new HashMap<String, CacheItem>();
        for (Map.Entry<String, CacheItem> e : items.entrySet())
            copy.put(e.getKey(), copy(e.getValue()));
        return copy;
    }

    private CacheItem entry(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    private static CacheItem copy(CacheItem item) {
        CacheItem copy = new CacheItem();
        copy.status = item.status;
        copy.cached = item.cached;
        copy.fileName = item.fileName;
        copy.progress = item.progress;
        return copy;
    }
}

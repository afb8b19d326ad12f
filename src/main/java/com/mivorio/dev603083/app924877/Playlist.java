package com.mivorio.dev603083.app924877;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An audio screen's tracks with a current index, a play order and a repeat mode. Built from the
 * screen's four string arrays (files, titles, descriptions, types), expanded with the items of
 * its feeds and kept on disk as JSON.
 */
public class Playlist {

    public enum PlaylistOrder { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistSource { AUTOMATIC }

    /** Why the playlist moves on: a user's "next" wraps at the end, a finished track obeys the repeat mode. */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    /** The storage key: equal ids mean the same playlist. */
    public final String id;
    public final String name;
    /** Asset folder of the ASSET tracks: the part of the id before its last '/'. */
    public final String folder;
    /** The screen that shows this playlist; the playback notification opens it. */
    public final String activityClassName;
    public final PlaylistSource source;
    public final String artist;
    public final String artworkUrl;
    public final String album;
    public final String genre;
    public PlaylistOrder order;
    public RepeatMode repeatMode;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items;
    /** Track indexes in play order; shuffle() reorders it. */
    private final List<Integer> playOrder = new ArrayList<>();
    /** Whether playOrder was drawn; an order set to SHUFFLE without shuffle() draws it at the next step. */
    private boolean shuffled;
    private int currentIndex = -1;

    private Playlist(PlaylistBuilder builder) {
        id = builder.storageKey;
        name = builder.name;
        folder = id == null || id.lastIndexOf('/') < 0 ? "" : id.substring(0, id.lastIndexOf('/'));
        activityClassName = builder.activityClassName;
        source = builder.source;
        artist = builder.artist;
        artworkUrl = builder.artworkUrl;
        album = builder.album;
        genre = builder.genre;
        order = builder.order;
        repeatMode = builder.repeatMode;
        items = new ArrayList<>(builder.items);
        for (int i = 0; i < items.size(); i++) {
            playOrder.add(i);
        }
        if (order == PlaylistOrder.SHUFFLE) {
            shuffle();
        }
    }

    /** Whether the arrays hold a feed entry, which only the playlist manager can expand. */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesRes);
        String[] files = res.getStringArray(filesRes);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.FEED.name().equals(types[i]) && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    /** Comparisons read only immutable track data, so nothing needs preparing; the screens call it first. */
    public static void prepareComparison() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The track at index, or null for an index out of range. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /** Sets the current track; an index out of range means none (-1). */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        return index >= 0 && index == currentIndex;
    }

    /** The key of the track's cache record (its uri), or null for an index out of range. */
    public String getItemKey(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    /** Index of this very item object, or -1. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) == item) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same playlist (same id), possibly another instance of it. */
    public boolean isSameAs(Playlist other) {
        return other != null && (other == this || id != null && id.equals(other.id));
    }

    /** The same tracks in the same places. */
    public boolean hasSameContent(Playlist other) {
        if (other == null || other.items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!AudioItem.areSame(items.get(i), other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** Whether shuffling one of the two would shuffle the other (they are one object). */
    public boolean sharesOrderWith(Playlist other) {
        return other != null && other.playOrder == playOrder;
    }

    /** Draws a new play order that starts with the current track. */
    public void shuffle() {
        shuffled = true;
        Collections.shuffle(playOrder);
        if (currentIndex >= 0) {
            playOrder.remove(Integer.valueOf(currentIndex));
            playOrder.add(0, currentIndex);
        }
    }

    /**
     * Moves to the next track in play order and returns its index. A finished track repeats
     * under ONE_TRACK; at the end the playlist wraps unless a track ended with repeat OFF, which
     * returns -1 and leaves the index as it was.
     */
    public int advance(AdvanceReason reason) {
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        boolean wrap = reason == AdvanceReason.MANUAL || repeatMode != RepeatMode.OFF;
        return step(1, wrap);
    }

    /** Moves to the previous track in play order (the first wraps to the last) and returns its index. */
    public int previous() {
        return step(-1, true);
    }

    private int step(int delta, boolean wrap) {
        int count = items.size();
        if (count == 0) {
            return -1;
        }
        if (order == PlaylistOrder.SHUFFLE && !shuffled) {
            shuffle();
        }
        int position = currentIndex < 0 ? (delta > 0 ? -1 : count) : positionOf(currentIndex);
        position += delta;
        if (position < 0 || position >= count) {
            if (!wrap) {
                return -1;
            }
            position = (position + count) % count;
        }
        currentIndex = order == PlaylistOrder.SHUFFLE ? playOrder.get(position) : position;
        return currentIndex;
    }

    private int positionOf(int index) {
        return order == PlaylistOrder.SHUFFLE ? playOrder.indexOf(index) : index;
    }

    private JSONObject toJson() throws JSONException {
        JSONArray tracks = new JSONArray();
        for (AudioItem item : items) {
            tracks.put(new JSONObject().put("title", item.title).put("artist", item.artist)
                    .put("album", item.album).put("year", item.year).put("genre", item.genre).put("uri", item.uri)
                    .put("description", item.description).put("type", item.type.name()));
        }
        return new JSONObject().put("id", id).put("name", name).put("activityClassName", activityClassName)
                .put("source", source.name()).put("order", order.name()).put("repeatMode", repeatMode.name())
                .put("currentIndex", currentIndex).put("artist", artist).put("artworkUrl", artworkUrl)
                .put("album", album).put("genre", genre).put("items", tracks);
    }

    private static Playlist fromJson(JSONObject json) throws JSONException {
        PlaylistBuilder builder = new PlaylistBuilder(null);
        builder.storageKey = optText(json, "id");
        builder.name = optText(json, "name");
        builder.activityClassName = optText(json, "activityClassName");
        builder.source = PlaylistSource.valueOf(json.getString("source"));
        builder.order = PlaylistOrder.valueOf(json.getString("order"));
        builder.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        builder.artist = optText(json, "artist");
        builder.artworkUrl = optText(json, "artworkUrl");
        builder.album = optText(json, "album");
        builder.genre = optText(json, "genre");
        JSONArray tracks = json.getJSONArray("items");
        for (int i = 0; i < tracks.length(); i++) {
            JSONObject t = tracks.getJSONObject(i);
            builder.items.add(new AudioItem(t.getString("title"), t.getString("artist"), t.getString("album"),
                    t.getString("year"), t.optString("genre"), t.getString("uri"), t.getString("description"),
                    AudioItem.TrackType.valueOf(t.getString("type"))));
        }
        Playlist playlist = builder.build();
        playlist.setCurrentIndex(json.getInt("currentIndex"));
        return playlist;
    }

    private static String optText(JSONObject json, String key) {
        return json.isNull(key) ? null : json.optString(key);
    }

    /**
     * Collects a playlist's settings and tracks. A screen sets the public fields and adds the
     * tracks of its arrays; the expander and the loader fill the rest.
     */
    public static class PlaylistBuilder {
        /** Becomes the playlist's id; its folder part names the asset folder. */
        public String storageKey;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public PlaylistOrder order = PlaylistOrder.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String activityClassName;
        String name;
        String artist;
        String artworkUrl;
        String album;
        String genre;
        final List<AudioItem> items = new ArrayList<>();

        /** The context is not kept; addTracks takes one of its own. */
        public PlaylistBuilder(Context context) {
        }

        /** Adds the arrays' tracks; feed entries are left to the expander. */
        public PlaylistBuilder addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes,
                int typesRes) {
            Resources res = context.getResources();
            String[] files = res.getStringArray(filesRes);
            String[] titles = res.getStringArray(titlesRes);
            String[] descriptions = res.getStringArray(descriptionsRes);
            String[] types = res.getStringArray(typesRes);
            for (int i = 0; i < files.length; i++) {
                AudioItem.TrackType type = AudioItem.TrackType.valueOf(types[i]);
                if (type != AudioItem.TrackType.FEED) {
                    items.add(entry(files, titles, descriptions, i, type));
                }
            }
            return this;
        }

        AudioItem entry(String[] files, String[] titles, String[] descriptions, int i, AudioItem.TrackType type) {
            return new AudioItem(titles[i], artist, album, "", genre, files[i], descriptions[i], type);
        }

        public Playlist build() {
            return new Playlist(this);
        }
    }

    /**
     * Writes a playlist to a JSON file in the app's private storage with its save time, and reads
     * it back in two steps: readFile (the file and its save time), then createPlaylist.
     */
    public static class PlaylistLoader {

        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /** Set to CANCELLED from another thread to drop the result. */
        public volatile LoaderState state = LoaderState.PENDING;
        /** Save time (epoch ms) of the file written or read. */
        public long timestamp;
        private final Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        /** Reads the file; a missing one throws FileNotFoundException, a malformed one IOException. */
        public void readFile(Context context, String filename) throws IOException {
            if (!start()) {
                return;
            }
            try {
                InputStream in = context.openFileInput(filename);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        bytes.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                json = new JSONObject(bytes.toString("UTF-8"));
                timestamp = json.getLong("savedTime");
            } catch (IOException e) {
                finish(LoaderState.FAILED);
                throw e;
            } catch (JSONException e) {
                finish(LoaderState.FAILED);
                throw new IOException(e);
            }
            finish(LoaderState.DONE);
        }

        /** The playlist of the file read by readFile, or null if none was read. */
        public Playlist createPlaylist(Context context) throws IOException {
            try {
                return json == null ? null : fromJson(json.getJSONObject("playlist"));
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException(e);
            }
        }

        /** Writes the playlist given to the constructor, stamped with the current time. */
        public void writeFile(Context context, String filename) throws IOException {
            if (!start()) {
                return;
            }
            try {
                long now = System.currentTimeMillis();
                byte[] data = new JSONObject().put("savedTime", now).put("playlist", playlist.toJson())
                        .toString().getBytes("UTF-8");
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(data);
                } finally {
                    out.close();
                }
                timestamp = now;
            } catch (IOException e) {
                finish(LoaderState.FAILED);
                throw e;
            } catch (JSONException e) {
                finish(LoaderState.FAILED);
                throw new IOException(e);
            }
            finish(LoaderState.DONE);
        }

        private boolean start() {
            if (isCancelled()) {
                return false;
            }
            state = LoaderState.RUNNING;
            return true;
        }

        private void finish(LoaderState end) {
            if (!isCancelled()) {
                state = end;
            }
        }
    }

    /**
     * Builds a playlist from a screen's arrays, replacing each feed entry with the feed's items
     * (its RSS enclosures) fetched over HTTP. cancel() may be called from another thread.
     */
    public static class PlaylistExpander {
        private static final String TAG = "PlaylistExpander";

        /** Playlist metadata; left empty, it is taken from the first feed. */
        public String artist;
        public String artworkUrl;
        public String album;
        public String genre;
        /** The screen that shows the expanded playlist. */
        public String activityClassName;
        private final String id;
        private final String name;
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;
        private volatile HttpURLConnection connection;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        /**
         * Stops the expansion, breaking off a feed being read. The disconnect is made under the
         * expander's lock so that it never overlaps the reader's own disconnect in readFeed.
         */
        public void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
            synchronized (this) {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        /** Adds the arrays' tracks in order; a feed that cannot be read adds nothing. */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (!isCancelled()) {
                state = PlaylistLoader.LoaderState.RUNNING;
            }
            PlaylistBuilder builder = new PlaylistBuilder(null);
            builder.storageKey = id;
            builder.name = name;
            builder.artist = artist;
            builder.artworkUrl = artworkUrl;
            builder.album = album;
            builder.genre = genre;
            builder.activityClassName = activityClassName;
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                AudioItem.TrackType type = AudioItem.TrackType.valueOf(types[i]);
                if (type != AudioItem.TrackType.FEED) {
                    builder.items.add(builder.entry(files, titles, descriptions, i, type));
                    continue;
                }
                try {
                    readFeed(files[i], builder);
                } catch (IOException | XmlPullParserException e) {
                    Log.w(TAG, "Feed not read: " + files[i], e);
                }
            }
            if (!isCancelled()) {
                state = PlaylistLoader.LoaderState.DONE;
            }
            return builder;
        }

        private void readFeed(String address, PlaylistBuilder builder) throws IOException, XmlPullParserException {
            HttpURLConnection c = (HttpURLConnection) new URL(address).openConnection();
            c.setConnectTimeout(15000);
            c.setReadTimeout(15000);
            connection = c;
            try {
                if (isCancelled()) {
                    return;
                }
                InputStream in = c.getInputStream();
                XmlPullParser parser = Xml.newPullParser();
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(in, null);
                String feedTitle = "";
                String feedAuthor = "";
                String title = "";
                String description = "";
                String author = "";
                String enclosure = null;
                boolean inItem = false;
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !isCancelled();
                        event = parser.next()) {
                    String tag = parser.getName();
                    if (event == XmlPullParser.END_TAG && "item".equals(tag)) {
                        if (enclosure != null) {
                            builder.items.add(new AudioItem(title, author.length() > 0 ? author
                                    : feedAuthor.length() > 0 ? feedAuthor : builder.artist, feedTitle, "", builder.genre,
                                    enclosure, description, AudioItem.TrackType.REMOTE_FILE));
                        }
                        inItem = false;
                    } else if (event != XmlPullParser.START_TAG) {
                        continue;
                    } else if ("item".equals(tag)) {
                        inItem = true;
                        title = description = author = "";
                        enclosure = null;
                    } else if ("enclosure".equals(tag)) {
                        enclosure = parser.getAttributeValue(null, "url");
                    } else if ("title".equals(tag) && inItem) {
                        title = parser.nextText();
                    } else if ("description".equals(tag) && inItem) {
                        description = parser.nextText();
                    } else if ("itunes:author".equals(tag) && inItem) {
                        author = parser.nextText();
                    } else if ("title".equals(tag) && feedTitle.length() == 0) {
                        feedTitle = parser.nextText();
                        builder.album = builder.album == null ? feedTitle : builder.album;
                    } else if ("itunes:author".equals(tag)) {
                        feedAuthor = parser.nextText();
                        builder.artist = builder.artist == null ? feedAuthor : builder.artist;
                    } else if ("itunes:image".equals(tag) && !inItem && builder.artworkUrl == null) {
                        builder.artworkUrl = parser.getAttributeValue(null, "href");
                    } else if ("category".equals(tag) && !inItem && builder.genre == null) {
                        builder.genre = parser.nextText();
                    }
                }
                in.close();
            } catch (RuntimeException e) {
                // HttpURLConnection is not thread-safe. On the JVM a disconnect() from cancel() on
                // another thread can make getInputStream() fail with a NullPointerException, not an
                // IOException. Once cancelled, that is the break-off cancel() asked for.
                if (!isCancelled()) {
                    throw e;
                }
            } finally {
                synchronized (this) {
                    connection = null;
                }
                c.disconnect();
            }
        }
    }
}

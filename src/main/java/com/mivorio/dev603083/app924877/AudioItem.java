package com.mivorio.dev603083.app924877;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Immutable, so playlists on different threads can share it.
 */
public final class AudioItem implements Parcelable {

    /**
     * Where a track's uri points. FEED entries only appear in a screen's arrays: the expander
     * replaces each one with the feed's items.
     */
    public enum TrackType {
        ASSET, LOCAL_FILE, REMOTE_FILE, LIVE_STREAM, FEED;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", "", "", "", "", TrackType.LOCAL_FILE);

    public final String title;
    public final String artist;
    public final String album;
    public final String year;
    public final String genre;
    /** Asset path relative to the playlist's folder, file path or URL. */
    public final String uri;
    public final String description;
    public final TrackType type;

    AudioItem(String title, String artist, String album, String year, String genre, String uri, String description,
            TrackType type) {
        this.title = text(title);
        this.artist = text(artist);
        this.album = text(album);
        this.year = text(year);
        this.genre = text(genre);
        this.uri = text(uri);
        this.description = text(description);
        this.type = type;
    }

    private static String text(String value) {
        return value == null ? "" : value;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    public boolean isRemote() {
        return type == TrackType.REMOTE_FILE || type == TrackType.LIVE_STREAM;
    }

    /** Whether a share of this track should carry its address: only remote ones can be opened elsewhere. */
    public boolean shouldShareUri() {
        return isRemote();
    }

    /** The same track: same kind and same address. */
    public boolean isSameAs(AudioItem other) {
        return other != null && type == other.type && uri.equals(other.uri);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == b || a != null && a.isSameAs(b);
    }

    /** The shared item that stands for "no track". */
    public static AudioItem emptyItem() {
        return EMPTY;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(genre);
        out.writeString(uri);
        out.writeString(description);
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in.readString(), in.readString(), in.readString(), in.readString(), in.readString(),
                    in.readString(), in.readString(), TrackType.valueOf(in.readString()));
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}

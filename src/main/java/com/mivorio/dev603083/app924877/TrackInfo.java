package com.mivorio.dev603083.app924877;

/**
 * The tags of a track that its info dialog shows.
 */
final class TrackInfo {
    final String artist;
    final String album;
    final String year;

    TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}

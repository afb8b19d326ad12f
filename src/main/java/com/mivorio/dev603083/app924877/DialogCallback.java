package com.mivorio.dev603083.app924877;

/**
 * Told a track's tags once a tag reader has read them, on the UI thread.
 */
interface DialogCallback {
    void onTrackInfo(TrackInfo trackInfo);
}

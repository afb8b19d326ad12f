package com.mivorio.dev603083.app924877;

import android.content.Context;

/**
 * Status of a SHOUTcast station as its status page reports it.
 */
public final class StreamInfo {
    private static final StreamInfo EMPTY = new StreamInfo();

    public int currentListeners;
    public int serverStatus;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    String songTitle = "";

    /** The one instance that stands for "no status". */
    public static StreamInfo empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }

    /** The status as lines of text: on or off air, listeners, peak, maximum and bitrate. */
    String describe(Context context) {
        if (this == EMPTY) {
            return "";
        }
        return context.getString(serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                + "\n" + context.getString(R.string.metadata_current_listeners, currentListeners, uniqueListeners)
                + "\n" + context.getString(R.string.metadata_peak_listeners, peakListeners)
                + "\n" + context.getString(R.string.metadata_max_listeners, maxListeners)
                + "\n" + context.getString(R.string.metadata_bitrate, bitrate);
    }
}

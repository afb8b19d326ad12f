package com.mivorio.dev603083.app924877;

import android.content.Context;

/**
 * Audio settings the screens read.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /** The player the screens drive; STREAM is the only one there is. */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}

package com.mivorio.dev603083.app924877;

import android.widget.Toast;

final class Audio529528$19 implements Runnable {

    final Audio529528 audio;

    Audio529528$19(Audio529528 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. No track info dialog is shown on this path.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}

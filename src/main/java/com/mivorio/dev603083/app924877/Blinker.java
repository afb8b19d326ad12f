/*
 * Repeats a tick on the main thread: each run calls the tick, then schedules itself again 500 ms
 * later.
 */
package com.mivorio.dev603083.app924877;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the UI thread twice a second from start() until stop().
 */
public final class Blinker {
    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable loop;

    public Blinker(final Runnable tick) {
        loop = new Runnable() {
            @Override
            public void run() {
                tick.run();
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        };
    }

    public void start() {
        // Removing first keeps at most one loop, so calling start twice does not double the rate;
        // the first tick runs on the next main-loop pass.
        handler.removeCallbacks(loop);
        handler.post(loop);
    }

    public void stop() {
        handler.removeCallbacks(loop);
    }
}

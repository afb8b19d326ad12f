package com.mivorio.dev603083.app924877;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * A full-screen ad. While it shows, audio that plays is paused: the subclass asks AudioService to
 * pause and keeps the item that the service reports paused, to resume it when the ad closes.
 */
public abstract class InterstitialHelperBase {
    static final String ACTION_PAUSED = "com.mivorio.dev603083.app924877.broadcast.PAUSED";

    Context audioContext;
    AudioItem pausedAudioItem;
    boolean pausePending;
    boolean audioServiceExists;
    LocalBroadcastManager broadcastManager;

    private boolean receiverRegistered;

    /** Keeps the item of a PAUSED broadcast that answers this ad's pause; a late one is ignored. */
    private final BroadcastReceiver pausedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (pausePending) {
                pausedAudioItem = intent.getParcelableExtra("com.mivorio.dev603083.app924877.extra.AUDIO_ITEM");
                pausePending = false;
            }
        }
    };

    protected abstract int getAdType();

    protected abstract boolean isEnabled();

    protected abstract boolean load(Activity activity);

    protected abstract boolean isLoaded();

    protected abstract boolean show(Activity activity);

    protected abstract void release();

    protected void destroy() {
        release();
        unregisterPausedReceiver();
    }

    void registerPausedReceiver() {
        if (!receiverRegistered) {
            IntentFilter filter = new IntentFilter(ACTION_PAUSED);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastManager.registerReceiver(pausedReceiver, filter);
            receiverRegistered = true;
        }
    }

    void unregisterPausedReceiver() {
        if (receiverRegistered) {
            broadcastManager.unregisterReceiver(pausedReceiver);
            receiverRegistered = false;
        }
    }

    /** The ad was closed: whatever waited for it goes on, and the next showing needs a new load. */
    void notifyClosed() {
        AdHelper.onInterstitialClosed();
    }

    /** Nothing waits for a load: show() answers false until one succeeds, and AdHelper.refresh() tries again. */
    void notifyFailedToLoad() {
    }
}

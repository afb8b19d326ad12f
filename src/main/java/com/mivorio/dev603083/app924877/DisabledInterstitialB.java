/*
 * An interstitial helper that is always disabled: isEnabled, load, show and isLoaded all answer
 * false, getAdType is AdType.DISABLED, and release is empty, so nothing is ever loaded or shown.
 */
package com.mivorio.dev603083.app924877;

import android.app.Activity;

public final class DisabledInterstitialB extends InterstitialHelperBase {

    @Override
    protected final boolean isEnabled() {
        return false;
    }

    @Override
    protected final boolean load(Activity activity) {
        return false;
    }

    @Override
    protected final boolean show(Activity activity) {
        return false;
    }

    @Override
    protected final boolean isLoaded() {
        return false;
    }

    @Override
    protected final int getAdType() {
        return AdType.DISABLED;
    }

    @Override
    protected final void release() {
    }
}

/*
 * A NativeAdHelperBase implementation with no ad behind it: load and attach return false,
 * isEnabled is false, and getAdType reports AdType.DISABLED, so no native ad is ever placed.
 */
package com.mivorio.dev603083.app924877;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public final class NativeAdStub extends NativeAdHelperBase {
    @Override
    public final boolean load(Activity activity, ViewGroup placeholder, int screenWidth) {
        return false;
    }

    @Override
    protected final boolean attach(Activity activity, View splashView) {
        return false;
    }

    @Override
    protected final int getAdType() {
        return AdType.DISABLED;
    }

    @Override
    protected final boolean isEnabled() {
        return false;
    }
}

package com.mivorio.dev603083.app924877;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * An ad shown inside a screen's layout: load fills the placeholder, attach puts it on a splash view.
 */
public abstract class NativeAdHelperBase {

    public abstract boolean load(Activity activity, ViewGroup placeholder, int screenWidth);

    protected abstract boolean attach(Activity activity, View splashView);

    protected abstract int getAdType();

    protected abstract boolean isEnabled();
}

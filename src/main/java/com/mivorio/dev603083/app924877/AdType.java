package com.mivorio.dev603083.app924877;

/**
 * The kinds of ad network a helper reports through getAdType().
 */
public final class AdType {
    public static final int DISABLED = 0;
    public static final int ADMOB = 1;

    private AdType() {
    }
}

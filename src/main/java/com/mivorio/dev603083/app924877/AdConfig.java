package com.mivorio.dev603083.app924877;

/**
 * Which ad helper fills each place a screen keeps for ads.
 */
public final class AdConfig {

    public enum Placement {
        CONTENT(new NativeAdStub());

        final NativeAdHelperBase helper;

        Placement(NativeAdHelperBase helper) {
            this.helper = helper;
        }
    }

    private AdConfig() {
    }
}

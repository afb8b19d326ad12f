package com.mivorio.dev603083.app924877;

/**
 * The user's consent to personalized ads. The app never asks for it, so it is never given.
 */
public final class AdConsent {

    private AdConsent() {
    }

    static boolean canShowPersonalizedAds() {
        return false;
    }
}

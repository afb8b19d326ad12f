package com.mivorio.dev603083.app924877;

/**
 * Watches the audio cache for a screen; the screens hold a field of this type and never fill it.
 */
final class AudioCacheMonitor {
}

package com.dralalix.lagudjremixpalingviral;

/**
 * Where a track can be read: its file in the audio cache, or its URL.
 */
final class LookupResult {

    final String path;
    final boolean cached;

    LookupResult(String path, boolean cached) {
        this.path = path;
        this.cached = cached;
    }
}

package com.dralalix.lagudjremixpalingviral;

import android.content.Context;

import java.io.File;

/**
 * Finds where a track can be read: its downloaded file where the audio cache holds one, else its
 * URL. A track without a URL gives a result with no path: there is nothing to read.
 */
final class TrackLookup {

    /**
     * The audio cache is not connected yet, so it cannot say where the track is.
     */
    static final int ERROR_NO_CACHE = -1;
    /**
     * The track is not in the cache and there is no network to read its URL.
     */
    static final int ERROR_OFFLINE = -3;

    private TrackLookup() {
    }

    /**
     * Answers the callback at once; returns false where the lookup failed.
     */
    static boolean lookup(Context context, AudioCacheController cache, AudioItem item,
            Callbacks.ItemCallback callback) {
        if (item.url == null || item.url.length() == 0) {
            callback.onResult(new LookupResult(null, false));
            return true;
        }
        if (cache == null) {
            callback.onError(context.getString(R.string.audio_cache_not_ready), ERROR_NO_CACHE);
            return false;
        }
        if (cache.isDownloaded(item.url)) {
            String path = cache.getFilePath(item.url);
            if (new File(path).exists()) {
                callback.onResult(new LookupResult(path, true));
                return true;
            }
        }
        if (!NetworkUtils.isOnline()) {
            callback.onError(context.getString(R.string.track_offline), ERROR_OFFLINE);
            return false;
        }
        callback.onResult(new LookupResult(item.url, false));
        return true;
    }
}

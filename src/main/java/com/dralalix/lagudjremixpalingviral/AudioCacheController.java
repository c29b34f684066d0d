package com.dralalix.lagudjremixpalingviral;

import android.app.PendingIntent;

/**
 * The audio cache as a player screen and the track lookup use it.
 */
interface AudioCacheController {

    interface StatusListener {
        void onStatusChanged(String file, CacheItem.Status status);
    }

    void openCacheFile(String filename);

    boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean deleteCache(String key);

    boolean isDownloaded(String key);

    String getFilePath(String key);
}

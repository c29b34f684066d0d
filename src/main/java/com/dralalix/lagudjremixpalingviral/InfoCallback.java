package com.dralalix.lagudjremixpalingviral;

interface InfoCallback {
    /**
     * The track's tags, or null where it has none.
     */
    void onTrackInfo(TrackInfo info);
}

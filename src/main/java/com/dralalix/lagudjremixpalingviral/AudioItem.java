package com.dralalix.lagudjremixpalingviral;

import java.io.Serializable;

/**
 * One track of a playlist.
 */
final class AudioItem implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The track's name as the list shows it.
     */
    String title;
    /**
     * Where the track's file is: an http(s) URL, also the track's key in the audio cache.
     */
    String url;
    String description;
    String trackType;
    /**
     * The cover image, or null.
     */
    String coverUri;

    AudioItem(String url, String title, String description, String trackType) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }
}

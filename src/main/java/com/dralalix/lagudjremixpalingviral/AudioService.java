package com.dralalix.lagudjremixpalingviral;

/**
 * Told by the playlist managers about the playlists they load and expand.
 */
final class AudioService {

    /**
     * The playlist last handed to a hook.
     */
    private static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}

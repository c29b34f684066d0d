package com.dralalix.lagudjremixpalingviral;

import android.content.Intent;

/**
 * Player screen: its tracks, their info, downloads into the audio cache.
 */
public class Audioplayer_1582621051_0da3d4e1bd extends AudioPlayerActivity {

    @Override
    Class<?> getPlaylistManager() {
        return Audioplayer_1582621051_0da3d4e1bd_PlaylistManager.class;
    }

    @Override
    Intent createLoadIntent(String filename){
        return Audioplayer_1582621051_0da3d4e1bd_PlaylistManager.buildLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1582621051_0da3d4e1bd_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist){
        Audioplayer_1582621051_0da3d4e1bd_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    int[] getPlaylistArrays() {
        return new int[] {R.array.Audioplayer_1582621051_0da3d4e1bd_files, R.array.Audioplayer_1582621051_0da3d4e1bd_titles,
                R.array.Audioplayer_1582621051_0da3d4e1bd_descriptions, R.array.Audioplayer_1582621051_0da3d4e1bd_track_types};
    }

    /**
     * Kept by the lookup callback for codes -1 and -3.
     */
    String lookupError;

    String trackUrl;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackComment;
    String trackDescription;
    boolean trackInfoReady;

    @Override
    Callbacks.ItemCallback createItemCallback(AudioItem item) {
        return new Audioplayer_1582621051_0da3d4e1bd$16(this, item);
    }

    @Override
    String getLookupFailure() {
        return lookupError;
    }

    /**
     * Reads the tags of the track that the lookup found.
     */
    void onItemLookedUp(AudioItem item, LookupResult result) {
        readTrackInfo(result, new Audioplayer_1582621051_0da3d4e1bd$17(this, item), new Audioplayer_1582621051_0da3d4e1bd$18(this, item),
                new Audioplayer_1582621051_0da3d4e1bd$19(this));
    }

    /**
     * The lookup is over: its failure is forgotten and the info is not ready yet.
     */
    void dismissTrackInfoLookup() {
        lookupError = null;
        trackInfoReady = false;
    }

    void updateTrackFields() {
        showTrackFields(trackUrl, trackTitle, trackArtist, trackAlbum, null, trackComment,
                trackDescription);
    }

    /**
     * Dialog 2 is created again with the new fields.
     */
    void resetTrackDialog() {
        removeDialog(2);
    }
}

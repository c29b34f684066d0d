/*
 * Player screen that binds AudioPlayerActivity to its own playlist manager and resource arrays,
 * and fills the track info dialog. A lookup reports through TrackLookupCallback: a result goes to
 * onItemLookedUp, which hands readTrackInfo three handlers, while an offline or no-cache error
 * stores the message that getLookupFailure returns. TrackInfoCallback and ShowEmptyInfoTask both
 * remove dialog 3, clear the lookup state, fill the track fields, mark the info ready and show
 * dialog 2. ShowInfoErrorTask only removes dialog 3 and shows a toast.
 */
package com.dralalix.lagudjremixpalingviral;

import android.content.Intent;
import android.widget.Toast;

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
        // The order is files, titles, descriptions, track types, which is also the order in which
        // PlaylistExpander.addTracks takes its arrays.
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
        return new TrackLookupCallback(this, item);
    }

    @Override
    String getLookupFailure() {
        return lookupError;
    }

    /**
     * Reads the tags of the track that the lookup found.
     */
    void onItemLookedUp(AudioItem item, LookupResult result) {
        readTrackInfo(result, new TrackInfoCallback(this, item), new ShowEmptyInfoTask(this, item),
                new ShowInfoErrorTask(this));
    }

    /**
     * The lookup is over: its failure is forgotten and the info is not ready yet.
     */
    void dismissTrackInfoLookup() {
        lookupError = null;
        trackInfoReady = false;
    }

    void updateTrackFields() {
        // The fifth slot is always null here, because this screen keeps no value for it. The
        // item's description fills the last slot.
        showTrackFields(trackUrl, trackTitle, trackArtist, trackAlbum, null, trackComment,
                trackDescription);
    }

    /**
     * Dialog 2 is created again with the new fields.
     */
    void resetTrackDialog() {
        removeDialog(2);
    }

    static final class TrackLookupCallback implements Callbacks.ItemCallback {

        final Audioplayer_1582621051_0da3d4e1bd activity;

        final AudioItem item;

        TrackLookupCallback(Audioplayer_1582621051_0da3d4e1bd activity, AudioItem item) {
            this.activity  = activity;
            this.item = item;
        }

        @Override
        public final void onResult(LookupResult result) {
            activity.onItemLookedUp(item,result);
        }

        @Override
        public final void onError(String errorMessage, int code) {
            // Any other code leaves lookupError as it was, so an earlier message stays until
            // dismissTrackInfoLookup clears it.
            if (code == TrackLookup.ERROR_OFFLINE || code == TrackLookup.ERROR_NO_CACHE) {
                activity.lookupError = errorMessage;
            }
        }
    }

    static final class TrackInfoCallback implements InfoCallback {

        final Audioplayer_1582621051_0da3d4e1bd activity;

        final AudioItem item;

        TrackInfoCallback(Audioplayer_1582621051_0da3d4e1bd activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            // dismissTrackInfoLookup sets trackInfoReady to false before the fields are filled and
            // true only after they reach the views. resetTrackDialog then removes dialog 2, so
            // showDialog builds it again from these fields.
            activity.removeDialog(3);
            activity.dismissTrackInfoLookup();
            activity.trackUrl = item.url;
            // With no tags, the fields become empty strings rather than keeping the previous
            // track's values.
            if (trackInfo != null) {
                activity.trackTitle = trackInfo.title;
                activity.trackArtist = trackInfo.artist;
                activity.trackAlbum = trackInfo.album;
            } else {
                activity.trackTitle = "";
                activity.trackArtist = "";
                activity.trackAlbum = "";
            }
            // The comment is always empty, and the description comes from the playlist item, not
            // from the tags.
            activity.trackComment = "";
            activity.trackDescription = item.description;
            activity.updateTrackFields();
            activity.trackInfoReady = true;
            activity.resetTrackDialog();
            activity.showDialog(2);
        }
    }

    static final class ShowEmptyInfoTask implements Runnable {

        final Audioplayer_1582621051_0da3d4e1bd activity;

        final AudioItem item;

        ShowEmptyInfoTask(Audioplayer_1582621051_0da3d4e1bd activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run() {
            // This matches onTrackInfo with null info, except that resetTrackDialog runs before
            // the fields are set. Either way, dialog 2 is removed before showDialog runs.
            activity.removeDialog(3);
            activity.dismissTrackInfoLookup();
            activity.resetTrackDialog();
            activity.trackUrl = item.url;
            activity.trackTitle = "";
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackComment = "";
            activity.trackDescription = item.description;
            activity.updateTrackFields();
            activity.trackInfoReady = true;
            activity.showDialog(2);
        }
    }

    static final class ShowInfoErrorTask implements Runnable {

        final Audioplayer_1582621051_0da3d4e1bd activity;

        ShowInfoErrorTask(Audioplayer_1582621051_0da3d4e1bd activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            // lookupError and trackInfoReady are left untouched, and dialog 2 is not shown.
            activity.removeDialog(3);
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}

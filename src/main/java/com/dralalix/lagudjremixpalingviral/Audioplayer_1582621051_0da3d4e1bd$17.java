package com.dralalix.lagudjremixpalingviral;

final class Audioplayer_1582621051_0da3d4e1bd$17 implements InfoCallback {

    final Audioplayer_1582621051_0da3d4e1bd activity;

    final AudioItem item;

    Audioplayer_1582621051_0da3d4e1bd$17(Audioplayer_1582621051_0da3d4e1bd activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.dismissTrackInfoLookup();
        activity.trackUrl = item.url;
        // A null result clears title, artist and album to empty strings, so values from an earlier
        // track are not shown.
        if (trackInfo != null) {
            activity.trackTitle = trackInfo.title;
            activity.trackArtist = trackInfo.artist;
            activity.trackAlbum = trackInfo.album;
        } else {
            activity.trackTitle = "";
            activity.trackArtist = "";
            activity.trackAlbum = "";
        }
        activity.trackComment = "";
        activity.trackDescription = item.description;
        activity.updateTrackFields();
        // Marked ready only after the fields are filled and just before dialog 2 is shown.
        activity.trackInfoReady = true;
        activity.resetTrackDialog();
        activity.showDialog(2);
    }
}

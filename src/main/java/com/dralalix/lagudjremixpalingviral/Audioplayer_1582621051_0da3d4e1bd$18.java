package com.dralalix.lagudjremixpalingviral;

final class Audioplayer_1582621051_0da3d4e1bd$18 implements Runnable {

    final Audioplayer_1582621051_0da3d4e1bd activity;

    final AudioItem item;

    Audioplayer_1582621051_0da3d4e1bd$18(Audioplayer_1582621051_0da3d4e1bd activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.dismissTrackInfoLookup();
        // This resets the dialog before filling the fields, and uses empty strings for all lookup
        // fields, taking only url and description from the item.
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

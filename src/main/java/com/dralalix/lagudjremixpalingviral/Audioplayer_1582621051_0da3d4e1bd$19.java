package com.dralalix.lagudjremixpalingviral;

import android.widget.Toast;

final class Audioplayer_1582621051_0da3d4e1bd$19 implements Runnable {

    final Audioplayer_1582621051_0da3d4e1bd activity;

    Audioplayer_1582621051_0da3d4e1bd$19(Audioplayer_1582621051_0da3d4e1bd activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        // Only dialog 3 is removed here. The track fields and trackInfoReady keep their previous
        // values.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

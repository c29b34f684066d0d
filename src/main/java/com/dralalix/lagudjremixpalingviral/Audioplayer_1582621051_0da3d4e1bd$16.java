package com.dralalix.lagudjremixpalingviral;

final class Audioplayer_1582621051_0da3d4e1bd$16 implements Callbacks.ItemCallback {

    final Audioplayer_1582621051_0da3d4e1bd activity;

    final AudioItem item;

    Audioplayer_1582621051_0da3d4e1bd$16(Audioplayer_1582621051_0da3d4e1bd activity, AudioItem item) {
        this.activity  = activity;
        this.item = item;
    }

    @Override
    public final void onResult(LookupResult result) {
        activity.onItemLookedUp(item,result);
    }

    @Override
    public final void onError(String errorMessage, int code) {
        // Only codes -3 and -1 store the message. Any other error code is ignored here.
        if (code == -3 || code == -1) {
            activity.lookupError = errorMessage;
        }
    }
}

package com.dralalix.lagudjremixpalingviral;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this project: it shows no ad and leaves the
 * content-ad place empty.
 */
final class AdHelper {

    private AdHelper() {
    }

    static void showContentAd(Activity activity, LinearLayout layout) {
    }

    static void refresh() {
    }
}

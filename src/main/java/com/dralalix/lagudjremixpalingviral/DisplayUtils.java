/*
 * Reads two facts from a context's resources: whether the screen's size class is large or bigger,
 * and the display width in pixels.
 */
package com.dralalix.lagudjremixpalingviral;

import android.content.Context;
import android.content.res.Configuration;

final class DisplayUtils {

    private DisplayUtils() {
    }

    static boolean isLargeScreen(Context context) {
        // The mask keeps only the size bits, so an xlarge screen also passes the large test.
        int size = context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}

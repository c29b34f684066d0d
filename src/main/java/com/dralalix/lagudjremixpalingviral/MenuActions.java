package com.dralalix.lagudjremixpalingviral;

import android.app.Activity;
import android.content.Intent;
import android.view.MenuItem;

final class MenuActions {

    private MenuActions() {
    }

    /**
     * Handles the dashboard options menu and the action bar's Up item; false for other items.
     */
    static boolean handleOptionsItem(Activity activity, MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home || id == R.id.dashboard) {
            // Back to the dashboard, closing the screens above it.
            Intent intent = new Intent(activity, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            activity.startActivity(intent);
            return true;
        }
        return false;
    }
}

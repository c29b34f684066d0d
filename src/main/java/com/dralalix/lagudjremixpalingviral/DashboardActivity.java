package com.dralalix.lagudjremixpalingviral;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * Base class for dashboard activities with a share action and an optional content ad.
 */
public abstract class DashboardActivity extends AndromoRecyclerActivity {

    /**
     * Index of this activity among the dashboard's activities, or -1 if it is not one of them.
     */
    int activityIndex = -1;

    private ImageView bannerImage;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With a hidden action bar, the index lookup is skipped and activityIndex stays -1.
        if (isActionBarHidden()) {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(false);
            }
        } else if (activityIndex == -1) {
            // Find this activity by comparing its class name with [package name].[activity name].
            final String[] activityNames = getActivityNames();
            final String activityName =  getClass().getName();
            final String activityPrefix = getPackageName() + '.';
            // These locals shadow the field, which is assigned only after the loop.
            int activityIndex = 0, activityCount = activityNames.length;
            for (; activityIndex < activityCount; activityIndex++) {
                if (activityName.equals(activityPrefix + activityNames[activityIndex])) {
                    break;
                }
            }
            if (activityIndex == activityCount) {
                // Not one of the dashboard's activities.
                this.activityIndex = -1;
            } else {
                this.activityIndex = activityIndex;
            }
        }
        if (isContentAdEnabled()) {
            // When ads are enabled, the content view must already contain a LinearLayout with this
            // ID, or the ad call receives the wrong view.
            final LinearLayout rootLayout = findViewById(R.id.contentAdLayout);
            AdHelper.showContentAd(this, rootLayout);
        }
        AdHelper.refresh();
    }

    /**
     * Returns true if the activity should display a content ad in the LinearLayout with ID
     * R.id.contentAdLayout.
     */
    protected abstract boolean isContentAdEnabled();

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        if (menuInflater != null)
            menuInflater.inflate(R.menu.dashboard_options_menu, menu);
        // Added after inflation and always shown in the action bar.
        MenuItem shareItem = menu.add(0, R.id.share, 0, R.string.options_menu_share);
        if (shareItem != null) {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Returns true if this activity's action bar should be changed instead of looking up
     * the activity's index.
     */
    protected abstract boolean isActionBarHidden();

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (bannerImage != null) {
            bannerImage.setImageDrawable(null);
            bannerImage.setBackgroundDrawable(null);
            bannerImage = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.share) {
            startActivity(ShareIntents.createShareIntent(this));
            return true;
        } else {
            // Items MenuActions does not handle fall through to the superclass.
            return MenuActions.handleOptionsItem(this, item)
                    || super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}

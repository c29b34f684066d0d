/*
 * Drives the launcher activity through Robolectric and checks the dashboard's rows, its options
 * menu, the share chooser, the store links and the column grid. launch() resolves the manifest's
 * launch intent to its class and sets the activity up, and list() finds its RecyclerView; both are
 * static so PlayerTest opens screens the same way. ShareIntents.amazonAppstore and
 * alternateStoreLink are static and outlive a test, so @After puts them back to Google Play with
 * no alternate link.
 */
package com.dralalix.lagudjremixpalingviral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    private static final String PLAY_LINK = "details?id=com.dralalix.lagudjremixpalingviral";

    static Activity launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The launcher class comes from the manifest's launch intent, not from a named class, and
        // is built with that intent.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start and resume until it is visible, so the
        // list has child rows to read.
        return Robolectric.buildActivity(launcher, intent).setup().get();
    }

    static RecyclerView list(Activity activity) {
        return activity.findViewById(R.id.recycler_view);
    }

    @After
    public void resetStoreSettings() {
        ShareIntents.amazonAppstore = false;
        ShareIntents.alternateStoreLink = null;
    }

    @Test
    public void launcherShowsTheSixEntriesAndTheAdPlace() throws Exception {
        Activity activity = launch();
        RecyclerView list = list(activity);
        String[] labels = activity.getResources().getStringArray(R.array.dashboard_labels);
        // Six rows; each row is a TextView whose text is the label at its position.
        assertEquals(6, list.getChildCount());
        for (int i = 0; i < labels.length; i++) {
            assertEquals(labels[i], ((TextView) list.getChildAt(i)).getText().toString());
        }
        assertNotNull(activity.findViewById(R.id.contentAdLayout));
    }

    @Test
    public void shareStartsAChooserForTheAppsLink() throws Exception {
        Activity activity = launch();
        shadowOf(activity).clickMenuItem(R.id.share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The chooser wraps the ACTION_SEND intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("play.google.com/store/apps/" + PLAY_LINK));
    }

    @Test
    public void optionsMenuReturnsToTheDashboardAndLetsOtherItemsFallThrough() throws Exception {
        Activity activity = launch();
        shadowOf(activity).clickMenuItem(R.id.dashboard);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        // CLEAR_TOP brings an existing MainActivity forward and clears what is above it.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        // An unhandled id gives false and starts nothing.
        assertFalse(activity.onOptionsItemSelected(new RoboMenuItem(12345)));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void storeEntriesOpenTheMarketLinkOrTheWebLink() throws Exception {
        Activity activity = launch();
        list(activity).getChildAt(4).performClick();
        assertEquals("market://" + PLAY_LINK,
                shadowOf(activity).getNextStartedActivity().getData().toString());

        // No market app: the web link opens.
        Application app = RuntimeEnvironment.getApplication();
        // With checkActivities(true), starting an intent that no activity resolves fails. Only the
        // web link gets a ResolveInfo, so the market link fails and the web link opens.
        shadowOf(app).checkActivities(true);
        String web = "http://play.google.com/store/apps/" + PLAY_LINK;
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse(web)), new ResolveInfo());
        list(activity).getChildAt(4).performClick();
        assertEquals(web, shadowOf(activity).getNextStartedActivity().getData().toString());
    }

    @Test
    public void amazonAndAlternateStoresGetTheirOwnLinks() throws Exception {
        Activity activity = launch();
        ShareIntents.amazonAppstore = true;
        new Googleplay_1585120824_889ca75539().runIntent(activity);
        assertEquals("amzn://apps/com.dralalix.lagudjremixpalingviral.more",
                shadowOf(activity).getNextStartedActivity().getData().toString());

        ShareIntents.amazonAppstore = false;
        ShareIntents.alternateStoreLink = "https://store.example.com/app/%s";
        new Googleplay_1585120824_889ca75539().runIntent(activity);
        assertEquals("https://store.example.com/app/com.dralalix.lagudjremixpalingviral.more",
                shadowOf(activity).getNextStartedActivity().getData().toString());
    }

    @Test
    public void aLinkThatCannotOpenShowsTheMessage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String message = app.getString(R.string.unable_to_open_market_link);
        // A sub-link without a package name, under the Amazon Appstore.
        final Resources real = app.getResources();
        Context noPackage = new ContextWrapper(app) {
            @Override
            public Context getApplicationContext() {
                // Returns the wrapper, so code that moves to the application context still reads
                // the replaced sublink string.
                return this;
            }

            @Override
            public Resources getResources() {
                // Fresh Resources over the real assets; only the sublink string id gives a
                // different value.
                return new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
                    @Override
                    public String getString(int id) {
                        return id == R.string.Googleplay_1582621465_5bc1998a98_sublink
                                ? "developer?name=dralalix" : super.getString(id);
                    }
                };
            }
        };
        ShareIntents.amazonAppstore = true;
        // Under Amazon this link cannot be built, so the toast shows and no activity starts.
        new Googleplay_1582621465_5bc1998a98().runIntent(noPackage);
        assertEquals(message, ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());

        // Google Play with neither a market app nor a browser.
        ShadowToast.reset();
        ShareIntents.amazonAppstore = false;
        // Nothing resolves and no ResolveInfo is added, so both the market and the web link fail.
        shadowOf(app).checkActivities(true);
        new Googleplay_1582621465_5bc1998a98().runIntent(app);
        assertEquals(message, ShadowToast.getTextOfLatestToast());
    }

    @Test
    @Config(qualifiers = "w1200dp-h800dp-xlarge-mdpi")
    public void gridColumnsFollowTheListWidthOnALargeScreen() throws Exception {
        Activity activity = launch();
        RecyclerView list = list(activity);
        ColumnGridLayoutManager grid = (ColumnGridLayoutManager) list.getLayoutManager();
        // Target column 1200 / 2 = 600: 1800 / 2 = 900, 1800 / 3 = 600, then 450 stops the search.
        list.layout(0, 0, 1800, 100);
        // Asked with a minimum of 2 columns, the search ends at 3.
        assertEquals(3, grid.computeSpanCount(2));

        // Attached at zero width, the count is computed after the first layout.
        RecyclerView fresh = new RecyclerView(activity);
        // 2 is the starting span count, kept until the list has a width.
        ColumnGridLayoutManager freshGrid = new ColumnGridLayoutManager(activity, 2);
        fresh.setLayoutManager(freshGrid);
        ((ViewGroup) list.getParent()).addView(fresh, new ViewGroup.LayoutParams(0, 0));
        assertEquals(2, freshGrid.getSpanCount());
        fresh.layout(0, 0, 1800, 100);
        fresh.getViewTreeObserver().dispatchOnGlobalLayout();
        // After a layout at 1800 and a global layout pass, the count reaches 3, as for the list
        // above.
        assertEquals(3, freshGrid.getSpanCount());

        // Attached again at the same width, the count starts from the minimum again.
        ((ViewGroup) list.getParent()).removeView(fresh);
        ((ViewGroup) list.getParent()).addView(fresh);
        assertEquals(3, freshGrid.getSpanCount());
    }

    @Test
    public void theListGetsItsAdapterBackWhenAttachedAgain() throws Exception {
        RecyclerView list = list(launch());
        ViewGroup parent = (ViewGroup) list.getParent();
        // Detaching the list drops its adapter.
        parent.removeView(list);
        assertNull(list.getAdapter());
        parent.addView(list, 0);
        // Attached again, the list has an adapter with six items.
        assertEquals(6, list.getAdapter().getItemCount());
    }
}

/*
 * Opens the player screens from the dashboard as a user would and checks their track lists, the
 * track info dialog, the lookup error messages and a download and delete through the cache.
 * @Before builds one AudioCacheService and registers its binder for bindService, so every screen
 * connects to that instance. @After pauses, stops and destroys every opened screen and then the
 * service, so no LocalBroadcastManager receiver survives, and it empties the cache directory.
 * Helpers reuse DashboardTest.launch and list and AudioCacheTest.runStarted, idle and await. Track
 * tags are served through ShadowMediaMetadataRetriever, keyed by the data source of each track's
 * URL.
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
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The one cache service the screens bind to; destroyed after each test.
     */
    private AudioCacheService cache;

    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();

    @Before
    public void bindTheAudioCache() {
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // Robolectric answers bindService for this component with this binder.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
    }

    /**
     * LocalBroadcastManager outlives the test: so may no receiver of it.
     */
    @After
    public void closeTheScreensAndClearTheCache() {
        for (ActivityController<? extends Activity> screen : screens) {
            // Taking each screen through pause, stop and destroy lets it unregister its receivers.
            screen.pause().stop().destroy();
        }
        cache.onDestroy();
        // The directory the cache writes into, emptied so that no download carries over to the
        // next test.
        File[] files = new File(System.getProperty("java.io.tmpdir"), "audio_cache").listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            files[i].delete();
        }
    }

    /**
     * Opens the dashboard's entry, as a user would, and lets the screen's services run.
     */
    private AudioPlayerActivity openScreen(int entry) throws Exception {
        Activity dashboard = DashboardTest.launch();
        // entry is the row index on the dashboard; the tests here use rows 0 to 3.
        DashboardTest.list(dashboard).getChildAt(entry).performClick();
        Intent intent = shadowOf(dashboard).getNextStartedActivity();
        // The screen class comes from the intent the dashboard started.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        screens.add(controller);
        AudioPlayerActivity screen = (AudioPlayerActivity) controller.setup().get();
        // Runs the services the screen started, such as saving its playlist, before the list is
        // read.
        AudioCacheTest.runStarted();
        layOut(screen);
        return screen;
    }

    private static RecyclerView layOut(Activity screen) {
        RecyclerView list = DashboardTest.list(screen);
        // Measured at exactly 480 × 800 and laid out, so RecyclerView creates row children;
        // without a size there would be none to read.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Asks for the first track's info and waits, bounded, for the tags to be read.
     */
    private static Dialog trackInfo(Activity screen) throws Exception {
        layOut(screen).getChildAt(0).findViewById(R.id.track_info).performClick();
        // Polls up to 500 rounds of 10 ms, about 5 s, while the dialog with id 3 is shown, idling
        // the main looper each round.
        for (int i = 0; i < 500 && shadowOf(screen).getDialogById(3) != null; i++) {
            Thread.sleep(10);
            AudioCacheTest.idle();
        }
        assertNull(shadowOf(screen).getDialogById(3));
        // The dialog with id 2; the tests take its views, and where the read failed they read the
        // toast instead.
        return shadowOf(screen).getDialogById(2);
    }

    private static void tags(String url, String title, String artist, String album, String year) {
        // The source must match the one the screen reads: the same URL with empty headers.
        DataSource source = DataSource.toDataSource(url, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
    }

    private String[] array(String screen, String kind) {
        // Looks up an array by the name screen + "_" + kind, for example
        // Audioplayer_1582621051_0da3d4e1bd_files.
        return app.getResources().getStringArray(
                app.getResources().getIdentifier(screen + "_" + kind, "array", app.getPackageName()));
    }

    @Test
    public void eachScreenListsItsPlaylistsTracks() throws Exception {
        for (int entry = 0; entry < 4; entry++) {
            AudioPlayerActivity screen = openScreen(entry);
            String name = screen.getClass().getSimpleName();
            String[] titles = array(name, "titles");
            RecyclerView list = layOut(screen);
            // One row per title, in order.
            assertEquals(titles.length, list.getChildCount());
            for (int i = 0; i < titles.length; i++) {
                assertEquals(titles[i], text(list.getChildAt(i), R.id.track_title));
            }
            // The expanded playlist was saved: the screen loads it the next time.
            assertTrue(app.getFileStreamPath(name + ".playlist").exists());
        }
        // Up returns to the dashboard.
        Activity screen = screens.get(3).get();
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals(MainActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void trackInfoOfScreen1582620603ShowsTheTagsAndTheCover() throws Exception {
        Audioplayer_1582620603_a8decf84e9 screen = (Audioplayer_1582620603_a8decf84e9) openScreen(1);
        String url = array("Audioplayer_1582620603_a8decf84e9", "files")[0];
        tags(url, "Tag title", "Artist A", "Album B", "2020");
        View info = trackInfo(screen).findViewById(R.id.info_heading).getRootView();
        // The heading shows the playlist's title, not the tag title.
        assertEquals(array("Audioplayer_1582620603_a8decf84e9", "titles")[0], text(info, R.id.info_heading));
        assertEquals("Artist: Artist A", text(info, R.id.info_artist));
        assertEquals("Album: Album B", text(info, R.id.info_album));
        assertEquals("Year: 2020", text(info, R.id.info_year));
        // Glide reads GlideConfiguration from the manifest and shows the cover.
        ImageView cover = info.findViewById(R.id.info_cover);
        assertEquals(View.VISIBLE, cover.getVisibility());
        // The cover loads asynchronously, so await idles until the view has a drawable.
        AudioCacheTest.await(() -> cover.getDrawable() != null);
        assertNotNull(cover.getDrawable());
        // decodeFormat is read from Glide's private field by reflection.
        assertEquals(DecodeFormat.PREFER_ARGB_8888, ReflectionHelpers.getField(Glide.get(app), "decodeFormat"));
    }

    @Test
    public void trackInfoOfScreen1582621051ShowsTheTags() throws Exception {
        Activity screen = openScreen(2);
        // The year is null here; this screen shows a title line, which is checked in its place.
        tags(array("Audioplayer_1582621051_0da3d4e1bd", "files")[0], "Tag title", "Artist A", "Album B", null);
        View info = trackInfo(screen).findViewById(R.id.info_heading).getRootView();
        assertEquals("Title: Tag title", text(info, R.id.info_title));
        assertEquals("Artist: Artist A", text(info, R.id.info_artist));
        assertEquals("Album: Album B", text(info, R.id.info_album));
    }

    @Test
    public void trackInfoOfScreen1591085285ShowsTheTags() throws Exception {
        Activity screen = openScreen(3);
        tags(array("Audioplayer_1591085285_09eac932d5", "files")[0], "Tag title", "Artist A", "Album B", null);
        View info = trackInfo(screen).findViewById(R.id.info_heading).getRootView();
        assertEquals(array("Audioplayer_1591085285_09eac932d5", "titles")[0], text(info, R.id.info_heading));
        assertEquals("Title: Tag title", text(info, R.id.info_title));
        assertEquals("Artist: Artist A", text(info, R.id.info_artist));
        assertEquals("Album: Album B", text(info, R.id.info_album));
    }

    @Test
    public void aTrackWithoutTagsGivesEmptyFieldsAndAFailedReadGivesTheToast() throws Exception {
        Activity screen = openScreen(3);
        View info = trackInfo(screen).findViewById(R.id.info_heading).getRootView();
        // No tags were added for this track, so the artist text is empty.
        assertEquals("", text(info, R.id.info_artist));
        // The empty artist row is hidden.
        assertEquals(View.GONE, info.findViewById(R.id.info_artist).getVisibility());

        // The retriever now throws for this source, so the next read fails and a toast replaces
        // the dialog.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(
                array("Audioplayer_1591085285_09eac932d5", "files")[0], new HashMap<String, String>()),
                new IllegalArgumentException("unreadable"));
        trackInfo(screen);
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void lookupErrorsMinusOneAndMinusThreeKeepTheirMessage() throws Exception {
        Audioplayer_1582621051_0da3d4e1bd screen = (Audioplayer_1582621051_0da3d4e1bd) openScreen(2);
        // This item is never fetched: a lookup with a null cache fails before any network check.
        AudioItem item = new AudioItem("http://localhost:8000/audio/x.mp3", "x", "", "mp3");
        // The callback keeps the message in lookupError for codes -1 and -3 only.
        Callbacks.ItemCallback callback = screen.createItemCallback(item);

        // -1: the audio cache is not connected.
        assertFalse(TrackLookup.lookup(screen, null, item, callback));
        assertEquals(app.getString(R.string.audio_cache_not_ready), screen.lookupError);

        // -3: offline, and the track is not in the cache.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        // trackInfo looks up the first track, which is not in the cache, so with no network lookup
        // answers ERROR_OFFLINE.
        trackInfo(screen);
        assertEquals(app.getString(R.string.track_offline), ShadowToast.getTextOfLatestToast());
        assertEquals(app.getString(R.string.track_offline), screen.lookupError);

        // Another code keeps nothing.
        screen.lookupError = null;
        // -2 is neither of the two kept codes.
        callback.onError("other", -2);
        assertNull(screen.lookupError);
    }

    @Test
    public void aTrackDownloadsFromTheScreenAndIsDeletedAgain() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // The local server gives the track four bytes served as audio/mpeg.
        server.createContext("/remix.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 4);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[] {1, 2, 3, 4});
            }
        });
        server.start();
        try {
            String url = "http://localhost:" + server.getAddress().getPort() + "/remix.mp3";
            // A saved playlist whose track is on the local server.
            Playlist playlist = new Playlist("Audioplayer_1582619597_ed5efdcb1e");
            playlist.tracks.add(new AudioItem(url, "Remix", "", "mp3"));
            Audioplayer_1582619597_ed5efdcb1e_PlaylistManager.setCurrentPlaylist(playlist);
            // The playlist is saved through the PlaylistManager's SAVE action under the screen's
            // file name, so screen 0 loads it in place of its own list.
            app.startService(new Intent(
                    "com.dralalix.lagudjremixpalingviral.Audioplayer_1582619597_ed5efdcb1e.PlaylistManager.action.SAVE",
                    null, app, Audioplayer_1582619597_ed5efdcb1e_PlaylistManager.class)
                    .putExtra("com.dralalix.lagudjremixpalingviral.PlaylistManager.extra.FILENAME",
                            "Audioplayer_1582619597_ed5efdcb1e.playlist"));
            AudioCacheTest.runStarted();

            AudioPlayerActivity screen = openScreen(0);
            View row = layOut(screen).getChildAt(0);
            assertEquals("Remix", text(row, R.id.track_title));
            row.findViewById(R.id.track_download).performClick();
            // The download button queued the download; runStarted runs the downloader.
            AudioCacheTest.runStarted();
            // Laid out again, so the row shows the new status.
            row = layOut(screen).getChildAt(0);
            assertEquals(app.getString(R.string.downloaded), text(row, R.id.track_status));
            File file = new File(screen.cache.getFilePath(url));
            assertEquals(4, file.length());

            row.findViewById(R.id.track_download).performClick();
            // The same button on a downloaded track deletes it. The delete finishes off the main
            // thread, so the loop polls up to about 5 s.
            for (int i = 0; i < 500 && screen.cache.isDownloaded(url); i++) {
                Thread.sleep(10);
                AudioCacheTest.idle();
            }
            assertFalse(file.exists());
            assertEquals("", text(layOut(screen).getChildAt(0), R.id.track_status));
        } finally {
            // Runs even when an assertion fails, so the server never outlives the test.
            server.stop(0);
        }
    }
}

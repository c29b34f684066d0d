/*
 * Drives each of the four generated playlist manager services through reflection and checks the
 * broadcasts and status each one reports. Every MANAGERS row names the manager class, its
 * load-intent factory and two status readers. call() invokes the class's static methods, load()
 * and expand() build the intents, and run() starts a fresh service with them and collects what it
 * broadcasts. The current playlist and status carry over between calls within a test, so each
 * check sets the current playlist before it starts.
 */
package com.dralalix.lagudjremixpalingviral;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.ObjectOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    private static final String PACKAGE = "com.dralalix.lagudjremixpalingviral.";
    private static final String EXTRA = PACKAGE + "PlaylistManager.extra.";
    /**
     * One hour in milliseconds, so 25 * HOUR is 90,000,000 ms, past the 86,400,000 ms of one day.
     */
    private static final long HOUR = 3600000L;
    /**
     * Each manager's screen, its load-intent maker and its readers for loading and saving.
     */
    private static final String[][] MANAGERS = {
        {"Audioplayer_1582619597_ed5efdcb1e", "createLoadIntent", "isLoadingOrExpanding", "isSavingOrExpanding"},
        {"Audioplayer_1582620603_a8decf84e9", "loadIntent", "isLoadingOrExpanding", "isSavingOrExpanding"},
        {"Audioplayer_1582621051_0da3d4e1bd", "buildLoadIntent", "isLoadingOrExpanding", "isSavingOrExpanding"},
        {"Audioplayer_1591085285_09eac932d5", "createLoadIntent", "isLoadingOrExpanding", "isSavingOrExpanding"},
    };
    /**
     * The manager the rules shared by all four are tried on.
     */
    private static final String[] ONE = MANAGERS[0];

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void eachManagerExpandsSavesAndLoads() throws Exception {
        for (String[] m : MANAGERS) {
            String screen = m[0];
            String file = screen + ".playlist";
            // Expanding needs a current playlist, and the broadcasts below report its id "base".
            call(m, "setCurrentPlaylist", base());
            // With SAVE_AFTER_EXPANDING set, one run broadcasts the expansion and then the save,
            // and the save broadcast carries no playlist id.
            assertEquals(asList("PLAYLIST_EXPANDED/null/base", "PLAYLIST_SAVED/null/null"),
                    run(m, expand(m, file, true)));
            assertStatus(m, PlaylistStatus.SAVED);
            // After expanding, AudioService's static playlist field holds the same object the
            // manager reports as current.
            assertSame(call(m, "getCurrentPlaylist"), ReflectionHelpers.getStaticField(AudioService.class, "playlist"));

            // A fresh base is set so the loaded playlist has to replace it.
            call(m, "setCurrentPlaylist", base());
            assertEquals(asList("PLAYLIST_LOADED/null/base"), run(m, load(m, file)));
            assertStatus(m, PlaylistStatus.FRESH);
            Playlist loaded = (Playlist) call(m, "getCurrentPlaylist");
            String[] urls = array(screen, "files");
            String[] titles = array(screen, "titles");
            assertEquals(urls.length, loaded.tracks.size());
            for (int i = 0; i < urls.length; i++) {
                AudioItem track = loaded.tracks.get(i);
                // Joining url, title and cover into one string checks all three per track in one
                // assert: track i takes entry i of the screen's files and titles arrays and the
                // playlist's artwork as its cover.
                assertEquals(urls[i] + titles[i] + loaded.artwork,
                        track.url + track.title + track.coverUri);
            }

            // A name with no file gives NOT_FOUND, while an empty name gives ERROR_LOADING, which
            // is broadcast under ERROR rather than PLAYLIST_NOT_LOADED.
            assertEquals(asList("PLAYLIST_NOT_LOADED/NOT_FOUND/null"), run(m, load(m, "missing")));
            assertStatus(m, PlaylistStatus.NOT_FOUND);
            assertEquals(asList("ERROR/ERROR_LOADING/null"), run(m, load(m, "")));
            assertStatus(m, PlaylistStatus.ERROR_LOADING);
        }
    }

    @Test
    public void aFileOlderThanTheMaxAgeOrFromTheFutureIsStale() throws Exception {
        long now = System.currentTimeMillis();
        // Without the extra, the max age is one day.
        Intent load = load(ONE, "dated");
        load.removeExtra(EXTRA + "MAX_AGE_MILLISECS");
        // Written one hour ago, inside the default age, so the playlist loads.
        writeFile("dated", now - HOUR);
        assertEquals(asList("PLAYLIST_LOADED/null/base"), run(ONE, load));
        // 25 hours old is past the one-day default.
        writeFile("dated", now - 25 * HOUR);
        assertEquals(asList("PLAYLIST_NOT_LOADED/STALE/null"), run(ONE, load));
        // A timestamp one hour ahead of now is rejected as STALE as well.
        writeFile("dated", now + HOUR);
        assertEquals(asList("PLAYLIST_NOT_LOADED/STALE/null"), run(ONE, load));
    }

    @Test
    public void aCancelWinsOverTheResult() throws Exception {
        Playlist base = base();
        call(ONE, "setCurrentPlaylist", base);
        // A fresh file, so without the cancel this load would succeed.
        writeFile("saved", System.currentTimeMillis());
        Intent cancel = action(ONE, "CANCEL");
        // The same service takes the cancel first and then the load, and the load ends as
        // CANCELLED_LOADING instead of loaded.
        assertEquals(asList("ERROR/CANCELLED_LOADING/null"), run(ONE, cancel, load(ONE, "saved")));
        // The same cancel intent is reused, and the cancelled expansion still reports the current
        // playlist's id.
        assertEquals(asList("ERROR/CANCELLED_EXPANDING/base"), run(ONE, cancel, expand(ONE, "", false)));
        assertStatus(ONE, PlaylistStatus.CANCELLED_EXPANDING);
        assertSame(base, call(ONE, "getCurrentPlaylist"));
    }

    @Test
    public void saveAfterExpandingFailsWithoutAFilenameAndIsSkippedForAnEmptyOne() throws Exception {
        call(ONE, "setCurrentPlaylist", base());
        // Passing null leaves FILENAME out (see expand), so the expansion succeeds but the save
        // that follows fails.
        assertEquals(asList("PLAYLIST_EXPANDED/null/base", "ERROR/ERROR_SAVING/null"),
                run(ONE, expand(ONE, null, true)));
        call(ONE, "setCurrentPlaylist", base());
        // An empty FILENAME sends no save broadcast, and the status stays at EXPANDED.
        assertEquals(asList("PLAYLIST_EXPANDED/null/base"), run(ONE, expand(ONE, "", true)));
        assertStatus(ONE, PlaylistStatus.EXPANDED);
    }

    @Test
    public void expandingWithoutACurrentPlaylistFails() throws Exception {
        // The Object cast makes the varargs an array holding one null; a bare null would become a
        // null args array and fail on args.length in call().
        call(ONE, "setCurrentPlaylist", (Object) null);
        assertEquals(asList("ERROR/ERROR_EXPANDING/null"), run(ONE, expand(ONE, "x", true)));
        assertStatus(ONE, PlaylistStatus.ERROR_EXPANDING);
    }

    private static Playlist base() {
        Playlist playlist = new Playlist("base");
        playlist.title = "Remixes";
        playlist.artwork = "http://localhost:8000/cover.png";
        return playlist;
    }

    /**
     * Writes a timestamp and then a serialized base playlist, the layout the load tests feed to
     * the manager; mode 0 is Context.MODE_PRIVATE.
     */
    private void writeFile(String name, long writtenAt) throws Exception {
        try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(name, 0))) {
            out.writeLong(writtenAt);
            out.writeObject(base());
        }
    }

    /**
     * Looks up the string array resource named screen + "_" + kind.
     */
    private String[] array(String screen, String kind) {
        return context.getResources().getStringArray(context.getResources().getIdentifier(
                screen + "_" + kind, "array", context.getPackageName()));
    }

    private static Intent action(String[] m, String action) {
        return new Intent(PACKAGE + m[0] + ".PlaylistManager.action." + action);
    }

    /**
     * m[1] names this manager's static load-intent factory, which is called with the context and
     * filename.
     */
    private Intent load(String[] m, String filename) throws Exception {
        return (Intent) call(m, m[1], context, filename);
    }

    private Intent expand(String[] m, String filename, boolean saveAfter) {
        // Each of the four array kinds goes in as a resource id, e.g. "files" becomes the
        // FILES_RES_ID extra; getIdentifier returns 0 for a missing array.
        Intent intent = action(m, "EXPAND").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", saveAfter);
        for (String kind : new String[] {"files", "titles", "descriptions", "track_types"}) {
            intent.putExtra(EXTRA + kind.toUpperCase() + "_RES_ID", context.getResources()
                    .getIdentifier(m[0] + "_" + kind, "array", context.getPackageName()));
        }
        return filename == null ? intent : intent.putExtra(EXTRA + "FILENAME", filename);
    }

    /**
     * Picks the first declared method with a matching name and argument count and invokes it with
     * no receiver, so only static methods work; with no match it throws NoSuchMethodException.
     */
    private static Object call(String[] m, String name, Object... args) throws Exception {
        for (Method method : Class.forName(PACKAGE + m[0] + "_PlaylistManager").getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                return method.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private void assertStatus(String[] m, PlaylistStatus status) throws Exception {
        assertEquals(status, call(m, "readStatus", context));
        // EXPANDING counts as loading and as saving too, so both readers must report true for it.
        assertEquals(status == PlaylistStatus.EXPANDING, call(m, "isExpanding", context));
        assertEquals(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING,
                call(m, m[2], context));
        assertEquals(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING,
                call(m, m[3], context));
    }

    /**
     * Starts a new service with the intents and returns its broadcasts as action/status/id.
     */
    @SuppressWarnings("unchecked")
    private List<String> run(String[] m, Intent... intents) throws Exception {
        String prefix = PACKAGE + m[0] + ".PlaylistManager.broadcast.";
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + b);
        }
        List<String> got = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                // Records the action suffix, the STATUS extra and the PLAYLIST_ID extra, and an
                // absent extra shows up as "null".
                got.add(i.getAction().substring(prefix.length()) + "/" + i.getStringExtra(EXTRA + "STATUS")
                        + "/" + i.getStringExtra(EXTRA + "PLAYLIST_ID"));
            }
        };
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(context);
        broadcasts.registerReceiver(receiver, filter);
        Class<? extends Service> manager =
                (Class<? extends Service>) Class.forName(PACKAGE + m[0] + "_PlaylistManager");
        // The service is created once and each intent reaches that same instance in order, each
        // with start id 1.
        ServiceController<? extends Service> c = Robolectric.buildService(manager, intents[0]).create();
        for (Intent intent : intents) {
            c.withIntent(intent).startCommand(0, 1);
        }
        try {
            // Idling the service's worker looper, read from its mServiceLooper field, runs the
            // queued intents. The main looper is idled afterwards so the local broadcasts they
            // posted reach the receiver.
            Looper looper = ReflectionHelpers.getField(c.get(), "mServiceLooper");
            shadowOf(looper).idle();
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            // Unregistering in finally keeps a failed run's receiver from collecting broadcasts in
            // later runs, since LocalBroadcastManager is shared per application.
            broadcasts.unregisterReceiver(receiver);
        }
        return got;
    }
}

/*
 * Exercises the audio cache service and its file downloader under Robolectric, against a local
 * HttpServer that sends four bytes for every path, labels paths ending in .html as HTML pages, and
 * holds paths starting with /slow after two bytes until the release latch opens. start() builds a
 * service and registers the recorder after the service's own receivers, so received keeps
 * broadcasts in arrival order and progress keeps the download notification seen at each PROGRESS
 * broadcast. Started services never run by themselves: runStarted takes each started intent and
 * hands it to run(), which creates and starts the service, then idles its worker looper and the
 * main looper. Tests therefore call runStarted after every action that queues work. tearDown
 * destroys each built service and unregisters the recorder before it stops the server and empties
 * the cache directory.
 */
package com.dralalix.lagudjremixpalingviral;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefix of every action and extra name the tests build: P + "extra.TO_PATH" names the extra
     * that the service and the downloader put on their broadcasts.
     */
    static final String P = "com.dralalix.lagudjremixpalingviral.";
    /**
     * Every path serves these four bytes with a Content-Length of 4, so a finished download must
     * equal them and the progress maximum is 4.
     */
    static final byte[] BYTES = {1, 2, 3, 4};
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * The directory the cache writes into. clean() empties it before and after each test, so a
     * file left by one test never counts as downloaded in the next.
     */
    final File dir = new File(System.getProperty("java.io.tmpdir"), "audio_cache");
    /**
     * Broadcasts in arrival order; last() reads it from the end to find the newest broadcast of an
     * action.
     */
    final List<Intent> received = new ArrayList<>();
    /**
     * Each service start() built, so tearDown can destroy all of them and their receivers go with
     * them.
     */
    final List<AudioCacheService> services = new ArrayList<>();
    /**
     * started opens once a /slow request has sent its first two bytes. release lets that request
     * finish, and tearDown opens it as well so that a held handler does not outlast the test.
     */
    final CountDownLatch started = new CountDownLatch(1), release = new CountDownLatch(1);
    /**
     * Accept header of the latest request; volatile because the server thread writes it and the
     * test thread reads it.
     */
    volatile String accept;
    /**
     * Download notification copied at the latest PROGRESS broadcast, so assertions see it as it
     * stood while the download ran.
     */
    Notification progress;
    HttpServer server;

    final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
            // Among the filtered actions only the downloader's PROGRESS ends in PROGRESS, so the
            // notification is copied only on progress updates.
            if (intent.getAction().endsWith("PROGRESS")) {
                progress = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(R.id.audio_download_notification);
            }
        }
    };

    @Before
    public void setUp() throws Exception {
        // Clears files that an earlier run may have left behind.
        clean();
        // With null, drops any cache held in memory under these names, so a service knows "x" or
        // "y" only from its file, as a new process would.
        AudioCacheService.registerCache("x", null);
        AudioCacheService.registerCache("y", null);
        // Four bytes of audio; a path ending in .html is an HTML page, one starting with /slow
        // waits for release after two bytes.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // One handler serves every path. The headers and the total length go out before any body,
        // so even a held /slow request announces 4 bytes.
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            accept = exchange.getRequestHeaders().getFirst("Accept");
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            exchange.sendResponseHeaders(200, BYTES.length);
            OutputStream out = exchange.getResponseBody();
            // The first two bytes are flushed so the client has started reading before a /slow
            // request waits.
            out.write(BYTES, 0, 2);
            out.flush();
            if (path.startsWith("/slow")) {
                started.countDown();
                try {
                    // Bounded at 10 s, so a test that never releases cannot hold the handler
                    // forever.
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                }
            }
            out.write(BYTES, 2, 2);
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager outlives the test: no receiver of it may outlive the test.
        for (AudioCacheService service : services) service.onDestroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        // Opens the latch so a held /slow handler finishes, then the server stops with no delay.
        release.countDown();
        server.stop(0);
        clean();
    }

    void clean() {
        // listFiles gives null while the directory does not exist, which the loop condition
        // allows. Only files directly inside it are deleted.
        File[] files = dir.listFiles();
        for (int i = 0; files != null && i < files.length; i++) files[i].delete();
    }

    String url(String path) {
        // The server was bound to port 0, so the port it was actually given is read here for each
        // URL.
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    /** Creates the service, and records broadcasts after the service's own receivers. */
    AudioCacheService start() {
        // Created only, with no start command, so the service runs just what each test calls on
        // it.
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        services.add(service);
        IntentFilter filter = new IntentFilter();
        for (String a : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED"}) filter.addAction(P + "AudioCache.broadcast." + a);
        for (String a : new String[] {"PROGRESS", "CANCELLED", "DOWNLOADED", "ERROR"}) filter.addAction(P + "FileDownloader.broadcast." + a);
        // An intent matches only if all its categories are in the filter, so adding DEFAULT lets
        // broadcasts that carry it be recorded too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Unregistering first keeps a single registration when a test calls start() again, so each
        // broadcast is recorded once and the recorder comes after the new service's receivers.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        return service;
    }

    /** Runs the worker services the app started, in order, as the system would, until none is left. */
    static void runStarted() {
        Intent intent;
        // Intents started while one intent runs join the queue, so this loop also runs them before
        // it ends.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            // AudioCacheService intents are skipped: each test drives the service it built in
            // start() itself.
            if (!intent.getComponent().getClassName().equals(AudioCacheService.class.getName())) run(intent);
        }
    }

    static ServiceController<? extends Service> run(Intent intent) {
        ServiceController<? extends Service> c;
        try {
            // Builds the class the intent names and hands it the intent, so startCommand delivers
            // that intent.
            c = Robolectric.buildService(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class), intent);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        c.create().startCommand(0, 1);
        // The worker looper handles the delivered intent; the main looper then delivers the
        // broadcasts and callbacks posted from it.
        shadowOf(worker(c.get())).idle();
        idle();
        return c;
    }

    static Looper worker(Service service) {
        // Reads the service's private mServiceLooper field by reflection. Its thread handles the
        // service's intents.
        return ReflectionHelpers.getField(service, "mServiceLooper");
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    Intent last(String action) {
        for (int i = received.size() - 1; i >= 0; i--) {
            if (received.get(i).getAction().equals(P + action)) return received.get(i);
        }
        return null;
    }

    /** FileDeleteTask answers from a background thread: idles the main looper until done, bounded. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // At most 250 rounds of 20 ms, about 5 s. On timeout it returns without failing, and the
        // caller's assertion reports the failure.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
    }

    @Test
    public void downloadGoesIntoTheCache() throws Exception {
        // Goes through a first download, a repeat answered from the cache, an overwrite, a refused
        // HTML page and a download asked for while offline.
        AudioCacheService service = start();
        service.openCacheFile("x");
        String url = url("/a.mp3");
        assertTrue(service.download(url, false, false, null));
        runStarted();
        File file = new File(service.getFilePath(url));
        assertEquals(dir, file.getParentFile());
        assertArrayEquals(BYTES, Files.readAllBytes(file.toPath()));
        assertEquals("audio/*", accept);
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(url).status);
        assertTrue(service.isDownloaded(url));
        assertEquals(file.getAbsolutePath(), last("AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
        // The maximum comes from the Content-Length of 4.
        assertEquals(BYTES.length, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));

        // The URL is already downloaded: only the main looper is idled, because the answer is a
        // broadcast and no worker runs.
        assertTrue(service.download(url, false, false, null));
        idle();
        assertEquals(url, last("AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(P + "extra.FROM_URI"));

        // Overwriting fetches the cached file again.
        Files.write(file.toPath(), new byte[] {9});
        assertTrue(service.download(url, true, false, null));
        runStarted();
        assertArrayEquals(BYTES, Files.readAllBytes(file.toPath()));

        // The server labels .html paths as text/html, so this download ends in ERROR and leaves no
        // file.
        String page = url("/page.html");
        assertTrue(service.download(page, false, false, null));
        runStarted();
        assertEquals(CacheItem.Status.ERROR, service.getItem(page).status);
        assertFalse(new File(service.getFilePath(page)).exists());
        // Every download has ended, the already cached one included: the service leaves the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());

        // With no active network, download returns false and the service stays out of the
        // foreground.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertFalse(service.download(url("/b.mp3"), false, false, null));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aChangeMadeWhileTheCacheIsSavedIsSavedNext() throws Exception {
        // A save races a change here: the saver writes the map, then k2 changes before SAVED
        // arrives, and that change must reach the file in the next save.
        AudioCacheService service = start();
        service.openCacheFile("x");
        // Runs the work that openCacheFile started, so "x" is open before any change.
        runStarted();
        service.setStatus("k1", CacheItem.Status.QUEUED);
        // Asks for a save directly. The saver it starts is taken from the started intents and run
        // by hand, so the next change can fall between its write and its SAVED broadcast.
        service.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE"), 0, 1);
        ServiceController<AudioCacheSaver> saver = Robolectric.buildService(AudioCacheSaver.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        shadowOf(worker(saver.get())).idle();
        Thread.sleep(5);
        // Changed after the map was written, before the saver's SAVED arrives.
        service.setStatus("k2", CacheItem.Status.QUEUED);
        // Delivers the saver's SAVED broadcast.
        idle();
        // Destroying the service queues one more save, which runStarted runs; reading "x" back
        // shows that k2 was kept.
        service.onDestroy();
        runStarted();
        assertEquals(CacheItem.Status.QUEUED, AudioCacheMap.read(app.openFileInput("x")).getStatus("k2"));
    }

    @Test
    public void cancelNewerThanTheDownloadStopsIt() throws Exception {
        // Holds a /slow download open in a FileDownloader this test builds itself, so cancels can
        // reach it while the download is still running.
        AudioCacheService service = start();
        service.openCacheFile("x");
        String url = url("/slow.mp3");
        service.download(url, false, false, null);
        // Runs the intent queued first, which leaves the downloader's intent next in line.
        run(shadowOf(app).getNextStartedService());
        Intent download = shadowOf(app).getNextStartedService();
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, download).create().startCommand(0, 1);
        // Waits until the server has sent two bytes, so the download is under way.
        assertTrue(started.await(10, TimeUnit.SECONDS));

        // A cancel stamped before the running download is ignored.
        Intent old = new Intent(P + "FileDownloader.action.CANCEL").putExtra(P + "extra.FROM_URI", url)
                .putExtra(P + "extra.TIMESTAMP", download.getLongExtra(P + "extra.TIMESTAMP", 0) - 1);
        downloader.withIntent(old).startCommand(0, 2);
        idle();
        assertNull(last("FileDownloader.broadcast.CANCELLED"));
        assertEquals(CacheItem.Status.DOWNLOADING, service.getItem(url).status);

        // cancelDownload stamps a newer cancel; delivered as start 3, it ends the download.
        service.cancelDownload(url);
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 3);
        idle();
        assertEquals(CacheItem.Status.CANCELLED, service.getItem(url).status);

        // The downloader stopped itself: the system destroys it, and its download ends.
        Looper looper = worker(downloader.get());
        downloader.destroy();
        release.countDown();
        looper.getThread().join(10000);
        idle();
        assertEquals(CacheItem.Status.CANCELLED, service.getItem(url).status);
        assertFalse(new File(service.getFilePath(url)).exists());
        // Neither the final file nor its .tmp sibling is left behind.
        assertFalse(new File(service.getFilePath(url) + ".tmp").exists());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        AudioCacheService service = start();
        String url = url("/a.mp3");
        service.download(url, false, false, null);
        runStarted();
        File file = new File(service.getFilePath(url));
        assertTrue(file.exists());

        // deleteCache returns at once and the file is removed on a background thread, so await
        // idles the main looper until DELETED arrives.
        assertTrue(service.deleteCache(url));
        await(() -> last("AudioCache.broadcast.DELETED") != null);
        assertFalse(file.exists());
        assertFalse(service.isDownloaded(url));
        // After the delete the item stays in the cache as READY; it is not removed.
        assertEquals(CacheItem.Status.READY, service.getItem(url).status);
        assertEquals(file.getPath(), last("AudioCache.broadcast.DELETED").getStringExtra(P + "extra.TO_PATH"));
    }

    @Test
    public void cacheFileOutlivesTheServiceAndMergesIntoAnother() throws Exception {
        AudioCacheService service = start();
        service.openCacheFile("x");
        String url = url("/a.mp3");
        service.download(url, false, false, null);
        runStarted();
        // onDestroy queues the save that writes "x", and runStarted runs it; the later services
        // read and then merge that file.
        service.onDestroy();
        runStarted();

        // A new process has only the file.
        AudioCacheService.registerCache("x", null);
        service = start();
        service.openCacheFile("x");
        runStarted();
        assertTrue(service.isDownloaded(url));
        service.onDestroy();
        runStarted();

        AudioCacheService.registerCache("x", null);
        service = start();
        service.openCacheFile("y");
        // With "y" open, the items of "x" are merged in and file "x" is deleted in the background,
        // which await waits for.
        service.mergeAndDelete("x");
        runStarted();
        assertTrue(service.isDownloaded(url));
        await(() -> !app.getFileStreamPath("x").exists());
        assertFalse(app.getFileStreamPath("x").exists());
    }

    @Test
    public void downloadFinishedUnderAnotherCacheFileIsRecordedThere() throws Exception {
        AudioCacheService service = start();
        service.openCacheFile("x");
        String url = url("/a.mp3");
        service.download(url, false, false, null);
        // The cache switches to "y" before the download's worker runs. The result is then recorded
        // in the file of "x", where the download started, and the map of "y" stays without it.
        service.openCacheFile("y");
        runStarted();
        assertFalse(service.isDownloaded(url));
        assertTrue(AudioCacheMap.read(app.openFileInput("x")).isDownloaded(url));
        assertEquals(url, last("AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.FROM_URI"));
    }

    @Test
    public void downloaderGuessesTheNameKeepsAFileAndRefusesMissingParameters() throws Exception {
        start();
        dir.mkdirs();
        // Drives FileDownloader alone. TO_PATH is a directory, so the file name comes from the URL
        // path: song.mp3.
        Intent intent = new Intent(app, FileDownloader.class).putExtra(P + "extra.FROM_URI", url("/song.mp3")).putExtra(P + "extra.TO_PATH", dir.getPath());
        run(intent);
        File file = new File(dir, "song.mp3");
        assertArrayEquals(BYTES, Files.readAllBytes(file.toPath()));
        assertEquals(file.getAbsolutePath(), last("FileDownloader.broadcast.DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));

        Files.write(file.toPath(), new byte[] {9});
        // putExtra changes the same intent, so this run and the next both carry OVERWRITE false.
        run(intent.putExtra(P + "extra.OVERWRITE", false));
        assertArrayEquals(new byte[] {9}, Files.readAllBytes(file.toPath()));

        // A CANCEL older than the last download is ignored, and is no download of its own.
        ServiceController<? extends Service> c = run(intent.putExtra(P + "extra.TIMESTAMP", 200L));
        c.withIntent(new Intent(P + "FileDownloader.action.CANCEL").putExtra(P + "extra.FROM_URI", url("/song.mp3"))
                .putExtra(P + "extra.TIMESTAMP", 100L)).startCommand(0, 2);
        shadowOf(worker(c.get())).idle();
        idle();
        assertNull(last("FileDownloader.broadcast.CANCELLED"));
        assertNull(last("FileDownloader.broadcast.ERROR"));

        // No FROM_URI: the downloader broadcasts ERROR with the invalid-parameters message.
        run(new Intent(app, FileDownloader.class).putExtra(P + "extra.TO_PATH", dir.getPath()));
        assertEquals(app.getString(R.string.error_invalid_parameters), last("FileDownloader.broadcast.ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
    }

    @Test
    public void bufferIsFivePercentOfTheTotalButAtLeastTwoMegabytes() {
        // 2 << 20 is 2 MiB. With no total it is 2 MiB; 5% of 40 MiB is 2 MiB; 5% of 100 MiB is 5
        // MiB.
        FileDownloader.ProgressReporter reporter = Robolectric.buildService(FileDownloader.class).get().new ProgressReporter("u", new Intent());
        assertEquals(2 << 20, reporter.getBufferSize());
        reporter.setTotalBytes(40L << 20);
        assertEquals(2 << 20, reporter.getBufferSize());
        reporter.setTotalBytes(100L << 20);
        assertEquals(5 << 20, reporter.getBufferSize());
    }

    @Test
    public void fullCacheDropsTheEldestUnpinnedItemAndItsFile() throws Exception {
        AudioCacheService service = start();
        // k0 is pinned first, then k1 up to the default size get statuses: one item more than the
        // default size. k0 is the eldest but pinned, so k1 goes, together with the empty file made
        // for it here.
        service.setPinned("k0", true);
        File file = new File(service.getFilePath("k1"));
        dir.mkdirs();
        assertTrue(file.createNewFile());
        for (int i = 1; i <= AudioCacheService.getDefaultCacheSize(); i++) service.setStatus("k" + i, CacheItem.Status.QUEUED);
        // Delivers the DELETED broadcast that names the dropped file.
        idle();
        assertTrue(service.contains("k0"));
        assertFalse(service.contains("k1"));
        assertTrue(service.contains("k2"));
        assertFalse(file.exists());
        assertEquals(file.getPath(), last("AudioCache.broadcast.DELETED").getStringExtra(P + "extra.TO_PATH"));
    }
}

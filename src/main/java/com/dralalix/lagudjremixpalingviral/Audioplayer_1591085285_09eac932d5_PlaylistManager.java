package com.dralalix.lagudjremixpalingviral;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Background service that loads, expands and saves playlists.
 */
public class Audioplayer_1591085285_09eac932d5_PlaylistManager extends IntentService {

    /**
     * Intent action for loading a playlist.
     */
    public static final String ACTION_LOAD = "com.dralalix.lagudjremixpalingviral.Audioplayer_1591085285_09eac932d5.PlaylistManager.action.LOAD";

    /**
     * Intent action for saving a playlist.
     */
    public static final String ACTION_SAVE = "com.dralalix.lagudjremixpalingviral.Audioplayer_1591085285_09eac932d5.PlaylistManager.action.SAVE";

    /**
     * Intent action for cancelling a playlist load or expand operation.
     */
    public static final String ACTION_CANCEL = "com.dralalix.lagudjremixpalingviral.Audioplayer_1591085285_09eac932d5.PlaylistManager.action.CANCEL";

    /**
     * Intent action for playlist expansion.
     */
    public static final String ACTION_EXPAND = "com.dralalix.lagudjremixpalingviral.Audioplayer_1591085285_09eac932d5.PlaylistManager.action.EXPAND";

    /**
     * Intent action for playlist loaded broadcast.
     */
    public static final String ACTION_PLAYLIST_LOADED = "com.dralalix.lagudjremixpalingviral.Audioplayer_1591085285_09eac932d5.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /**
     * Intent action for playlist not loaded broadcast.
     */
    public static final String ACTION_PLAYLIST_NOT_LOADED = "com.dralalix.lagudjremixpalingviral.Audioplayer_1591085285_09eac932d5.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Intent action for playlist saved broadcast.
     */
    public static final String ACTION_PLAYLIST_SAVED = "com.dralalix.lagudjremixpalingviral.Audioplayer_1591085285_09eac932d5.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Intent action for playlist loader/expander error broadcast.
     */
    public static final String ACTION_ERROR = "com.dralalix.lagudjremixpalingviral.Audioplayer_1591085285_09eac932d5.PlaylistManager.broadcast.ERROR";

    /**
     * Intent action for playlist expansion broadcast.
     */
    public static final String ACTION_PLAYLIST_EXPANDED = "com.dralalix.lagudjremixpalingviral.Audioplayer_1591085285_09eac932d5.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Intent extra key for the status result string.
     */
    public static final String EXTRA_STATUS = "com.dralalix.lagudjremixpalingviral.PlaylistManager.extra.STATUS";

    /**
     * Intent extra key for the name of the playlist file to load or save.
     */
    public static final String EXTRA_FILENAME = "com.dralalix.lagudjremixpalingviral.PlaylistManager.extra.FILENAME";

    /**
     * Intent extra key for the maximum age of a saved playlist. An older playlist is reported as stale
     * and not loaded. Zero or less means no age limit.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.dralalix.lagudjremixpalingviral.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Intent extra key for the playlist ID.
     */
    public static final String EXTRA_PLAYLIST_ID = "com.dralalix.lagudjremixpalingviral.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Intent extra key for the resource identifier of the file paths array to expand.
     */
    public static final String EXTRA_FILES_RES_ID = "com.dralalix.lagudjremixpalingviral.PlaylistManager.extra.FILES_RES_ID";

    /**
     * Intent extra key for the resource identifier of the file titles array to expand.
     */
    public static final String EXTRA_TITLES_RES_ID = "com.dralalix.lagudjremixpalingviral.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * Intent extra key for the resource identifier of the file descriptions array to expand.
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dralalix.lagudjremixpalingviral.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * Intent extra key for the resource identifier of the file track types array to expand.
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.dralalix.lagudjremixpalingviral.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Intent extra key for whether the playlist should be saved after expansion.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dralalix.lagudjremixpalingviral.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Preferences key under which the status is stored.
     */
    private static final String PLAYLIST_STATUS_KEY = "STATUS";

    /**
     * Name of the preferences store holding the status.
     */
    private static final String PREFS_NAME = "com.dralalix.lagudjremixpalingviral.Audioplayer_1591085285_09eac932d5.PlaylistManager";

    /**
     * The currently-loaded playlist.
     */
    private static Playlist currentPlaylist;

    /**
     * Instance of the playlist loader or expander.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Written on the worker thread and read on the main thread by onStartCommand and onDestroy,
     * hence volatile.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Status of the playlist loading and expansion operations.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * True if the loading or expanding operation was cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Manager of broadcasts.
     */
    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1591085285_09eac932d5_PlaylistManager() {
        // IntentService uses this name for its worker thread. Intents are handled one at a time on
        // that thread.
        super(Audioplayer_1591085285_09eac932d5_PlaylistManager.class.getSimpleName());
    }

    /**
     * Prepares an intent that when started loads the playlist file with the given name on a
     * background thread, without an age limit.
     * <p>
     * The loaded playlist can be obtained by calling {@link #getCurrentPlaylist}.
     * <p>
     * Status is available via static methods {@link #readStatus},
     * {@link #isLoadingOrExpanding}, {@link #isExpanding} and {@link #isSavingOrExpanding}.
     * <p>
     * A broadcast intent is sent when the playlist is loaded, not loaded or there is an error:
     * {@link #ACTION_PLAYLIST_LOADED}, {@link #ACTION_PLAYLIST_NOT_LOADED} and {@link #ACTION_ERROR}.
     */
    static Intent createLoadIntent(Context context, String relativePath) {
        // The explicit component makes the intent start this service directly.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1591085285_09eac932d5_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, relativePath);
        // Zero means no age limit.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Synchronously loads the playlist and returns it, or null if the status isn't
     * {@link PlaylistStatus#FRESH}.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        // Kept in a field so a cancel request or onDestroy on the main thread can cancel the read.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before the read, so the time spent reading counts toward the age.
                long start = System.currentTimeMillis();
                loader.readHeader(this, filename);
                // Returns without changing the status, which stays LOADING. The caller checks
                // loader.isCancelled() to tell a cancel from a failure.
                if (loader.isCancelled() || loader.hasFailed()) {
                    return null;
                }
                // For example, with maxAgeMillisecs = 86,400,000, a playlist saved 90,000,000 ms
                // before start is STALE. A timestamp later than start gives a negative age and is
                // also STALE.
                long age = start - loader.timestamp;
                if (maxAgeMillisecs > 0
                        && (age < 0 || age > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                } else {
                    playlist = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is notified before onHandleIntent stores the playlist in
                    // currentPlaylist.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                // A missing file gets its own status and prints no stack trace.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns the stored status of the last playlist operation.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PLAYLIST_STATUS_KEY)) {
            // valueOf throws IllegalArgumentException for a stored name that is no longer a
            // PlaylistStatus constant, so renaming constants affects values already stored.
            status = PlaylistStatus.valueOf(prefs.getString(
                    PLAYLIST_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Matches the start of every ACTION_ constant. The EXTRA_ keys use a shorter prefix and do not
     * match.
     */
    public static String getActionPrefix() {
        return "com.dralalix.lagudjremixpalingviral.Audioplayer_1591085285_09eac932d5.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audioplayer_1591085285_09eac932d5_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    private void savePlaylist(Playlist toSave, String relativePath) {
        // A null playlist or a null or empty path is never written and ends in an ERROR_SAVING
        // broadcast.
        if (toSave == null || relativePath == null
                || "".equals(relativePath)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Reuses the loader field. onDestroy does not cancel the loader while the status is
            // SAVING.
            loader = new Playlist.PlaylistLoader(toSave);
            if (loader == null) {
                return;
            }
            try {
                loader.writePlaylist(this, relativePath);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(relativePath);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
            setStatus(PlaylistStatus.ERROR_SAVING);
        }
        // Reached only on failure. Success returns after the saved broadcast.
        broadcastError(relativePath, null);
    }

    /**
     * Sets the current status of or result of a playlist operation and stores it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Stored before any broadcast that follows, so receivers calling readStatus see the new
        // value.
        saveStatus(PLAYLIST_STATUS_KEY, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Stores the status under the given key in the playlist manager's preferences and commits it.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so the value is on disk before
                // this method returns.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends whatever status is current, so callers set the status before calling this.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns the current playlist, or null if none is loaded.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns true if an expansion operation is in progress.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns true if a loading or expansion operation is in progress.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns true if a saving or expansion operation is in progress.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel any loading or expanding in progress, but not saving.
        if (status != PlaylistStatus.SAVING
                && loader != null
                && (loader.isPending() || loader.isRunning())) {
            // The loader is cancelled by setting its state directly. The expander has a cancel
            // method.
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * When ACTION_LOAD is used, the relative playlist file path is required.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Stored first so isLoadingOrExpanding reports true during the read.
                setStatus(PlaylistStatus.LOADING);
                // The one-day default, 86,400,000 ms, fits in an int before widening to long.
                // createLoadIntent passes 0 instead, which turns the limit off.
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        // 24 hours * 60 minutes * 60 seconds * 1,000 milliseconds
                        24 * 60 * 60 * 1000);
                // A missing or empty filename gives ERROR_LOADING without creating a loader.
                if (filename != null && !"".equals(filename)) {
                    // Cancellation is checked before the result, so a cancel wins even if a
                    // playlist was read.
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancelled by a cancel request or by the loader or expander.
                    if (cancelled
                            || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        Intent newIntent = new Intent();
                        newIntent.setAction(ACTION_PLAYLIST_LOADED);
                        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced only on success. Any failure keeps the previous playlist.
                        currentPlaylist = playlist;
                        newIntent.putExtra(EXTRA_FILENAME, filename);
                        newIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(newIntent);
                    } else {
                        Intent newIntent = new Intent();
                        newIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // This status is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING after
                        // a loader failure.
                        newIntent.putExtra(EXTRA_STATUS, status.name());
                        newIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(newIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Read once, so a replacement of the static playlist during expansion does not
                // affect this run.
                Playlist current = currentPlaylist;
                if (current != null) {
                    String playlistId = current.id;
                    // All four array IDs are required. The default 0 is not a valid resource ID,
                    // and getStringArray throws Resources.NotFoundException for it.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filePath = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename is null, not "", so it passes this test. savePlaylist
                    // then reports ERROR_SAVING.
                    boolean save = !"".equals(filePath)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist playlist = null;
                    // A cancel that arrived earlier skips the expansion entirely.
                    if(cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                        return;
                    } else if(current != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Kept in a field so onStartCommand and onDestroy can cancel it.
                            expander = new Playlist.PlaylistExpander(current.id, current.title);
                            if (expander != null) {
                                String[] filePaths = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // These are carried over from the current playlist to the
                                // expander.
                                expander.artist = current.artist;
                                expander.genre = current.genre;
                                expander.album = current.album;
                                expander.artwork = current.artwork;
                                playlist = expander.addTracks(filePaths, titles,
                                        descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Checked after build, so a cancel during expansion discards any result.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if(playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        Intent newIntent = new Intent();
                        newIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before saving, so the save writes the expanded playlist. Its
                        // saved or error broadcast follows the EXPANDED broadcast.
                        currentPlaylist = playlist;
                        newIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(newIntent);
                        if (save) {
                            savePlaylist(playlist, filePath);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Expansion needs a loaded playlist.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves the static current playlist. With none loaded, the result is ERROR_SAVING.
                savePlaylist(
                        currentPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued. That lets a cancel reach a
        // load or expansion that onHandleIntent is still running.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Nothing in this class clears this flag.
                cancelled = true;
                if (loader != null) {
                    // Cancel any loading in progress.
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    // Cancel any expansion in progress.
                    expander.cancel();
                }
                // Stop this service.
                stopSelf();
            }
        }
        // The cancel intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}

package com.dralalix.lagudjremixpalingviral;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Manages the loading, expanding and saving of playlists in a background thread.
 */
public class Audioplayer_1582620603_a8decf84e9_PlaylistManager extends IntentService {

    /**
     * Handled in onStartCommand rather than on the worker queue, so it can act while another
     * intent is being processed.
     */
    public static final String ACTION_CANCEL = "com.dralalix.lagudjremixpalingviral.Audioplayer_1582620603_a8decf84e9.PlaylistManager.action.CANCEL";

    public static final String ACTION_LOAD = "com.dralalix.lagudjremixpalingviral.Audioplayer_1582620603_a8decf84e9.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.dralalix.lagudjremixpalingviral.Audioplayer_1582620603_a8decf84e9.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.dralalix.lagudjremixpalingviral.Audioplayer_1582620603_a8decf84e9.PlaylistManager.action.SAVE";

    public static final String BROADCAST_SAVED = "com.dralalix.lagudjremixpalingviral.Audioplayer_1582620603_a8decf84e9.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_LOADED = "com.dralalix.lagudjremixpalingviral.Audioplayer_1582620603_a8decf84e9.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_EXPANDED = "com.dralalix.lagudjremixpalingviral.Audioplayer_1582620603_a8decf84e9.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_NOT_LOADED = "com.dralalix.lagudjremixpalingviral.Audioplayer_1582620603_a8decf84e9.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR = "com.dralalix.lagudjremixpalingviral.Audioplayer_1582620603_a8decf84e9.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_MAX_AGE_MILLISECS = "com.dralalix.lagudjremixpalingviral.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.dralalix.lagudjremixpalingviral.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILENAME = "com.dralalix.lagudjremixpalingviral.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RESID = "com.dralalix.lagudjremixpalingviral.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RESID = "com.dralalix.lagudjremixpalingviral.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RESID = "com.dralalix.lagudjremixpalingviral.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RESID = "com.dralalix.lagudjremixpalingviral.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dralalix.lagudjremixpalingviral.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.dralalix.lagudjremixpalingviral.PlaylistManager.extra.STATUS";

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Initialise the PlaylistManager instance.
     */
    public Audioplayer_1582620603_a8decf84e9_PlaylistManager() {
        super("Audioplayer_1582620603_a8decf84e9_PlaylistManager");
    }

    /**
     * Initialise the PlaylistManager instance.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this local manager, so receivers must register with
        // LocalBroadcastManager, not the Context.
        this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancel any loading or expanding operation
     */
    @Override
    public void onDestroy() {
        // While SAVING, the loader is left alone so the write is not marked cancelled. Otherwise,
        // only a loader or expander still in progress is cancelled.
        if(this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
            this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if(this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handle load, expand and save requests
     * on the worker thread.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {

            // Requested action
            String action = intent.getAction();

            // Load a playlist from a file
            if (ACTION_LOAD.equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                // Get the playlist filename
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Get the number of milliseconds
                // after which the file should be
                // considered stale
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                // Load playlist from file,
                // if possible check file age
                Playlist loadedPlaylist = null;
                // A null or empty filename skips loading and is reported as ERROR_LOADING.
                if(filename != null && !"".equals(filename)) {
                    // A null result is explained by the status that load set: STALE, NOT_FOUND or
                    // ERROR_LOADING, and that status goes into the not-loaded broadcast.
                    loadedPlaylist = load(filename,maxAgeMillisecs);

                    // Check if cancelled during load
                    if(this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                        // Cancellation is checked after load returns because a cancel can arrive
                        // from the main thread at any point during the read.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename,null);
                    }

                    // Show an error if the playlist file could not be loaded
                    else if(loadedPlaylist == null) {
                        Intent notLoadedBroadcast = new Intent();
                        notLoadedBroadcast.setAction(BROADCAST_NOT_LOADED);
                        notLoadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedBroadcast.putExtra(EXTRA_STATUS, this.status.name());
                        notLoadedBroadcast.putExtra(EXTRA_FILENAME,filename);
                        this.broadcastManager.sendBroadcast(notLoadedBroadcast);
                    }

                    // Or broadcast that the playlist has been loaded so that it can be played.
                    else if(loadedPlaylist != null) {

                        // Broadcast an intent indicating that
                        // the playlist has been successfully loaded
                        Intent loadedBroadcast = new Intent();
                        loadedBroadcast.setAction(BROADCAST_LOADED);
                        loadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before reading the id, so the broadcast id and the stored playlist
                        // always match.
                        currentPlaylist = loadedPlaylist;
                        loadedBroadcast.putExtra(EXTRA_FILENAME, filename);
                        loadedBroadcast.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
                        this.broadcastManager.sendBroadcast(loadedBroadcast);
                    }
                }

                // No filename given
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename,null);
                }
            }

            // Expand the current playlist with track info
            if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // The current playlist
                Playlist playlist = currentPlaylist;
                String id = null;

                Playlist expandedPlaylist = null;
                if(playlist != null) {
                    id = playlist.id;

                    // Get the resource ids of the track info arrays
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RESID, 0);
                    // Each of the four array ids must be a real resource. The default 0 is not a
                    // valid id, and getStringArray throws Resources.NotFoundException for it.
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RESID, 0);
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RESID, 0);

                    // Get the filename to save the playlist to
                    String filename = intent.getStringExtra(EXTRA_FILENAME);

                    // Check if the playlist should be saved to a file afterwards
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false);

                    // This is a cancel received before expansion started. The expander is not
                    // created at all.
                    if(this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,playlist.id);
                        return;
                    }
                    else {

                        // Expand the playlist
                        if (playlist != null) {

                            // Expand playlist info once resources
                            // are available to use
                            Resources res = getResources();
                            if (res != null) {

                                // Load playlist info from resource file
                                this.expander = new Playlist.PlaylistExpander(playlist.id,playlist.url);
                                if (this.expander != null) {

                                    // Get the track files, titles, descriptions and types
                                    String[] files = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descriptionsResId);
                                    String[] trackTypes = res.getStringArray(trackTypesResId);

                                    // Copy the playlist properties to the expander
                                    this.expander.title = playlist.title;
                                    // Header fields are copied so the built playlist keeps them
                                    // alongside the added tracks.
                                    this.expander.artist = playlist.artist;
                                    this.expander.description = playlist.description;
                                    this.expander.artwork = playlist.artwork;

                                    // Creates an expanded playlist (adds track info)
                                    expandedPlaylist = expander
                                            .addTracks(files, titles, descriptions, trackTypes)
                                            .build();
                                }
                            }
                        }
                    }

                    // Check if cancelled during expanding
                    if(this.expander != null && this.expander.isCancelled()) {
                        // A cancelled expander wins over a built result, which is then discarded.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,id);
                    }

                    // Or broadcast that the playlist has been expanded so that it can be played.
                    else if(expandedPlaylist != null) {

                        setStatus(PlaylistStatus.EXPANDED);

                        // Notify the audio service and broadcast the expanded playlist
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if(expandedPlaylist != null) {
                            Intent expandedBroadcast = new Intent();
                            expandedBroadcast.setAction(BROADCAST_EXPANDED);
                            expandedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // From here on, a later ACTION_SAVE writes the expanded playlist, not
                            // the loaded one.
                            currentPlaylist = expandedPlaylist;
                            expandedBroadcast.putExtra(EXTRA_PLAYLIST_ID,currentPlaylist.id);
                            this.broadcastManager.sendBroadcast(expandedBroadcast);
                        }

                        // A missing filename (null) passes the empty-string check above, so save
                        // runs and reports ERROR_SAVING.
                        if (saveAfterExpanding) {
                            // Saving replaces the EXPANDED status with SAVED or ERROR_SAVING.
                            save(expandedPlaylist, filename);
                        }
                    }

                    // Signal that the playlist could not be expanded
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null,id);
                    }
                }

                // Show an error
                else {
                    // No current playlist means LOAD, or setCurrentPlaylist, has to come before
                    // EXPAND.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,null);
                }
            }

            // Save a playlist to a file
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // SAVE writes whatever is current, and a null playlist ends in ERROR_SAVING.
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                save(playlist, filename);
            }

            // Cancelling is handled in onStartCommand()
            else if (ACTION_CANCEL.equals(action)) {
            }
        }
    }

    /**
     * Load a playlist from a file
     * in the background thread.
     * @param filename
     * @param maxAgeMillisecs
     * @return
     *   Loaded playlist or null if an error occurred
     */
    private Playlist load(String filename, long maxAgeMillisecs) {

        Playlist loadedPlaylist = null;

        this.loader = new Playlist.PlaylistLoader();
        if(this.loader != null) {
            try {

                // The clock is read before the header, so time spent reading does not add to the
                // age.
                long now = System.currentTimeMillis();
                this.loader.readHeader(this,filename);
                if(!this.loader.isCancelled() && !this.loader.hasFailed()) {

                    long age = now - this.loader.timestamp;
                    // A maxAge of zero or less skips the age check. A negative age, meaning
                    // timestamp is later than now, counts as stale. For example, a header read one
                    // hour ago gives 3,600,000 ms, which is within the 86,400,000 default, so the
                    // playlist is FRESH.
                    if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {

                        // Read the playlist
                        loadedPlaylist = this.loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Only a fresh playlist is read and handed to the audio service. A stale
                        // one returns null with status STALE.
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }

            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // or a missing file would be reported as ERROR_LOADING instead of NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    /**
     * Save a playlist to a file
     * in the background thread.
     * @param playlist
     * @param filename
     */
    private void save(Playlist playlist, String filename) {
        // Both a playlist and a non-empty filename are required. Otherwise the result is
        // ERROR_SAVING with no write.
        if(playlist != null && filename != null && !"".equals(filename)) {

            setStatus(PlaylistStatus.SAVING);

            // This replaces the loader field, so a cancel or onDestroy during the write targets
            // the writer.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader != null) {
                try {

                    // Write the playlist to the file
                    this.loader.writePlaylist(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename,null);
                }
            }
        }
        else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename,null);
        }
    }

    /**
     * Broadcast that the playlist has been successfully saved
     * @param filename
     */
    private void broadcastSaved(String filename)
    {
        Intent savedBroadcast = new Intent();
        savedBroadcast.setAction(BROADCAST_SAVED);
        savedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        savedBroadcast.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(savedBroadcast);
    }

    /**
     * Broadcast an error with the current status
     * @param filename
     * @param playlistId
     */
    private void broadcastError(String filename,String playlistId)
    {
        Intent errorBroadcast = new Intent();
        errorBroadcast.setAction(BROADCAST_ERROR);
        errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is sent by name, so callers must call setStatus before this. It starts as
        // UNKNOWN and is never null.
        errorBroadcast.putExtra(EXTRA_STATUS,this.status.name());
        if(filename != null) {
            errorBroadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null) {
            errorBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(errorBroadcast);
    }

    /**
     * Cancel any loading or expanding operation
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {

            // Requested action
            String action = intent.getAction();

            // Cancel loading (or expanding)
            if (ACTION_CANCEL.equals(action)) {
                // Runs on the main thread while onHandleIntent may be busy on the worker thread.
                // The volatile flags set here are what the worker checks after load and before
                // expanding.
                this.cancelled = true;
                if(this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if(this.expander != null) {
                    this.expander.cancel();
                }
                stopSelf();
            }
        }
        // The superclass still queues this intent, so a CANCEL also reaches onHandleIntent, which
        // does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    // ===============================================
    // Accessing the Status Preferences
    // ===============================================

    private static final String PREF_STATUS = "STATUS";
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000; // 24 hours

    public static String getActionPrefix() {
        return "com.dralalix.lagudjremixpalingviral.Audioplayer_1582620603_a8decf84e9.PlaylistManager.";
    }

    // The most recently loaded or expanded playlist
    private static Playlist currentPlaylist = null;

    /**
     * Current status
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Whether operation was cancelled by calling onStartCommand()
     */
    private volatile boolean cancelled;

    /**
     * Playlist loader in using
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Playlist expander in using
     */
    private volatile Playlist.PlaylistExpander expander;

    static Intent loadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(
                ACTION_LOAD,
                null,
                context,
                Audioplayer_1582620603_a8decf84e9_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        // A maxAge of 0 disables the staleness check, so loading through this intent never yields
        // STALE.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // commit() writes synchronously, which is acceptable because setStatus is only called on
        // the worker thread. Other components then see the status through readStatus.
        putStatus(PREF_STATUS,this.status);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audioplayer_1582620603_a8decf84e9_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences(
                "com.dralalix.lagudjremixpalingviral.Audioplayer_1582620603_a8decf84e9.PlaylistManager",Context.MODE_PRIVATE);
        if(sp != null && sp.contains(PREF_STATUS)) {
            // valueOf throws IllegalArgumentException if the stored name no longer matches an enum
            // constant.
            status = PlaylistStatus.valueOf(sp.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    private void putStatus(String preference, PlaylistStatus status) {
        SharedPreferences sp = getSharedPreferences(
                "com.dralalix.lagudjremixpalingviral.Audioplayer_1582620603_a8decf84e9.PlaylistManager",Context.MODE_PRIVATE);
        if(sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if(editor != null) {
                editor.putString(preference, status.name());
                editor.commit();
            }
        }
    }
}

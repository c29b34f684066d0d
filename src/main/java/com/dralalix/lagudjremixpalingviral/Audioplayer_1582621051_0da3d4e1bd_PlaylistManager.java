/*
 * Runs playlist load, expand and save requests one intent at a time on the IntentService worker
 * thread, and reports each outcome through in-process local broadcasts. Every step is recorded as
 * a PlaylistStatus in a volatile field and in private shared preferences, so other components can
 * query progress through the static readers without binding. The playlist being worked on sits in
 * a static field: load and expand replace it, and expand and save read it, so a load or
 * setCurrentPlaylist must come first. Cancel requests are acted on in onStartCommand on the main
 * thread, which flags the loader and expander that the worker thread is using.
 */
package com.dralalix.lagudjremixpalingviral;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1582621051_0da3d4e1bd_PlaylistManager extends IntentService {
    /**
     * Actions and broadcasts share this prefix, while extras use the different EXTRA_PREFIX, so
     * senders and receivers must use these constants rather than rebuild the strings.
     */
    public final static String PREFIX = "com.dralalix.lagudjremixpalingviral.Audioplayer_1582621051_0da3d4e1bd.PlaylistManager.";
    // name of the preferences file holding the status:
    private final static String PREFS_NAME = "com.dralalix.lagudjremixpalingviral.Audioplayer_1582621051_0da3d4e1bd.PlaylistManager";
    // key of the status in preferences:
    private final static String STATUS_KEY = "STATUS";
    // prefix of the extras:
    private final static String EXTRA_PREFIX = "com.dralalix.lagudjremixpalingviral.PlaylistManager.";
    
    // actions supported:
    
    private final static String ACTION_LOAD = PREFIX + "action.LOAD";
    
    /**
     * Expands currentPlaylist with tracks taken from four string-array resources, and may save the
     * result afterwards.
     */
    private final static String ACTION_EXPAND = PREFIX + "action.EXPAND";
    
    /**
     * Writes currentPlaylist to the file named by EXTRA_FILENAME.
     */
    private final static String ACTION_SAVE = PREFIX + "action.SAVE";
    
    /**
     * Acted on in onStartCommand, so it takes effect while an earlier intent is still being
     * handled; its queued copy does nothing in onHandleIntent.
     */
    private final static String ACTION_CANCEL = PREFIX + "action.CANCEL";
    
    // extras supported:
    
    // filename extra:
    public final static String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    // status extra:
    public final static String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    // max playlist age:
    private final static String EXTRA_MAX_AGE = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    // extras for playlist expansion:
    private final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private final static String EXTRA_DESCRIPS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    /**
     * Saving after expansion happens only when this is true; a null filename still passes that
     * test and then fails in savePlaylist.
     */
    private final static String EXTRA_SAVE_AFTER_EXPAND = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    // extras used for errors and playlist loaded broadcast:
    // playlist ID extra:
    public final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    
    // broadcasts supported:
    
    // playlist loaded:
    public final static String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    // playlist saved:
    public final static String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    // playlist expanded:
    public final static String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";    
    // playlist not loaded (not found or too old):
    public final static String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    // error:
    public final static String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";   
    
    // members
    
    private volatile Playlist.PlaylistLoader loader;
    
    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
     * the main thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    
    /**
     * Set only by the cancel action, then checked after a load and before an expansion.
     */
    private volatile boolean cancelled;
    
    /**
     * Always matches the last value written to preferences by setStatus; the error and not-loaded
     * broadcasts report it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Assigned in onCreate; every broadcast goes through it, so the broadcasts reach only
     * receivers in this app's process.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    
    /**
     * Static, so the playlist outlives a single service instance and stays reachable through
     * getCurrentPlaylist after the service stops.
     */
    private static Playlist currentPlaylist;
    
    /**
     * IntentService uses this name for its worker thread.
     */
    public Audioplayer_1582621051_0da3d4e1bd_PlaylistManager() {
        super ("Audioplayer_1582621051_0da3d4e1bd_PlaylistManager");
    }
    
    /**
     * Sets a max age of 0, which turns off the age check in loadPlaylist and overrides the one-day
     * default in onHandleIntent.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent intent = new Intent (ACTION_LOAD, null, context, Audioplayer_1582621051_0da3d4e1bd_PlaylistManager.class);
        intent.putExtra (EXTRA_FILENAME, filename);
        // load playlist regardless of how old it is
        intent.putExtra (EXTRA_MAX_AGE, 0L);
        return intent;
    }
    
    /**
     * Reads the header first to get the file's timestamp, and reads the rest only when that
     * timestamp is fresh enough. Returns null when the file is missing, stale, cancelled, failed
     * or unreadable. On cancel or failure it leaves status unchanged.
     */
    private Playlist loadPlaylist (String filename, long maxAgeMS) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before the header is read, so the time spent reading is not counted in the
                // age.
                long now = System.currentTimeMillis();
                loader.readHeader (this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    // loading was cancelled or failed:
                    playlist = null;
                }
                else {
                    long age = now - loader.timestamp;
                    // Example: with maxAgeMS 86400000 and a timestamp one hour old, age is 3600000
                    // and the playlist loads. A timestamp in the future gives a negative age,
                    // which counts as stale unless maxAgeMS is 0 or less.
                    if (maxAgeMS <= 0 || (age >= 0 && age <= maxAgeMS)) {
                        // it's OK to load the playlist:
                        playlist = loader.readPlaylist (this);
                        setStatus (PlaylistStatus.FRESH);
                        // AudioService gets the playlist here, before onHandleIntent checks for a
                        // cancel and broadcasts.
                        AudioService.onPlaylistLoaded (playlist);
                    }
                    else {
                        // don't load the playlist; the file is not fresh enough:
                        playlist = null;
                        setStatus (PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException fnf) {
                setStatus (PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus (PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    /**
     * Reads from preferences rather than the field, so any component can call it whether or not
     * the service is running. Returns UNKNOWN when the key was never written.
     */
    static PlaylistStatus readStatus (ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences (PREFS_NAME, Context.MODE_PRIVATE);
        if (sp != null && sp.contains (STATUS_KEY)) {
            status = PlaylistStatus.valueOf (sp.getString (STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

	/**
	* Returns the prefix of this service's actions and broadcasts:
	*/
	public static String getPrefix() {
		return PREFIX;
	}
    
    /**
     * Lets a caller provide the playlist that a later expand or save will use.
     */
    static void setCurrentPlaylist (Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
    /**
     * Rejects a null playlist and a null or empty filename with ERROR_SAVING and an error
     * broadcast. Otherwise it marks SAVING, wraps the playlist in a loader and writes it. The
     * loader is kept in the field so onDestroy can see it, but onDestroy leaves it alone while
     * status is SAVING.
     */
    private void savePlaylist (Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals (filename)) {
            setStatus (PlaylistStatus.ERROR_SAVING);
            broadcastError (filename, null);
            return;
        }
        setStatus (PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader (playlist);
        if (loader == null) {
        	return;
        }
        try {
            loader.writePlaylist (this, filename);
            setStatus (PlaylistStatus.SAVED);
            broadcastSaved (filename);
        }
        catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus (PlaylistStatus.ERROR_SAVING);
            broadcastError (filename, null);
        }
    }

	/**
	 * Updates the field and preferences together, so the static readers and the broadcasts report
	 * the same value.
	 */
	private void setStatus (PlaylistStatus status) {
		this.status = status;
		storeStatus (STATUS_KEY, status);
	}

	private void broadcastSaved (String filename) {
		Intent intent = new Intent();
		intent.setAction (BROADCAST_PLAYLIST_SAVED);
		intent.addCategory (Intent.CATEGORY_DEFAULT);
		intent.putExtra (EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast (intent);
	}

	/**
	 * commit() writes synchronously, so the stored status is in place before the next step; this
	 * runs on the worker thread.
	 */
	private void storeStatus (String key, PlaylistStatus status) {
		SharedPreferences sp = getSharedPreferences (PREFS_NAME, Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor spe = sp.edit();
			if (spe != null) {
				spe.putString (key, status.name());
				spe.commit();
			}
		}
	}
    
    /**
     * The current status tells the receiver which step failed; filename and playlist ID are added
     * only when they are not null.
     */
    private void broadcastError (String filename, String plid) {
        Intent intent = new Intent();
        intent.setAction (BROADCAST_ERROR);
        intent.addCategory (Intent.CATEGORY_DEFAULT);
        intent.putExtra (EXTRA_STATUS, status.name());
        if (filename != null) {
        	intent.putExtra (EXTRA_FILENAME, filename);
        }
        if (plid != null) {
        	intent.putExtra (EXTRA_PLAYLIST_ID, plid);
        }
        broadcastManager.sendBroadcast (intent);
    }
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    /**
     * Like the two queries below, this depends only on the last stored status, not on whether work
     * is actually running.
     */
    static boolean isExpanding (ContextWrapper context) {
        PlaylistStatus status = readStatus (context);
        return status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding (ContextWrapper context) {
        PlaylistStatus status = readStatus (context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding (ContextWrapper context) {
        PlaylistStatus status = readStatus (context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance (this);
    }
    
    @Override
    public void onDestroy() {
    	// Leaves the loader running during a save so a write in progress can finish; an expansion
    	// is cancelled in any case.
    	if ( status != PlaylistStatus.SAVING) {
        	if (loader != null && (loader.isPending() || loader.isRunning())) {
        		loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        	}
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent (Intent intent) {
        // Only one intent is handled at a time, so load, expand and save never overlap on the
        // worker thread.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals (action)) {
                setStatus (PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra (EXTRA_FILENAME);
                // Defaults to one day when the extra is missing; buildLoadIntent always sends 0.
                final long maxAgeMS = intent.getLongExtra (EXTRA_MAX_AGE, 86400000L);
                if (filename == null || "".equals (filename)) {
                    setStatus (PlaylistStatus.ERROR_LOADING);
                    broadcastError (filename, null);
                }
                else {
                    // load playlist or get status from attempt to load:
                    Playlist playlist = loadPlaylist (filename, maxAgeMS);
                    // This runs after loadPlaylist has returned, so a status of FRESH and the
                    // AudioService call may already have happened; the status is then overwritten
                    // with CANCELLED_LOADING.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        // if loading was cancelled, then we notify listeners but
                        // don't do anything else:
                        setStatus (PlaylistStatus.CANCELLED_LOADING);
                        broadcastError (filename, null);
                        return;
                    }
                    if (playlist != null) {
                            if (playlist != null) {
                                Intent response = new Intent();
                                response.setAction (BROADCAST_PLAYLIST_LOADED);
                                response.addCategory (Intent.CATEGORY_DEFAULT);
                                // Set before the broadcast, so receivers that call
                                // getCurrentPlaylist get the new playlist.
                                currentPlaylist = playlist;
                                response.putExtra (EXTRA_FILENAME, filename);
                                response.putExtra (EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast (response);
                            }
                            // end of loading playlist
                    }
                    else {
                        // playlist was not loaded (not found, or too old):
                        {
                            Intent response = new Intent();
                            response.setAction (BROADCAST_PLAYLIST_NOT_LOADED);
                            response.addCategory (Intent.CATEGORY_DEFAULT);
                            // Gives the reason: STALE, NOT_FOUND, ERROR_LOADING, or still LOADING
                            // when the loader was cancelled or failed.
                            response.putExtra (EXTRA_STATUS, status.name());
                            response.putExtra (EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast (response);
                        }
                    }
                }
            }
            else if (ACTION_EXPAND.equals (action)) {
                setStatus (PlaylistStatus.EXPANDING);
                // Takes one reference so that a concurrent setCurrentPlaylist cannot change the
                // base partway through.
                final Playlist base = currentPlaylist;
                String pid = null;
                Playlist expanded = null;
                if (base != null) {
                	pid = base.id;
                    // All four IDs are needed, because an ID of 0 makes getStringArray throw
                    // Resources.NotFoundException.
                    final int resFiles = intent.getIntExtra (EXTRA_FILES_RES_ID, 0);
                    final int resTitles = intent.getIntExtra (EXTRA_TITLES_RES_ID, 0);
                    final int resDescriptions = intent.getIntExtra (EXTRA_DESCRIPS_RES_ID, 0);
                    final int resTrackTypes = intent.getIntExtra (EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra (EXTRA_FILENAME);
                    // Example: a null filename gives !"".equals(null) == true, so the flag alone
                    // decides; an empty filename never saves.
                    final boolean save = ! "".equals (filename) && intent.getBooleanExtra (EXTRA_SAVE_AFTER_EXPAND, false);
                    if (cancelled) {
                        setStatus (PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError (null, base.id);
                        expanded = null;
                        return;
                    }
                    else if (base != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Starts from the base's ID and title and copies its other metadata,
                            // so the expanded playlist keeps the same ID.
                            expander = new Playlist.PlaylistExpander (base.id, base.title);
                            if (expander != null) {
                                final String[] files = res.getStringArray (resFiles);
                                final String[] titles = res.getStringArray (resTitles);
                                final String[] descriptions = res.getStringArray (resDescriptions);
                                final String[] trackTypes = res.getStringArray (resTrackTypes);
                                expander.description = base.description;
                                expander.created = base.created;
                                expander.author = base.author;
                                expander.modified = base.modified;
                                expanded = expander.addTracks (files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Catches a cancel that arrived while the tracks were being added.
                    if (expander != null && expander.isCancelled()) {
                        setStatus (PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError (null, pid);
                        return;
                    }
                    if (expanded != null) {
                        setStatus (PlaylistStatus.EXPANDED);
                        // AudioService is told first; then currentPlaylist is replaced and the
                        // expanded broadcast is sent before any saved or error broadcast from
                        // saving.
                        AudioService.onPlaylistExpanded (expanded);
                        if (expanded != null) {
                            {
                                Intent response = new Intent();
                                response.setAction (BROADCAST_PLAYLIST_EXPANDED);
                                response.addCategory (Intent.CATEGORY_DEFAULT);
                                currentPlaylist = expanded;
                                response.putExtra (EXTRA_PLAYLIST_ID, expanded.id);
                                broadcastManager.sendBroadcast (response);
                            }
                        }
                        if (save) {
                            savePlaylist (expanded, filename);
                        }
                    }
                    else {
                        setStatus (PlaylistStatus.ERROR_EXPANDING);
                        broadcastError (null, pid);
                    }
                }
                else {
                    // No current playlist to expand, so the error carries no playlist ID.
                    setStatus (PlaylistStatus.ERROR_EXPANDING);
                    broadcastError (null, null);
                }
            }
            else if (ACTION_SAVE.equals (action)) {
                // savePlaylist sets SAVING again, or ERROR_SAVING if the playlist or filename is
                // missing.
                setStatus (PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra (EXTRA_FILENAME);
                savePlaylist (playlist, filename);
            }
            else if (ACTION_CANCEL.equals (action)) {
                // cancelling is handled in onStartCommand()
            }
        }
        // end of onHandleIntent()
    }
    
    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel can reach work in
        // progress on the worker thread.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals (action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping leads to onDestroy, which cancels any expansion still running.
                stopSelf();
            }
        }
        // Queues the intent for onHandleIntent, including cancel intents.
        return super.onStartCommand (intent, flags, startId);
    }

}

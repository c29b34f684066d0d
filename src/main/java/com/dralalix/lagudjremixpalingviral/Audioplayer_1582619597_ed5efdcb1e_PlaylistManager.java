/*
 * Loads, expands and saves playlists on the IntentService worker thread, reports each outcome as a
 * local broadcast, and writes a status string to private SharedPreferences so other components can
 * poll it through readStatus and the is* helpers. onHandleIntent sends each action to
 * loadPlaylist, expandPlaylist or savePlaylist, and each of them records progress through
 * setStatus. A loaded or expanded playlist is kept in the static currentPlaylist, which expand and
 * save read, so a load or setCurrentPlaylist must come first. Cancel intents are caught in
 * onStartCommand on the main thread, which sets the volatile flag and cancels the active loader or
 * expander; the worker checks these after each step.
 */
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

public class Audioplayer_1582619597_ed5efdcb1e_PlaylistManager extends IntentService {
	/**
	 * Holds the value last passed to setStatus; volatile because onDestroy reads it on the main
	 * thread while the worker writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the most recent load or save job, so onStartCommand and onDestroy can mark it
	 * cancelled from the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a cancel intent and never reset, so later intents handled by the same service
	 * instance also see it.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives the service instance and is shared with getCurrentPlaylist and
	 * setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Assigned in onCreate; every result goes through it, so broadcasts stay inside the app
	 * process.
	 */
	private LocalBroadcastManager broadcaster;

	/**
	 * readStatus and saveStatus both use this file name, so the persisted status is shared across
	 * service runs.
	 */
	private static final String PREFS_NAME =
			"com.dralalix.lagudjremixpalingviral.Audioplayer_1582619597_ed5efdcb1e.PlaylistManager";
	/**
	 * Actions and broadcasts use this prefix, but extras use EXTRA_PREFIX. The two prefixes
	 * differ, so senders and receivers must use these constants.
	 */
	private static final String ACTION_PREFIX = getActionPrefix();
	private static final String EXTRA_PREFIX =
			"com.dralalix.lagudjremixpalingviral.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	/**
	 * Preferences key for the status; it has no prefix because it lives in this class's own
	 * preferences file.
	 */
	private static final String STATUS = "STATUS";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX +
			"extra.FILENAME";
	private static final String EXTRA_STATUS = EXTRA_PREFIX +
			"extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX +
			"extra.PLAYLIST_ID";
	/**
	 * A value of zero or less turns off the freshness check; when the extra is absent,
	 * onHandleIntent falls back to DEFAULT_FRESHNESS.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX +
			"extra.MAX_AGE_MILLISECS";
	/**
	 * These four extras carry ids of string-array resources; expansion reads all four, and a
	 * missing extra arrives as 0.
	 */
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX +
			"extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX +
			"extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX +
			"extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX +
			"extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX +
			"extra.SAVE_AFTER_EXPANDING";

	private static final String BROADCAST_PREFIX = ACTION_PREFIX + 
			"broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED =
			BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
			BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED =
			BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED =
			BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR =
			BROADCAST_PREFIX + "ERROR";

    // One day in milliseconds.
    private static final long DEFAULT_FRESHNESS = 86400000L;
	
	/**
	 * Static so the ACTION_PREFIX initializer can call it; it returns PREFS_NAME followed by a
	 * dot.
	 */
	public static String getActionPrefix() {
		return "com.dralalix.lagudjremixpalingviral.Audioplayer_1582619597_ed5efdcb1e.PlaylistManager.";
	}
	
	/**
	 * Returns UNKNOWN when nothing is stored; a stored string that is not a PlaylistStatus
	 * constant name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus ps = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		if ((prefs != null) &&
				prefs.contains(STATUS)) {
			ps = PlaylistStatus.valueOf(
					prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return ps;
	}

	/**
	 * Sets the maximum age to 0, so a load started this way accepts a file with any timestamp.
	 */
	static Intent createLoadIntent(Context ctxt, String pathname) {
		Intent intent = new Intent(
	    	ACTION_LOAD,
	        null,
	        ctxt,
	        Audioplayer_1582619597_ed5efdcb1e_PlaylistManager.class);
	    intent.putExtra(
	    	EXTRA_FILENAME,
	        pathname);
		intent.putExtra(
			EXTRA_MAX_AGE_MILLISECS,
			(long)0);
		return intent;
	}
	
	/**
	 * Lets callers seed the playlist that later expand and save intents work on, without a load.
	 */
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	public Audioplayer_1582619597_ed5efdcb1e_PlaylistManager() {
		// The name passed to IntentService names its single worker thread.
		super(Audioplayer_1582619597_ed5efdcb1e_PlaylistManager.class.getSimpleName());
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
	    // Get the LocalBroadcastManager instance
	    broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is written before the path is checked, so isLoadingOrExpanding reports
				// true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				final String pathname = intent.getStringExtra(
						EXTRA_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, DEFAULT_FRESHNESS);
				if ((pathname != null) && (!"".equals(pathname))) {
					final Playlist loadedPlaylist = loadPlaylist(
							pathname, maxAgeMillisecs);
					// Cancellation is checked after loading and wins over success: the loaded
					// playlist is dropped and currentPlaylist keeps its old value.
					if (cancelled ||
                        ((loader != null) && loader.isCancelled()) ||
                        ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
                    	broadcastError(pathname, null);
					} else if (loadedPlaylist != null) {
						if (loadedPlaylist != null) {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                    // Assigned before the broadcast, so a receiver calling
		                    // getCurrentPlaylist gets the new playlist.
		                    currentPlaylist = loadedPlaylist;
							loadedIntent.putExtra(EXTRA_FILENAME, pathname);
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID,
									loadedPlaylist.id);
							broadcaster.sendBroadcast(loadedIntent);
						}
					} else {
						// Sent when nothing was loaded without a cancel; EXTRA_STATUS holds the
						// reason loadPlaylist set, such as STALE or NOT_FOUND.
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, pathname);
						broadcaster.sendBroadcast(notLoadedIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
	            	broadcastError(pathname, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Copies the static field once, so the rest of this branch works on one playlist
				// even if the field changes.
				final Playlist originalPlaylist = currentPlaylist;
				if (originalPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
	            	broadcastError(null, null);
				} else {
					String originalId = originalPlaylist.id;

					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(
							EXTRA_FILENAME);
					// An empty filename turns saving off; a null filename with the flag true still
					// yields true, and savePlaylist then rejects it with ERROR_SAVING.
					final boolean saveAfter = !"".equals(filename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
									false);

					final Playlist expandedPlaylist;
					// Returns before any expansion work when a cancel has already arrived.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist.id);
						expandedPlaylist = null;
						return;
					} else {
						expandedPlaylist = expandPlaylist(originalPlaylist,
								filesResId, titlesResId, descriptionsResId,
								trackTypesResId);
					}

					// The expander can be cancelled from the main thread while it builds, so its
					// flag is checked after expandPlaylist returns.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		            	broadcastError(null, originalId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the expanded playlist before currentPlaylist is
						// replaced and before the broadcast is sent.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                    currentPlaylist = expandedPlaylist;
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID,
									expandedPlaylist.id);
							broadcaster.sendBroadcast(expandedIntent);
						}
						// Saving runs after the expanded broadcast, so the status moves on from
						// EXPANDED to SAVING and then SAVED or ERROR_SAVING.
						if (saveAfter) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
		            	broadcastError(null, originalId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
				// ERROR_SAVING.
				final Playlist playlistToSave = currentPlaylist;
				final String filename = intent.getStringExtra(
						EXTRA_FILENAME);
				savePlaylist(playlistToSave, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand().
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ((intent != null) &&
				(ACTION_CANCEL.equals(intent.getAction()))) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			this.stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Reads only the header first and reads the body only if the file is fresh. Example: maxAge
	 * 86400000 and a timestamp two hours old give age 7200000, so it loads as FRESH; a timestamp
	 * in the future gives a negative age and STALE.
	 */
	private Playlist loadPlaylist(String pathname, long maxAgeMillisecs) {
		loader = new Playlist.PlaylistLoader();
		Playlist loadedPlaylist = null;

		if (loader != null) {
			try {
				// Taken before the header is read, so the time the read takes does not count
				// toward the file's age.
				long now = System.currentTimeMillis();
				loader.readHeader(this, pathname);
				// If the header read was cancelled or failed, nothing is loaded and the status
				// stays LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					if ((maxAgeMillisecs <= 0) ||
							((age >= 0) && (age <= maxAgeMillisecs))) {
						loadedPlaylist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(loadedPlaylist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}

	/**
	 * Copies the original's id, title and metadata into a new expander, then builds from four
	 * parallel string arrays; the expander is kept in the field so a cancel can reach it.
	 */
	private Playlist expandPlaylist(Playlist originalPlaylist,
			int filesResId, int titlesResId, int descriptionsResId,
			int trackTypesResId) {
		Playlist expandedPlaylist = null;
		
		if (originalPlaylist != null) {
			Resources resources = getResources();
			if (resources != null) {
				expander = new Playlist.PlaylistExpander(
						originalPlaylist.id,
						originalPlaylist.title);
				if (expander != null) {
					String[] files = resources.getStringArray(filesResId);
					String[] titles = resources.getStringArray(titlesResId);
					String[] descriptions = resources.getStringArray(
							descriptionsResId);
					String[] trackTypes = resources.getStringArray(
							trackTypesResId);
					expander.description = originalPlaylist.description;
					expander.artwork = originalPlaylist.artwork;
					expander.author = originalPlaylist.author;
					expander.homepage = originalPlaylist.homepage;
					expandedPlaylist = expander.addTracks(
							files, titles, descriptions, trackTypes).build();
				}
			}
		}
		return expandedPlaylist;
	}
	
	/**
	 * Replaces loader with one that wraps the playlist. Success returns early; a null playlist, an
	 * empty filename or an IOException all fall through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlistToSave, String filename) {
		if ((playlistToSave != null) &&
				(filename != null) &&
				(!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlistToSave);
			if (loader == null) {
				return;
			}
        	try {
				loader.writePlaylist(this, filename);
				setStatus(PlaylistStatus.SAVED);
            	broadcastPlaylistSaved(filename);
            	return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}			
		setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(filename, null);
	}
				
	/**
	 * Keeps the in-memory field and the persisted copy in step, so readStatus matches the status
	 * carried in broadcasts.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus(STATUS, newStatus);
	}
	
    private void broadcastPlaylistSaved(String filespec) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filespec);
        broadcaster.sendBroadcast(intent);
    }
	
	/**
	 * commit writes synchronously on the worker thread, so the stored status is in place before
	 * the broadcast that follows.
	 */
	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(
				PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}
	
    /**
     * Always carries the current status; the filename and playlist id are added only when they are
     * not null.
     */
    private void broadcastError(String filespec, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filespec != null) {
	        intent.putExtra(EXTRA_FILENAME, filespec);
        }
        if (playlistId != null) {
        	intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }

	@Override
	public void onDestroy() {
		// A pending or running loader is marked cancelled unless the status is SAVING, so a write
		// in progress is left to finish.
		if ((status != PlaylistStatus.SAVING) &&
				(loader != null) &&
				(loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if ((expander != null) &&
				(expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * These helpers read the persisted status rather than the field, so they work with the service
	 * stopped; a status such as LOADING stays stored until the next setStatus.
	 */
	static boolean isExpanding(ContextWrapper c) {
    	PlaylistStatus ps = readStatus(c);
		return (ps == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper c) {
    	PlaylistStatus ps = readStatus(c);
		return ((ps == PlaylistStatus.LOADING) || (ps == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(ContextWrapper c) {
    	PlaylistStatus ps = readStatus(c);
		return ((ps == PlaylistStatus.SAVING) || (ps == PlaylistStatus.EXPANDING));
	}

}

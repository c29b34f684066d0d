/*
 * Runs an Android service that holds an in-memory cache map for the current cache file. It hands
 * downloads, saves and loads to helper services and learns their results through local broadcasts,
 * which it re-broadcasts to clients as its own AudioCache actions. Requests arrive through
 * onStartCommand or from bound clients, and download() puts the service in the foreground. The
 * receivers update item status, and when the last pending download ends they save any changes and
 * leave the foreground. The maps are shared in a static table keyed by cache file name. savingFile
 * and loadingFile keep a save or load from being requested twice, and lastChangeTime against
 * lastSaveTime decides whether a save is needed. onCreate must run before anything that
 * broadcasts, because it sets broadcastManager.
 */
package com.dralalix.lagudjremixpalingviral;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheController {
	/**
	 * Built on first use by getNotificationBuilder and then reused, so progress updates change the
	 * same builder that the foreground notification came from.
	 */
	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;
	/**
	 * Raised once for each download handed to FileDownloader and lowered when a download ends;
	 * when it reaches zero, the service saves and leaves the foreground. It is clamped so it never
	 * goes below zero.
	 */
	private int foregroundCount;
	/**
	 * URIs of downloads in flight. The set is put back to null whenever its last entry is removed,
	 * so every reader checks for null first.
	 */
	private Set<String> pendingDownloads;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private AudioCacheMap cache;
	/**
	 * hasChanges() compares these two times. For example, a change at 1000 and a finished save
	 * that began at 900 leave lastSaveTime at 900, so there are still changes to save.
	 */
	private long lastChangeTime;
	private long lastSaveTime;
	/**
	 * Name of the cache file whose save is in flight, or "" when none is; saver results for any
	 * other name are ignored.
	 */
	private String savingFile;
	/**
	 * Time the current save was started; it is copied into lastSaveTime only if that save
	 * succeeds.
	 */
	private long savingTime;
	/**
	 * Name of the file whose normal load is in flight, or "" when none is. loadFile() skips a
	 * second request for this name, and loader results for other names are ignored.
	 */
	private String loadingFile;
	/**
	 * Cache maps keyed by cache file name, held statically so they outlive a single service
	 * instance. The table is created on first registerCache().
	 */
	private static Map<String, AudioCacheMap> caches;
	/**
	 * Cache file that the in-memory cache belongs to. It is sent with each download as
	 * AUDIO_CACHE_FILENAME so the result can be matched back to the right cache.
	 */
	private String currentFile = "";
	/**
	 * When this holds a name after a save ends with SAVED, CANCELLED or ERROR, that file is loaded
	 * and the field is cleared.
	 */
	private String pendingFile = "";
	LocalBroadcastManager broadcastManager;
	private StatusListener statusListener;

	/**
	 * Attached to every cache map this service uses, so a deletion the map reports becomes a
	 * DELETED broadcast, or an ERROR broadcast with a message.
	 */
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
		@Override
		public void onDelete(String key, String path, boolean success) {
			if (success) {
				broadcastDeleted(key, path);
			} else {
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	/**
	 * Attached to each active map. Any status change stamps lastChangeTime so hasChanges() turns
	 * true, broadcasts STATUS_CHANGE with the status name, and then forwards to statusListener if
	 * one is set.
	 */
	private StatusListener changeListener = new AudioCacheController.StatusListener() {
		@Override
		public void onStatusChanged(String file, CacheItem.Status status) {
			lastChangeTime = System.currentTimeMillis();
			Intent i = new Intent();
			i.setAction("com.dralalix.lagudjremixpalingviral.AudioCache.broadcast.STATUS_CHANGE");
			i.addCategory(Intent.CATEGORY_DEFAULT);
			i.putExtra("com.dralalix.lagudjremixpalingviral.extra.STATUS", status.name());
			i.putExtra("com.dralalix.lagudjremixpalingviral.extra.FILE", file);
			broadcastManager.sendBroadcast(i);
			if (statusListener != null) {
				statusListener.onStatusChanged(file, status);
			}
		}
	};

	/**
	 * Size given to every AudioCacheMap this class creates.
	 */
	static final int getDefaultCacheSize() {
		return 1024;
	}

	/**
	 * deleteListener is a field declared above, and field initializers run before the constructor
	 * body, so the map is given a non-null listener here.
	 */
	public AudioCacheService() {
		super();
		cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new LocalBinder<>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		NetworkUtils.init(this);

		// Set first, because the receivers, the listeners and every broadcast helper send through
		// it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification channels exist only from API 26. The id "audio_cache" must match the one
		// that getNotificationBuilder() passes.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			notificationManager.createNotificationChannel(notificationChannel);
		}

		// Replaces a null map, as left by an earlier onDestroy(), or the shared EMPTY map with a
		// fresh one, so the status listener is never attached to EMPTY.
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
		}
		cache.statusListener = changeListener;

		// Each receiver is registered only when its field is null, so calling onCreate again does
		// not register it twice.
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dralalix.lagudjremixpalingviral.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.dralalix.lagudjremixpalingviral.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.dralalix.lagudjremixpalingviral.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.dralalix.lagudjremixpalingviral.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.dralalix.lagudjremixpalingviral.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}
		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dralalix.lagudjremixpalingviral.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.dralalix.lagudjremixpalingviral.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.dralalix.lagudjremixpalingviral.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, filter);
				// Cleared on registration so that no stale name can match a saver result.
				savingFile = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dralalix.lagudjremixpalingviral.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.dralalix.lagudjremixpalingviral.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.dralalix.lagudjremixpalingviral.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.dralalix.lagudjremixpalingviral.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFile = "";
			}
		}
		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dralalix.lagudjremixpalingviral.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.dralalix.lagudjremixpalingviral.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.dralalix.lagudjremixpalingviral.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}

	/**
	 * Unregisters every receiver, saves any pending changes, then detaches the listeners and drops
	 * the map.
	 */
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFile = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// Must run before cache is set to null, because startSaver() does nothing when the map is
		// null.
		saveIfChanged();

		if (cache != null) {
			cache.statusListener = null;
			cache.deleteListener = null;
		}
		// The static maps outlive this instance, but their listeners capture it, so the listeners
		// are cleared so that no map calls back into a destroyed service.
		if (caches != null) {
			for (AudioCacheMap map : caches.values()) {
				map.statusListener = null;
				map.deleteListener = null;
			}
		}
		cache = null;

		super.onDestroy();
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// return true so onRebind() will be called when a client reconnects
		return true;
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	/**
	 * Dispatches on the intent action. Both SAVE_CACHE and LOAD_CACHE fall back to currentFile
	 * when FILENAME is missing or empty. START_NOT_STICKY means the system does not restart the
	 * service with these commands after killing it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if (action.equals("com.dralalix.lagudjremixpalingviral.AudioCache.action.START")) {
			// nothing to do
		} else if (action.equals("com.dralalix.lagudjremixpalingviral.AudioCache.action.SAVE_CACHE")) {
			String f = intent.getStringExtra("com.dralalix.lagudjremixpalingviral.extra.FILENAME");
			if (f == null || f.length() == 0) {
				if (currentFile != null && currentFile.length() > 0) {
					f = currentFile;
				}
			}
			// With ONLY_IF_CHANGED set, the save is skipped unless hasChanges() is true. For
			// example, lastChangeTime 500 and lastSaveTime 600 mean no save.
			if (!intent.getBooleanExtra("com.dralalix.lagudjremixpalingviral.extra.ONLY_IF_CHANGED", false) || hasChanges()) {
				saveCache(f);
			}
		} else if (action.equals("com.dralalix.lagudjremixpalingviral.AudioCache.action.LOAD_CACHE")) {
			String f = intent.getStringExtra("com.dralalix.lagudjremixpalingviral.extra.FILENAME");
			if (f == null || f.length() == 0) {
				if (currentFile != null && currentFile.length() > 0) {
					f = currentFile;
				}
			}
			loadFile(f);
		} else if (action.equals("com.dralalix.lagudjremixpalingviral.AudioCache.action.SET_ITEM")) {
			// Not implemented
		} else if (action.equals("com.dralalix.lagudjremixpalingviral.AudioCache.action.DOWNLOAD")) {
			// Missing boolean extras default to false, and a missing AUTOPLAY_INTENT reaches
			// download() as null.
			download(intent.getStringExtra("com.dralalix.lagudjremixpalingviral.extra.FROM_URI"),
					intent.getBooleanExtra("com.dralalix.lagudjremixpalingviral.extra.OVERWRITE", false),
					intent.getBooleanExtra("com.dralalix.lagudjremixpalingviral.extra.AUTOPLAY", false),
					intent.getParcelableExtra("com.dralalix.lagudjremixpalingviral.extra.AUTOPLAY_INTENT"));
		} else if (action.equals("com.dralalix.lagudjremixpalingviral.AudioCache.action.DELETE")) {
			deleteCache(intent.getStringExtra("com.dralalix.lagudjremixpalingviral.extra.FROM_URI"));
		}
		return START_NOT_STICKY;
	}

	/**
	 * Handles FileDownloader results. A result applies to the in-memory map when its scope is
	 * currentFile (isLocal), or when the map already contains the URI; otherwise only DOWNLOADED
	 * does anything, by forwarding to the updater.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String scope = intent.getStringExtra("com.dralalix.lagudjremixpalingviral.extra.AUDIO_CACHE_FILENAME");
			boolean isLocal = scope != null && scope.equals(currentFile);
			if ("com.dralalix.lagudjremixpalingviral.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String uri = intent.getStringExtra("com.dralalix.lagudjremixpalingviral.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					// DOWNLOADING also records the URI as pending. Because ArraySet keeps one
					// entry per URI, a URI already added by download() stays a single entry.
					if (isLocal || cache.contains(uri)) {
						String path = intent.getStringExtra("com.dralalix.lagudjremixpalingviral.extra.TO_PATH");
						cache.setStatus(uri, CacheItem.Status.DOWNLOADING);
						addPendingDownload(uri);
						Intent i = new Intent();
						i.setAction("com.dralalix.lagudjremixpalingviral.AudioCache.broadcast.DOWNLOADING");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra("com.dralalix.lagudjremixpalingviral.extra.FROM_URI", uri);
						i.putExtra("com.dralalix.lagudjremixpalingviral.extra.TO_PATH", path);
						broadcastManager.sendBroadcast(i);
					}
				}
			}
			if ("com.dralalix.lagudjremixpalingviral.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String uri = intent.getStringExtra("com.dralalix.lagudjremixpalingviral.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (isLocal || cache.contains(uri)) {
						String path = intent.getStringExtra("com.dralalix.lagudjremixpalingviral.extra.TO_PATH");

						// The item is pinned on download; deleteCache() unpins it once the file is
						// removed.
						cache.setPinned(uri, true);
						cache.setStatus(uri, CacheItem.Status.DOWNLOADED);

						// The autoplay PendingIntent is fired if present; a cancelled one is
						// ignored.
						if (intent.getBooleanExtra("com.dralalix.lagudjremixpalingviral.extra.AUTOPLAY", false)) {
							PendingIntent pi = intent.getParcelableExtra("com.dralalix.lagudjremixpalingviral.extra.AUTOPLAY_INTENT");
							if (pi != null) {
								try {
									pi.send();
								} catch (PendingIntent.CanceledException ce) {
								}
							}
						}

						// Read before the URI is removed below, since removing it would make
						// isPending() false.
						boolean wasPending = isLocal || isPending(uri);
						if (pendingDownloads != null) {
							pendingDownloads.remove(uri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(uri, path);
						// The last download to end saves any changed state and then calls
						// stopForeground(true), which removes the notification.
						if (wasPending) {
							foregroundCount--;
							if (foregroundCount <= 0) {
								foregroundCount = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					// Not local means the download was started for another cache file, for example
					// before openCacheFile() switched files. The updater writes the result into
					// that file, and its SAVED broadcast releases the pending entry in
					// AudioCacheUpdaterReceiver. A URI that is also in the current map takes both
					// paths.
					if (!isLocal) {
						// Let the updater record this download in the cache file it belongs to.
						String path = intent.getStringExtra("com.dralalix.lagudjremixpalingviral.extra.TO_PATH");
						if (scope != null && scope.length() > 0 && uri.length() > 0 && path != null && path.length() > 0) {

							// ContextCompat.startForegroundService calls startForegroundService on
							// API 26 and later and startService before that.
							Intent i = new Intent("com.dralalix.lagudjremixpalingviral.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null) {
								i.putExtras(intent.getExtras());
							}
							i.putExtra("com.dralalix.lagudjremixpalingviral.extra.AUDIO_CACHE_FILENAME", scope);
							i.putExtra("com.dralalix.lagudjremixpalingviral.extra.KEY", uri);
							i.putExtra("com.dralalix.lagudjremixpalingviral.extra.PATH", path);
							ContextCompat.startForegroundService(AudioCacheService.this, i);

						}
					}
				}
			}
			// PROGRESS only updates the notification and leaves the pending count and the item
			// status unchanged.
			if ("com.dralalix.lagudjremixpalingviral.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String uri = intent.getStringExtra("com.dralalix.lagudjremixpalingviral.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (isLocal || cache.contains(uri)) {
						long current = intent.getLongExtra("com.dralalix.lagudjremixpalingviral.extra.PROGRESS_BYTES", 0);
						long total = intent.getLongExtra("com.dralalix.lagudjremixpalingviral.extra.TOTAL_BYTES", 0);
						String path = intent.getStringExtra("com.dralalix.lagudjremixpalingviral.extra.TO_PATH");
						// file name part of the path
						String name = "";
						if (path != null) {
							// Takes the text after the last '/', or after the last '\\' if there
							// is no '/'. For example, "/a/b/song.mp3" gives pos 4 and the name
							// "song.mp3", and a path with neither separator is used whole.
							int pos = path.lastIndexOf('/');
							if (pos < 0) {
								pos = path.lastIndexOf('\\');
							}
							name = pos >= 0 ? path.substring(pos + 1) : path;
						}

						// When TOTAL_BYTES is missing, both values default to 0, and
						// setProgress(0, 0, false) shows no progress bar.
						Notification notification = getNotificationBuilder()
						.setContentText(name)
						.setProgress((int)total, (int)current, false)
						.build();
						// Uses the same id as startForeground(), so each update replaces the
						// foreground notification rather than adding a new one.
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			}
			if ("com.dralalix.lagudjremixpalingviral.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String uri = intent.getStringExtra("com.dralalix.lagudjremixpalingviral.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (isLocal || cache.contains(uri)) {
						cache.setStatus(uri, CacheItem.Status.CANCELLED);
						// Only a download counted as pending lowers foregroundCount, which matches
						// the single increment made in download().
						if (isLocal || isPending(uri)) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(uri);
								if (pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}
							foregroundCount--;
							if (foregroundCount <= 0) {
								foregroundCount = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
			if ("com.dralalix.lagudjremixpalingviral.FileDownloader.broadcast.ERROR".equals(action)) {
				String uri = intent.getStringExtra("com.dralalix.lagudjremixpalingviral.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (isLocal || cache.contains(uri)) {
						cache.setStatus(uri, CacheItem.Status.ERROR);
						String errorMessage = intent.getStringExtra("com.dralalix.lagudjremixpalingviral.extra.ERROR_MESSAGE");
						// A download error with a message names the URI in FILE; without a
						// message, broadcastError() sends an empty FILE.
						if (errorMessage != null && errorMessage.length() > 0) {
							Intent i = new Intent();
							i.setAction("com.dralalix.lagudjremixpalingviral.AudioCache.broadcast.ERROR");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							i.putExtra("com.dralalix.lagudjremixpalingviral.extra.ERROR_MESSAGE", errorMessage);
							i.putExtra("com.dralalix.lagudjremixpalingviral.extra.FILE", uri);
							broadcastManager.sendBroadcast(i);
						} else {
							broadcastError();
						}
						if (isLocal || isPending(uri)) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(uri);
								if (pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}
							foregroundCount--;
							if (foregroundCount <= 0) {
								foregroundCount = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	};

	/**
	 * Handles saver results, acting only on the file named by savingFile, so results from a save
	 * that was superseded are dropped. Each outcome clears savingFile, so a later save of the same
	 * name is not rejected as a duplicate, and then any pendingFile is loaded.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.dralalix.lagudjremixpalingviral.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String f = intent.getStringExtra("com.dralalix.lagudjremixpalingviral.extra.FILENAME");
				if (f != null && f.equals(savingFile)) {
					// Only a successful save advances lastSaveTime, to when the save began, so a
					// change made while it ran is saved next. After a cancel or error,
					// hasChanges() stays true, so the next saveIfChanged() tries again.
					lastSaveTime = savingTime;
					Intent i = new Intent();
					i.setAction("com.dralalix.lagudjremixpalingviral.AudioCache.broadcast.SAVED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra("com.dralalix.lagudjremixpalingviral.extra.FILENAME", f);
					broadcastManager.sendBroadcast(i);
					savingFile = "";
					// If a load has been requested, do it now
					if (pendingFile != null && pendingFile.length() > 0) {
						loadFile(pendingFile);
						pendingFile = "";
					}
				}
			} else if ("com.dralalix.lagudjremixpalingviral.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String f = intent.getStringExtra("com.dralalix.lagudjremixpalingviral.extra.FILENAME");
				if (f != null && f.equals(savingFile)) {
					broadcastCancelled(f);
					savingFile = "";
					// If a load has been requested, do it now
					if (pendingFile != null && pendingFile.length() > 0) {
						loadFile(pendingFile);
						pendingFile = "";
					}
				}
			} else if ("com.dralalix.lagudjremixpalingviral.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String f = intent.getStringExtra("com.dralalix.lagudjremixpalingviral.extra.FILENAME");
				if (f != null && f.equals(savingFile)) {
					broadcastError();
					savingFile = "";
					// If a load has been requested, do it now
					if (pendingFile != null && pendingFile.length() > 0) {
						loadFile(pendingFile);
						pendingFile = "";
					}
				}
			}
		}
	}

	/**
	 * Handles loader results. Loads started by mergeAndDelete() carry MERGE_AND_DELETE and never
	 * set loadingFile, so those results are recognised by the extra; normal loads are matched
	 * against currentFile or loadingFile.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.dralalix.lagudjremixpalingviral.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String f = intent.getStringExtra("com.dralalix.lagudjremixpalingviral.extra.FILENAME");
				if (f != null && f.length() > 0) {
					if (intent.getBooleanExtra("com.dralalix.lagudjremixpalingviral.extra.MERGE_AND_DELETE", false)) {
						boolean obsolete = false;
						if (f != null && f.length() > 0) {
							if (!f.equals(currentFile)) {
								// Looks up the map registered under the loaded name; if none is
								// registered, the merge branch does nothing and broadcasts
								// nothing.
								AudioCacheMap map = getCache(f);
								if (map != null) {
									if (map != null) {
										map.deleteListener = deleteListener;
										map.statusListener = changeListener;
										// The current items are merged into the loaded map, which
										// then becomes the active map and is registered under
										// currentFile, so the next save writes the merged result
										// there.
										if (map != cache && cache != null) {
											map.mergeFrom(cache);
										}
										cache = map;

										// register our current file against the updated cache
										registerCache(currentFile, cache);
									}
									// delete the merged file and mark it as not found
									File file = getFileStreamPath(f);
									String path = file.getAbsolutePath();
									if (file.exists()) {
										FileDeleteTask task = new FileDeleteTask(
											new FileDeleteTask.FileDeleteCallback() {
												@Override
												public void onResult(boolean success) {}
											}
										);
										task.execute(path);
									}
									// Marked in preferences so that mergeAndDelete() skips this
									// name from now on. The file is also dropped from the table,
									// and deleted on a background task whose result is ignored.
									markNotFound(AudioCacheService.this, f);
									if (caches != null && f.length() > 0) {
										caches.remove(f);
									}
									obsolete = true;
								}
							}
						}
						if (obsolete) {
							// Stamping lastChangeTime makes hasChanges() true, so the merged map
							// is saved by the next saveIfChanged().
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(f);
						}
					} else {
						if (f.equals(currentFile)) {
							// Merges the current items into the map registered for f. If no map is
							// registered, setCurrentFile() calls loadFile(f), which is skipped
							// because loadingFile still equals f; for that reason loadingFile is
							// cleared only after this call.
							setCurrentFile(f, true);
							if (f.equals(pendingFile)) {
								pendingFile = "";
							}
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(f);
							loadingFile = "";
						}
					}
				}
			} else if ("com.dralalix.lagudjremixpalingviral.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String f = intent.getStringExtra("com.dralalix.lagudjremixpalingviral.extra.FILENAME");
				if (f != null && f.equals(loadingFile)) {
					broadcastCancelled(f);
					loadingFile = "";
				}
			} else if ("com.dralalix.lagudjremixpalingviral.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String f = intent.getStringExtra("com.dralalix.lagudjremixpalingviral.extra.FILENAME");
				// A merge source that cannot be found is marked so it is not tried again, and no
				// error is broadcast for it.
				if (intent.getBooleanExtra("com.dralalix.lagudjremixpalingviral.extra.MERGE_AND_DELETE", false)) {
					markNotFound(AudioCacheService.this, f);
				} else if (f != null && f.equals(loadingFile)) {
					broadcastError();
					loadingFile = "";
				}
			} else if ("com.dralalix.lagudjremixpalingviral.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String f = intent.getStringExtra("com.dralalix.lagudjremixpalingviral.extra.FILENAME");
				// Errors from a merge load are ignored; only the load being tracked reports ERROR.
				if (!intent.getBooleanExtra("com.dralalix.lagudjremixpalingviral.extra.MERGE_AND_DELETE", false) && f != null && f.equals(loadingFile)) {
					broadcastError();
					loadingFile = "";
				}
			}
		}
	}

	/**
	 * Handles the updater's results for downloads recorded into other cache files. SAVED fires
	 * autoplay and always broadcasts DOWNLOADED, and all three outcomes release the foreground
	 * count if the key was still pending.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.dralalix.lagudjremixpalingviral.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.dralalix.lagudjremixpalingviral.extra.KEY");
				if (key != null && key.length() > 0) {
					String path = intent.getStringExtra("com.dralalix.lagudjremixpalingviral.extra.PATH");
					if (intent.getBooleanExtra("com.dralalix.lagudjremixpalingviral.extra.AUTOPLAY", false)) {
						PendingIntent pi = intent.getParcelableExtra("com.dralalix.lagudjremixpalingviral.extra.AUTOPLAY_INTENT");
						if (pi != null) {
							try {
								pi.send();
							} catch (PendingIntent.CanceledException ce) {
							}
						}
					}
					if (isPending(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(key, path);
						foregroundCount--;
						if (foregroundCount <= 0) {
							foregroundCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					} else {
						broadcastDownloaded(key, path);
					}
				}
			} else if ("com.dralalix.lagudjremixpalingviral.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.dralalix.lagudjremixpalingviral.extra.KEY");
				if (key != null && key.length() > 0) {
					if (isPending(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						foregroundCount--;
						if (foregroundCount <= 0) {
							foregroundCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			} else if ("com.dralalix.lagudjremixpalingviral.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.dralalix.lagudjremixpalingviral.extra.KEY");
				if (key != null && key.length() > 0) {
					if (isPending(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						foregroundCount--;
						if (foregroundCount <= 0) {
							foregroundCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Saves the active map under the given name; startSaver() drops the request if that name is
	 * already being saved.
	 */
	private void saveCache(String filename) {
		startSaver(filename, cache);
	}

	/**
	 * Sets loadingFile before starting the loader, so a second request for the same name, before
	 * the result arrives, is ignored.
	 */
	final void loadFile(String filename) {
		// ignore empty names and a file that is already loading
		if (filename != null && filename.length() > 0 && !filename.equals(loadingFile)) {
			Intent i = new Intent(this, AudioCacheLoader.class);
			i.putExtra("com.dralalix.lagudjremixpalingviral.extra.FILENAME", filename);
			loadingFile = filename;
			startService(i);
			if (filename.equals(pendingFile)) {
				pendingFile = "";
			}
		}
	}

	/**
	 * Makes filename the current file. With no map registered for it, a new empty map is
	 * registered and the file is loaded. With a map registered, that map is adopted, and when
	 * merge is true the current items are merged into it first. For example, opening "b" while "a"
	 * is active with merge false swaps to the registered map for "b" unchanged.
	 */
	private void setCurrentFile(String filename, boolean merge) {
		// Get the cache that this file relates to.
		AudioCacheMap currentCache = getCache(filename);
		if (currentCache == null) {
			// no cache in memory for this file: start with an empty one and load the file
			cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
			cache.statusListener = changeListener;

			registerCache(filename, cache);

			loadFile(filename);

		} else {
			// We have a cache for this file in memory: use it instead of the current cache
			currentCache.deleteListener = deleteListener;
			currentCache.statusListener = changeListener;
			// If merge is requested, merge the items of the current cache into this one
			if (merge && cache != null && currentCache != cache) {
				currentCache.mergeFrom(cache);
			}
			cache = currentCache;
		}
		currentFile = filename;
	}

	/**
	 * An empty or null key is ignored, and a null map removes the entry; ConcurrentHashMap does
	 * not accept null values.
	 */
	public static void registerCache(String key, AudioCacheMap cache) {
		if (key != null && key.length() > 0) {
			if (caches == null) {
				caches = new ConcurrentHashMap<String, AudioCacheMap>();
			}
			if (caches != null) {
				if (cache != null) {
					caches.put(key, cache);
				} else {
					caches.remove(key);
				}
			}
		}
	}

	/**
	 * Returns null for an empty key or before any map has been registered.
	 */
	public static AudioCacheMap getCache(String key) {
		if (key != null && key.length() > 0) {
			if (caches != null) {
				return caches.get(key);
			}
		}
		return null;
	}

	/**
	 * Stores "notfound_" + filename as true in the "AudioCacheService" preferences; apply() writes
	 * to disk in the background.
	 */
	private static void markNotFound(Context context, String filename) {
		if (filename != null && filename.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					String key = "notfound_" + filename;
					editor.putBoolean(key, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * Starts a loader with MERGE_AND_DELETE, and AudioCacheLoaderReceiver merges the current items
	 * into the loaded map and deletes the file. Names marked not found are skipped, and so is
	 * currentFile, which would otherwise merge into itself.
	 */
	public void mergeAndDelete(String filename) {
		if (filename.length() > 0) {

			boolean obsolete = false;
			// skip files already marked as not found
			if (filename != null) {
				if (filename.length() > 0) {
					SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
					if (prefs != null) {
						String key = "notfound_" + filename;
						obsolete = prefs.getBoolean(key, false);
					}
				}
			}
			if (obsolete) {
				return;
			}

			if (!filename.equals(currentFile)) {
				// load the file to merge it into the current cache
				Intent i = new Intent(this, AudioCacheLoader.class);
				i.putExtra("com.dralalix.lagudjremixpalingviral.extra.FILENAME", filename);
				i.putExtra("com.dralalix.lagudjremixpalingviral.extra.MERGE_AND_DELETE", true);
				startService(i);
			}
		}
	}

	/**
	 * Does nothing when the name is already current. When there is no current file yet, it adopts
	 * the new one with merge, so items gathered before any file was opened carry over. Otherwise
	 * it registers and saves the current map under its own name, then switches without merging.
	 */
	public final void openCacheFile(String filename) {
		if (filename.length() > 0) {
			if (cache != null) {
				if (filename.equals(currentFile)) {
					return;
				}
				if (currentFile == null || currentFile.length() <= 0) {
					setCurrentFile(filename, true);
					return;
				}
				// keep and save the current cache before switching
				registerCache(currentFile, cache);
				saveCache(currentFile);
			}
			setCurrentFile(filename, false);
		}
	}

	/**
	 * Strictly greater, so a change stamped at the same millisecond as the start of a save counts
	 * as saved.
	 */
	private boolean hasChanges() {
		return lastChangeTime > lastSaveTime;
	}

	private void saveIfChanged() {
		if (hasChanges()) {
			startSaver(currentFile, cache);
		}
	}

	/**
	 * Only one save is tracked at a time. A repeat request for the name being saved is dropped,
	 * not queued. A request for another name replaces savingFile, so the result of the earlier
	 * save no longer matches and is ignored.
	 */
	private void startSaver(String filename, AudioCacheMap cache) {
		// ignore null and duplicate requests
		if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFile)) {
			Intent i = new Intent(this, AudioCacheSaver.class);
			// register the cache being saved under its file name
			registerCache(filename, cache);
			i.putExtra("com.dralalix.lagudjremixpalingviral.extra.FILENAME", filename);
			savingFile = filename;
			savingTime = System.currentTimeMillis();
			ContextCompat.startForegroundService(this, i);
		}
	}

	public final void setProgress(String key, int progress) {
		if (cache != null) {
			cache.setProgress(key, progress);
		}
	}

	public final void setStatus(String key, CacheItem.Status status) {
		if (cache != null) {
			cache.setStatus(key, status);
		}
	}

	public final void setProgressStatus(String key, int progress, CacheItem.Status status) {
		if (cache != null) {
			cache.setProgressStatus(key, progress, status);
		}
	}

	public final void setPinned(String key, boolean pinned) {
		if (cache != null) {
			cache.setPinned(key, pinned);
		}
	}

	/**
	 * Checks in order. A pending key returns true without starting anything. A null map or empty
	 * key returns false. An item marked downloaded whose file still exists is set READY and
	 * reported as ALREADY_IN_CACHE unless overwrite is true; if the file is missing, it falls
	 * through to a new download. Offline returns false. Otherwise the download is queued, and the
	 * method returns true.
	 */
	public final boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		if (isPending(key)) {
			return true;
		}
		if (cache == null || key == null || key.length() <= 0) {
			return false;
		}
		if (!overwrite && cache.isDownloaded(key)) {
			String path = cache.getFilePath(key);
			File f = new File(path);
			if (f.exists()) {
				cache.setStatus(key, CacheItem.Status.READY);
				broadcastAlreadyCached(key, path);
				return true;
			}
		}
		if (!NetworkUtils.isOnline()) {
			return false;
		}
		// stay in the foreground while downloads are pending
		showForegroundNotification(getNotificationBuilder().setContentText("") .build());
		cache.setStatus(key, CacheItem.Status.QUEUED);
		// make sure the cache directory exists
		new File(cache.getCacheDirectory()).mkdirs();

		// The temp path is stored on the item, while TO_PATH below carries the final file path.
		String tempPath = cache.generateTempPath(key);
		cache.setTempPath(key, tempPath);
		// Setting the filename extra ensures it is able to return status to the correct cache
		Intent i = new Intent(this, FileDownloader.class);
		i.putExtra("com.dralalix.lagudjremixpalingviral.extra.FROM_URI", key);
		i.putExtra("com.dralalix.lagudjremixpalingviral.extra.TO_PATH", cache.getFilePath(key));

		i.putExtra("com.dralalix.lagudjremixpalingviral.extra.ACCEPT_HEADER", "audio/*");
		i.putExtra("com.dralalix.lagudjremixpalingviral.extra.AUTOPLAY", autoplay);
		i.putExtra("com.dralalix.lagudjremixpalingviral.extra.AUDIO_CACHE_FILENAME", currentFile);
		i.putExtra("com.dralalix.lagudjremixpalingviral.extra.TIMESTAMP", System.currentTimeMillis());
		if (autoplayIntent != null) {
			i.putExtra("com.dralalix.lagudjremixpalingviral.extra.AUTOPLAY_INTENT", autoplayIntent);
		}
		i.putExtra("com.dralalix.lagudjremixpalingviral.extra.OVERWRITE", overwrite);
		ArrayList<String> bad = new ArrayList<String>();
		bad.add("text/html");
		i.putStringArrayListExtra("com.dralalix.lagudjremixpalingviral.extra.UNACCEPTABLE_MIME_TYPES", bad);
		startService(i);
		// Added after startService(). The DOWNLOADING broadcast adds the same URI again, which the
		// set keeps as one entry.
		addPendingDownload(key);
		return true;
	}

	public final boolean enqueueDownload(String key) {
		return download(key, false, false, null);
	}

	/**
	 * Only a QUEUED or DOWNLOADING item is cancelled. The outcome comes back as a CANCELLED
	 * broadcast, which updates the status and the pending count.
	 */
	public final void cancelDownload(String key) {
		if (cache != null && key != null && key.length() > 0) {
			CacheItem.Status status = cache.getStatus(key);
			if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
				Intent i = new Intent("com.dralalix.lagudjremixpalingviral.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				i.putExtra("com.dralalix.lagudjremixpalingviral.extra.FROM_URI", key);
				i.putExtra("com.dralalix.lagudjremixpalingviral.extra.TIMESTAMP", System.currentTimeMillis());
				i.putExtra("com.dralalix.lagudjremixpalingviral.extra.AUDIO_CACHE_FILENAME", currentFile);
				startService(i);
			}
		}
	}

	/**
	 * Returns true when the item is marked downloaded, before the background delete finishes; the
	 * outcome arrives as DELETED or as ERROR with a message. A file that is already gone only
	 * unpins the item and sets it READY, with no broadcast. Offline returns false.
	 */
	public final boolean deleteCache(final String key) {
		if (cache != null && key != null && key.length() > 0) {
			if (!NetworkUtils.isOnline()) {
				return false;
			}
			if (cache.isDownloaded(key)) {
				final String path = cache.getFilePath(key);
				if (path != null && path.length() > 0) {
					File file = new File(path);
					if (file.exists()) {
						FileDeleteTask task = new FileDeleteTask(
							new FileDeleteTask.FileDeleteCallback() {
								@Override
								public void onResult(boolean success) {
									if (success) {
										cache.setPinned(key, false);
										cache.setStatus(key, CacheItem.Status.READY);
										broadcastDeleted(key, path);
									} else {
										broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
									}
								}
							}
						);
						task.execute(path);
					} else {
						cache.setPinned(key, false);
						cache.setStatus(key, CacheItem.Status.READY);
					}
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * After onDestroy() the map is null, so reads fall back to CacheItem.empty(), false or "".
	 */
	public final CacheItem getItem(String key) {
		if (cache != null) {
			return cache.getItem(key);
		}
		return CacheItem.empty();
	}

	public final boolean contains(String key) {
		if (cache != null) {
			return cache.contains(key);
		}
		return false;
	}

	public final boolean isDownloaded(String key) {
		if (cache != null) {
			return cache.isDownloaded(key);
		}
		return false;
	}

	public final String getCacheDirectory() {
		if (cache != null) {
			return cache.getCacheDirectory();
		}
		return "";
	}

	public final String getFilePath(String key) {
		if (cache != null) {
			return cache.getFilePath(key);
		}
		return "";
	}

	public final String getFileName(String key) {
		if (cache != null) {
			return cache.getFileName(key);
		}
		return "";
	}

	final void broadcastLoaded(String filename) {
		Intent i = new Intent();
		i.setAction("com.dralalix.lagudjremixpalingviral.AudioCache.broadcast.LOADED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.dralalix.lagudjremixpalingviral.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(i);
	}

	final void broadcastCancelled(String filename) {
		Intent i = new Intent();
		i.setAction("com.dralalix.lagudjremixpalingviral.AudioCache.broadcast.CANCELLED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.dralalix.lagudjremixpalingviral.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * Sends an empty FILE extra, unlike broadcastErrorMessage(), which puts the URI in FILE.
	 */
	final void broadcastError() {
		Intent i = new Intent();
		i.setAction("com.dralalix.lagudjremixpalingviral.AudioCache.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.dralalix.lagudjremixpalingviral.extra.FILE", "");
		broadcastManager.sendBroadcast(i);
	}

	final void broadcastErrorMessage(String uri, String errorMessage) {
		Intent i = new Intent();
		i.setAction("com.dralalix.lagudjremixpalingviral.AudioCache.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.dralalix.lagudjremixpalingviral.extra.ERROR_MESSAGE", errorMessage);
		i.putExtra("com.dralalix.lagudjremixpalingviral.extra.FILE", uri);
		broadcastManager.sendBroadcast(i);
	}

	final void broadcastDownloaded(String uri, String path) {
		Intent i = new Intent();
		i.setAction("com.dralalix.lagudjremixpalingviral.AudioCache.broadcast.DOWNLOADED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.dralalix.lagudjremixpalingviral.extra.FROM_URI", uri);
		i.putExtra("com.dralalix.lagudjremixpalingviral.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(i);
	}

	private void broadcastAlreadyCached(String uri, String path) {
		Intent i = new Intent();
		i.setAction("com.dralalix.lagudjremixpalingviral.AudioCache.broadcast.ALREADY_IN_CACHE");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.dralalix.lagudjremixpalingviral.extra.FROM_URI", uri);
		i.putExtra("com.dralalix.lagudjremixpalingviral.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(i);
	}

	final void broadcastDeleted(String uri, String path) {
		Intent i = new Intent();
		i.setAction("com.dralalix.lagudjremixpalingviral.AudioCache.broadcast.DELETED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.dralalix.lagudjremixpalingviral.extra.FROM_URI", uri);
		i.putExtra("com.dralalix.lagudjremixpalingviral.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * The one builder is shared by the foreground notification and the progress updates.
	 * setContentText set by a progress update stays until it is set again, which download() does
	 * with "".
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder =
				new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	private void showForegroundNotification(Notification notification) {
		// Each call raises the count that the end-of-download handlers lower. download() calls
		// this only for a download it hands to the downloader.
		foregroundCount++;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * ArraySet keeps one entry per URL, so adding the same URL twice is harmless.
	 */
	private void addPendingDownload(String url) {
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(url);
	}

	/**
	 * False when the set is null, meaning no downloads are pending, or when the key is null.
	 */
	final boolean isPending(String key) {
		return pendingDownloads != null && key != null && pendingDownloads.contains(key);
	}
}

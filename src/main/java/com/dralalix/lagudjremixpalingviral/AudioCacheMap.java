package com.dralalix.lagudjremixpalingviral;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The audio cache's items by key (the track's URL), in access order. Past its capacity the eldest
 * unpinned items are dropped, and their files deleted. Synchronized, since the saver writes a map
 * on its worker thread.
 */
final class AudioCacheMap {
	static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	interface DeleteListener {
		void onDelete(String key, String path, boolean success);
	}

	AudioCacheController.StatusListener statusListener;
	DeleteListener deleteListener;
	private final int capacity;
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true);

	AudioCacheMap(int capacity, DeleteListener deleteListener) {
		this.capacity = capacity;
		this.deleteListener = deleteListener;
	}

	synchronized boolean contains(String key) {
		return items.containsKey(key);
	}

	/**
	 * An unknown key gives an empty item.
	 */
	synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		return item != null ? item : CacheItem.empty();
	}

	synchronized CacheItem.Status getStatus(String key) {
		return getItem(key).status;
	}

	synchronized void setStatus(String key, CacheItem.Status status) {
		CacheItem item = item(key);
		if (item.status != status) {
			item.status = status;
			if (statusListener != null) {
				statusListener.onStatusChanged(key, status);
			}
		}
	}

	synchronized void setProgress(String key, int progress) {
		item(key).progress = progress;
	}

	synchronized void setProgressStatus(String key, int progress, CacheItem.Status status) {
		setProgress(key, progress);
		setStatus(key, status);
	}

	synchronized void setPinned(String key, boolean pinned) {
		item(key).pinned = pinned;
	}

	synchronized void setTempPath(String key, String tempPath) {
		item(key).tempPath = tempPath;
	}

	/**
	 * Records a download finished at path.
	 */
	synchronized void setDownloaded(String key, String path) {
		CacheItem item = item(key);
		item.pinned = true;
		item.filePath = path;
		setStatus(key, CacheItem.Status.DOWNLOADED);
	}

	/**
	 * The record only: the file itself may have gone since.
	 */
	synchronized boolean isDownloaded(String key) {
		CacheItem item = items.get(key);
		return item != null && item.pinned;
	}

	/**
	 * On Android java.io.tmpdir is the app's cache directory.
	 */
	String getCacheDirectory() {
		return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
	}

	synchronized String getFilePath(String key) {
		return getFilePath(key, items.get(key));
	}

	String getFileName(String key) {
		return new File(getFilePath(key)).getName();
	}

	/**
	 * The path the downloader writes to before the file is complete.
	 */
	String generateTempPath(String key) {
		return getFilePath(key) + ".tmp";
	}

	/**
	 * Puts the other map's items over this map's.
	 */
	void mergeFrom(AudioCacheMap other) {
		Map<String, CacheItem> others;
		synchronized (other) {
			others = new LinkedHashMap<String, CacheItem>(other.items);
		}
		synchronized (this) {
			items.putAll(others);
			trim(capacity);
		}
	}

	synchronized void write(OutputStream out) throws IOException {
		ObjectOutputStream stream = new ObjectOutputStream(out);
		stream.writeObject(items);
		stream.flush();
	}

	@SuppressWarnings("unchecked")
	static AudioCacheMap read(InputStream in) throws IOException, ClassNotFoundException {
		AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
		map.items.putAll((Map<String, CacheItem>) new ObjectInputStream(in).readObject());
		return map;
	}

	private String getFilePath(String key, CacheItem item) {
		if (item != null && item.filePath != null) {
			return item.filePath;
		}
		// A name unique to the key, ending in the URL's last segment: "<uuid>_song.mp3".
		String path = key.replaceAll("[?#].*", "");
		String segment = path.substring(path.lastIndexOf('/') + 1);
		return new File(getCacheDirectory(), UUID.nameUUIDFromBytes(key.getBytes()) + "_" + segment).getPath();
	}

	/**
	 * The item for key, added when missing. Room is made first, so a new item is not dropped.
	 */
	private CacheItem item(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			trim(capacity - 1);
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	private void trim(int size) {
		Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator();
		while (items.size() > size && it.hasNext()) {
			Map.Entry<String, CacheItem> entry = it.next();
			if (!entry.getValue().pinned) {
				it.remove();
				File file = new File(getFilePath(entry.getKey(), entry.getValue()));
				if (file.exists()) {
					boolean success = file.delete();
					if (deleteListener != null) {
						deleteListener.onDelete(entry.getKey(), file.getPath(), success);
					}
				}
			}
		}
	}
}

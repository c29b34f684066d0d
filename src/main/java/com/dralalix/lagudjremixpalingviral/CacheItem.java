package com.dralalix.lagudjremixpalingviral;

import java.io.Serializable;

/**
 * One track's record in the audio cache.
 */
final class CacheItem implements Serializable {
	private static final long serialVersionUID = 1L;

	enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

	Status status = Status.READY;
	int progress;
	/**
	 * A pinned item is never dropped for capacity; a downloaded item is pinned.
	 */
	boolean pinned;
	/**
	 * Where the file was recorded, or null for the default path in the cache directory.
	 */
	String filePath;
	String tempPath;

	static CacheItem empty() {
		return new CacheItem();
	}
}

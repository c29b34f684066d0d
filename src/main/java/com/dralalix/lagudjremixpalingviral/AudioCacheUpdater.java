/*
 * Records one key as downloaded at a given path in a named cache file, then writes that file back,
 * running in the foreground like AudioCacheSaver. It changes the map AudioCacheService holds in
 * memory for that name when one is registered, and reads the file only when none is. The result is
 * a local broadcast of SAVED or ERROR. It carries every extra of the request plus the key and
 * path.
 */
package com.dralalix.lagudjremixpalingviral;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records a download finished under a cache file other than the open one, in that file.
 */
public class AudioCacheUpdater extends IntentService {

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		AudioCacheSaver.startInForeground(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.dralalix.lagudjremixpalingviral.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.dralalix.lagudjremixpalingviral.extra.KEY");
		String path = intent.getStringExtra("com.dralalix.lagudjremixpalingviral.extra.PATH");
		String action = "com.dralalix.lagudjremixpalingviral.AudioCacheUpdater.broadcast.SAVED";
		try {
			// The map in memory is the newest; else the file holds it.
			AudioCacheMap map = AudioCacheService.getCache(filename);
			if (map == null) {
				InputStream in = openFileInput(filename);
				try {
					map = AudioCacheMap.read(in);
				} finally {
					in.close();
				}
			}
			// setDownloaded also pins the item, so later trims of this map skip it and never
			// delete its file.
			map.setDownloaded(key, path);
			OutputStream out = openFileOutput(filename, MODE_PRIVATE);
			try {
				map.write(out);
			} finally {
				out.close();
			}
		} catch (IOException | ClassNotFoundException e) {
			e.printStackTrace();
			action = "com.dralalix.lagudjremixpalingviral.AudioCacheUpdater.broadcast.ERROR";
		}
		Intent i = new Intent(action);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// Copying all the request's extras lets the receiver see whatever the sender attached,
		// such as an autoplay intent.
		i.putExtras(intent.getExtras());
		i.putExtra("com.dralalix.lagudjremixpalingviral.extra.KEY", key);
		i.putExtra("com.dralalix.lagudjremixpalingviral.extra.PATH", path);
		LocalBroadcastManager.getInstance(this).sendBroadcast(i);
	}
}

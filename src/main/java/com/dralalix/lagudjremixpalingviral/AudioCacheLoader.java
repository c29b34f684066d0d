/*
 * Loads a serialized audio cache map from the app's private file named by the FILENAME extra and
 * registers it with AudioCacheService under that name. The work runs on the IntentService worker
 * thread. The outcome goes out as a local broadcast of LOADED, FILE_NOT_FOUND or ERROR. Each
 * broadcast carries the filename back and echoes the request's MERGE_AND_DELETE flag, which is
 * false when absent.
 */
package com.dralalix.lagudjremixpalingviral;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app's private file FILENAME into a new map and registers it under that name.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.dralalix.lagudjremixpalingviral.extra.FILENAME");
		String action = "com.dralalix.lagudjremixpalingviral.AudioCacheLoader.broadcast.LOADED";
		try {
			InputStream in = openFileInput(filename);
			try {
				// registerCache runs only after read has returned the whole map, so a failed read
				// registers nothing for this name.
				AudioCacheService.registerCache(filename, AudioCacheMap.read(in));
			} finally {
				in.close();
			}
		} catch (FileNotFoundException e) {
			action = "com.dralalix.lagudjremixpalingviral.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
		} catch (IOException | ClassNotFoundException e) {
			e.printStackTrace();
			action = "com.dralalix.lagudjremixpalingviral.AudioCacheLoader.broadcast.ERROR";
		}
		Intent i = new Intent(action);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.dralalix.lagudjremixpalingviral.extra.FILENAME", filename);
		i.putExtra("com.dralalix.lagudjremixpalingviral.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.dralalix.lagudjremixpalingviral.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(i);
	}
}

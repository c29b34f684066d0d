/*
 * Serializes the in-memory cache map that AudioCacheService holds under the FILENAME extra into
 * the app's private file of that name, then broadcasts SAVED or ERROR locally with the filename.
 * The service enters the foreground in onCreate, and AudioCacheUpdater uses the same
 * startInForeground helper. Both therefore post notification id 1 on the "audio_cache" channel.
 */
package com.dralalix.lagudjremixpalingviral;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCache) into the app's private
 * file of that name.
 */
public class AudioCacheSaver extends IntentService {
	private static final int NOTIFICATION_ID = 1;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/**
	 * Started with startForegroundService, the saver and the updater must enter the foreground
	 * at once.
	 */
	static void startInForeground(Service service) {
		service.startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(service, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.build());
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Done in onCreate, before any intent is handled, so the foreground requirement is met
		// whichever intent starts the service.
		startInForeground(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.dralalix.lagudjremixpalingviral.extra.FILENAME");
		String action = "com.dralalix.lagudjremixpalingviral.AudioCacheSaver.broadcast.SAVED";
		try {
			// MODE_PRIVATE without MODE_APPEND replaces the old contents, so after a failed write
			// the file holds only what was written before the failure.
			OutputStream out = openFileOutput(filename, MODE_PRIVATE);
			try {
				AudioCacheService.getCache(filename).write(out);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			action = "com.dralalix.lagudjremixpalingviral.AudioCacheSaver.broadcast.ERROR";
		}
		// The broadcast is sent on both paths; only the action tells success from failure.
		Intent i = new Intent(action);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.dralalix.lagudjremixpalingviral.extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(i);
	}
}

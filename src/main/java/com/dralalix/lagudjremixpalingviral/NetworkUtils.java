/*
 * Reports whether a network is connected, asking through a context kept by init, so init must run
 * before isOnline.
 */
package com.dralalix.lagudjremixpalingviral;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

final class NetworkUtils {
	private static Context context;

	/**
	 * Keeps the application context that isOnline() asks with.
	 */
	static void init(Context c) {
		// The application context lives as long as the process, so keeping it in a static field
		// holds no activity.
		context = c.getApplicationContext();
	}

	static boolean isOnline() {
		ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = manager.getActiveNetworkInfo();
		// No active network, or one not yet connected, counts as offline.
		return network != null && network.isConnected();
	}
}

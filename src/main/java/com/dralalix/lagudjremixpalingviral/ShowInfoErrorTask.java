/*
 * Closes the owner's dialog 3 and shows a long toast with the unable_to_get_track_info string when
 * track info cannot be fetched.
 */
package com.dralalix.lagudjremixpalingviral;

import android.widget.Toast;

final class ShowInfoErrorTask implements Runnable {

	private final Audioplayer_1591085285_09eac932d5 owner;
	
	ShowInfoErrorTask (Audioplayer_1591085285_09eac932d5 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog (3);
		Toast.makeText (owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
}

package com.dralalix.lagudjremixpalingviral;

import android.widget.Toast;

final class Audioplayer_1582620603_a8decf84e9$19 implements Runnable {
	
	final Audioplayer_1582620603_a8decf84e9 outer;
	
	Audioplayer_1582620603_a8decf84e9$19(
			final Audioplayer_1582620603_a8decf84e9 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		// Remove waiting dialog and inform the user that issue occurred.
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
			
}

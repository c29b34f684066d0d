package com.dralalix.lagudjremixpalingviral;

final class Audioplayer_1582620603_a8decf84e9$17 implements InfoCallback {
	
	final Audioplayer_1582620603_a8decf84e9 outer;
	final AudioItem item;
	
	Audioplayer_1582620603_a8decf84e9$17(
			final Audioplayer_1582620603_a8decf84e9 outer,
			final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	/**
	 * A null TrackInfo clears artist, album and year instead of keeping the previous song's
	 * values. Title and cover always come from the item, and all fields are set before
	 * showDialog(2).
	 */
	@Override
	public final void onTrackInfo(
			final TrackInfo ti) {
		// Remove waiting dialog
		outer.removeDialog(3);
		
		Audioplayer_1582620603_a8decf84e9.access$4900(outer);
		
		// Pass in track info obtained from callback.
		outer.songTitle = item.title;
		if (ti != null) {
			outer.songArtist = ti.artist;
			outer.songAlbum = ti.album;
			outer.songYear = ti.year;
		} else {
			outer.songArtist = "";
			outer.songAlbum = "";
			outer.songYear = "";				
		}
		outer.songNotes = "";
		outer.songCoverUri = item.coverUri;
		
		Audioplayer_1582620603_a8decf84e9.access$4700(outer);
		
		outer.songInfoChanged = true;

		Audioplayer_1582620603_a8decf84e9.access$5100(outer);
		
		// Show song info dialog.
		outer.showDialog(2);
	}
}

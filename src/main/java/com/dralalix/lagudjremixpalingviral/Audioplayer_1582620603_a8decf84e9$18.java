package com.dralalix.lagudjremixpalingviral;

final class Audioplayer_1582620603_a8decf84e9$18 implements Runnable {
	
	final Audioplayer_1582620603_a8decf84e9 outer;
	final AudioItem item;
	
	Audioplayer_1582620603_a8decf84e9$18(
			final Audioplayer_1582620603_a8decf84e9 outer,
			final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		// This is the same dialog flow as onTrackInfo with no track info: every field except title
		// and cover is cleared. Here access$5100 runs before the fields are set.
		outer.removeDialog(3);
		
		Audioplayer_1582620603_a8decf84e9.access$4900(outer);

		Audioplayer_1582620603_a8decf84e9.access$5100(outer);
		
		// No extra info available when dialog created.
		outer.songTitle = item.title;
		outer.songArtist = "";
		outer.songAlbum = "";
		outer.songYear = "";
		outer.songNotes = "";
		
		outer.songCoverUri = item.coverUri;
		
		Audioplayer_1582620603_a8decf84e9.access$4700(outer);
		
		outer.songInfoChanged = true;
		
		// Show song info dialog.
		outer.showDialog(2);
	}
	
}

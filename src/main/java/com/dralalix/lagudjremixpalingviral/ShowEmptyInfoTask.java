/*
 * Fills the owner's info dialog for an item that has no track info. It closes dialog 3, resets the
 * track state, keeps the item's title and description, blanks the title, artist, album and extra
 * fields, refreshes the views, marks the info as loaded and shows dialog 2.
 */
package com.dralalix.lagudjremixpalingviral;

final class ShowEmptyInfoTask implements Runnable {

	private final Audioplayer_1591085285_09eac932d5 owner;
	private final AudioItem item;

	ShowEmptyInfoTask (Audioplayer_1591085285_09eac932d5 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog (3);
		Audioplayer_1591085285_09eac932d5.resetTrackState (owner);
		Audioplayer_1591085285_09eac932d5.prepareInfoDialog (owner);
		owner.itemName = this.item.title;
		owner.infoTitle = "";
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoExtra = "";
		owner.itemDescription = this.item.description;
		Audioplayer_1591085285_09eac932d5.updateTrackViews (owner);
		owner.infoLoaded = true;
		owner.showDialog (2);
	}
	
}

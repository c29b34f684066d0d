/*
 * Puts the fetched track info on the owner. It copies the title, artist and album when info is not
 * null and blanks them when it is. It always clears the extra field and uses the item's own name
 * and description. The dialog is prepared after the views are refreshed and the info is marked as
 * loaded, and then dialog 2 is shown.
 */
package com.dralalix.lagudjremixpalingviral;

final class TrackInfoCallback implements InfoCallback {

	private final Audioplayer_1591085285_09eac932d5 owner;
	private final AudioItem item;

	TrackInfoCallback (Audioplayer_1591085285_09eac932d5 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo (TrackInfo info) {
		owner.removeDialog (3);
		Audioplayer_1591085285_09eac932d5.resetTrackState (owner);
		owner.itemName = this.item.title;
		if (info != null) {
			owner.infoTitle = info.title;
			owner.infoArtist = info.artist;
			owner.infoAlbum = info.album;
		}
		else {
			owner.infoTitle = "";
			owner.infoArtist = "";
			owner.infoAlbum = "";
		}
		owner.infoExtra = "";
		owner.itemDescription = this.item.description;
		Audioplayer_1591085285_09eac932d5.updateTrackViews (owner);
		owner.infoLoaded = true;
		Audioplayer_1591085285_09eac932d5.prepareInfoDialog (owner);
		owner.showDialog(2);
	}

}

package com.dralalix.lagudjremixpalingviral;

import android.content.Intent;

/**
 * Player screen: its tracks, their info, downloads into the audio cache.
 */
public class Audioplayer_1591085285_09eac932d5 extends AudioPlayerActivity {

	@Override
	Class<?> getPlaylistManager() {
		return Audioplayer_1591085285_09eac932d5_PlaylistManager.class;
	}

	@Override
	Intent createLoadIntent (String filename) {
		return Audioplayer_1591085285_09eac932d5_PlaylistManager.createLoadIntent (this, filename);
	}

	@Override
	Playlist getCurrentPlaylist() {
		return Audioplayer_1591085285_09eac932d5_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setCurrentPlaylist (Playlist playlist) {
		Audioplayer_1591085285_09eac932d5_PlaylistManager.setCurrentPlaylist (playlist);
	}

	@Override
	int[] getPlaylistArrays() {
		return new int[] {R.array.Audioplayer_1591085285_09eac932d5_files, R.array.Audioplayer_1591085285_09eac932d5_titles,
				R.array.Audioplayer_1591085285_09eac932d5_descriptions, R.array.Audioplayer_1591085285_09eac932d5_track_types};
	}

	/**
	 * Kept by the lookup callback for codes -1 and -3.
	 */
	String lookupMessage;

	String itemName;
	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoExtra;
	String itemDescription;
	boolean infoLoaded;

	@Override
	Callbacks.ItemCallback createItemCallback (AudioItem item) {
		return new TrackLookupCallback (this, item);
	}

	@Override
	String getLookupFailure() {
		return lookupMessage;
	}

	/**
	 * Reads the tags of the track that the lookup found.
	 */
	static void handleLookupResult (Audioplayer_1591085285_09eac932d5 owner, AudioItem item, LookupResult result) {
		owner.readTrackInfo (result, new TrackInfoCallback (owner, item),
				new ShowEmptyInfoTask (owner, item), new ShowInfoErrorTask (owner));
	}

	/**
	 * The lookup is over: its failure is forgotten and the info is not loaded yet.
	 */
	static void resetTrackState (Audioplayer_1591085285_09eac932d5 owner) {
		owner.lookupMessage = null;
		owner.infoLoaded = false;
	}

	static void updateTrackViews (Audioplayer_1591085285_09eac932d5 owner) {
		owner.showTrackFields (owner.itemName, owner.infoTitle, owner.infoArtist, owner.infoAlbum,
				null, owner.infoExtra, owner.itemDescription);
	}

	/**
	 * Dialog 2 is created again with the new fields.
	 */
	static void prepareInfoDialog (Audioplayer_1591085285_09eac932d5 owner) {
		owner.removeDialog (2);
	}
}

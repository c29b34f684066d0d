package com.dralalix.lagudjremixpalingviral;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

/**
 * Player screen: its tracks, their info with the cover, downloads into the audio cache.
 */
public class Audioplayer_1582620603_a8decf84e9 extends AudioPlayerActivity {

	@Override
	Class<?> getPlaylistManager() {
		return Audioplayer_1582620603_a8decf84e9_PlaylistManager.class;
	}

	@Override
	Intent createLoadIntent(String filename){
		return Audioplayer_1582620603_a8decf84e9_PlaylistManager.loadIntent(this, filename);
	}

	@Override
	Playlist getCurrentPlaylist() {
		return Audioplayer_1582620603_a8decf84e9_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setCurrentPlaylist(Playlist playlist){
		Audioplayer_1582620603_a8decf84e9_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	int[] getPlaylistArrays() {
		return new int[] {R.array.Audioplayer_1582620603_a8decf84e9_files, R.array.Audioplayer_1582620603_a8decf84e9_titles,
				R.array.Audioplayer_1582620603_a8decf84e9_descriptions, R.array.Audioplayer_1582620603_a8decf84e9_track_types};
	}

	/**
	 * Kept by the lookup callback for codes -1 and -3.
	 */
	String failedItemId;

	String songTitle;
	String songArtist;
	String songAlbum;
	String songYear;
	String songNotes;
	String songCoverUri;
	boolean songInfoChanged;

	@Override
	Callbacks.ItemCallback createItemCallback(AudioItem item) {
		return new Audioplayer_1582620603_a8decf84e9$16(this, item);
	}

	@Override
	String getLookupFailure() {
		return failedItemId;
	}

	/**
	 * Reads the tags of the track that the lookup found.
	 */
	static void access$3200(Audioplayer_1582620603_a8decf84e9 outer, AudioItem item, LookupResult result) {
		outer.readTrackInfo(result, new Audioplayer_1582620603_a8decf84e9$17(outer, item),
				new Audioplayer_1582620603_a8decf84e9$18(outer, item), new Audioplayer_1582620603_a8decf84e9$19(outer));
	}

	/**
	 * Shows the song fields and the cover in dialog 2's views.
	 */
	static void access$4700(Audioplayer_1582620603_a8decf84e9 outer) {
		outer.showTrackFields(outer.songTitle, null, outer.songArtist, outer.songAlbum,
				outer.songYear, outer.songNotes, null);
		ImageView cover = (ImageView) outer.trackInfoView.findViewById(R.id.info_cover);
		if (outer.songCoverUri != null) {
			cover.setVisibility(View.VISIBLE);
			Glide.with(outer).load(Uri.parse(outer.songCoverUri)).into(cover);
		} else {
			cover.setVisibility(View.GONE);
		}
	}

	/**
	 * The lookup is over: its failure is forgotten and the info is not ready yet.
	 */
	static void access$4900(Audioplayer_1582620603_a8decf84e9 outer) {
		outer.failedItemId = null;
		outer.songInfoChanged = false;
	}

	/**
	 * Dialog 2 is created again with the new fields.
	 */
	static void access$5100(Audioplayer_1582620603_a8decf84e9 outer) {
		outer.removeDialog(2);
	}
}

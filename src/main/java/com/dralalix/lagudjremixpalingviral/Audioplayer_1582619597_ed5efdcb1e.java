/*
 * A player screen with no track info. It fills AudioPlayerActivity's hooks with its own playlist
 * manager class, that manager's static load intent and current playlist, and the four resource
 * arrays of its tracks. It keeps the base createItemCallback, so the info button is hidden on
 * every row.
 */
package com.dralalix.lagudjremixpalingviral;

import android.content.Intent;

/**
 * Player screen: its tracks, downloads into the audio cache.
 */
public class Audioplayer_1582619597_ed5efdcb1e extends AudioPlayerActivity {

	@Override
	Class<?> getPlaylistManager() {
		return Audioplayer_1582619597_ed5efdcb1e_PlaylistManager.class;
	}

	@Override
	Intent createLoadIntent(String filename){
		return Audioplayer_1582619597_ed5efdcb1e_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	Playlist getCurrentPlaylist() {
		return Audioplayer_1582619597_ed5efdcb1e_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setCurrentPlaylist(Playlist playlist){
		Audioplayer_1582619597_ed5efdcb1e_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	int[] getPlaylistArrays() {
		// The order must be files, titles, descriptions, track types, since expandBasePlaylist
		// reads the ids by index.
		return new int[] {R.array.Audioplayer_1582619597_ed5efdcb1e_files, R.array.Audioplayer_1582619597_ed5efdcb1e_titles,
				R.array.Audioplayer_1582619597_ed5efdcb1e_descriptions, R.array.Audioplayer_1582619597_ed5efdcb1e_track_types};
	}
}

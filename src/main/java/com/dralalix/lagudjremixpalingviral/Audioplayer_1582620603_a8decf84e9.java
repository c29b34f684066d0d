package com.dralalix.lagudjremixpalingviral;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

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
	String lookupMessage;

	String songTitle;
	String songArtist;
	String songAlbum;
	String songYear;
	String songNotes;
	String songCoverUri;
	boolean songInfoChanged;

	@Override
	Callbacks.ItemCallback createItemCallback(AudioItem item) {
		return new TrackLookupCallback(this, item);
	}

	@Override
	String getLookupFailure() {
		return lookupMessage;
	}

	/**
	 * Reads the tags of the track that the lookup found.
	 */
	static void handleLookupResult(Audioplayer_1582620603_a8decf84e9 outer, AudioItem item, LookupResult result) {
		outer.readTrackInfo(result, new TrackInfoCallback(outer, item),
				new ShowEmptyInfoTask(outer, item), new ShowInfoErrorTask(outer));
	}

	/**
	 * Shows the song fields and the cover in dialog 2's views.
	 */
	static void updateTrackViews(Audioplayer_1582620603_a8decf84e9 outer) {
		outer.showTrackFields(outer.songTitle, null, outer.songArtist, outer.songAlbum,
				outer.songYear, outer.songNotes, null);
		ImageView cover = outer.trackInfoView.findViewById(R.id.info_cover);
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
	static void resetTrackState(Audioplayer_1582620603_a8decf84e9 outer) {
		outer.lookupMessage = null;
		outer.songInfoChanged = false;
	}

	/**
	 * Dialog 2 is created again with the new fields.
	 */
	static void prepareInfoDialog(Audioplayer_1582620603_a8decf84e9 outer) {
		outer.removeDialog(2);
	}

	static final class TrackLookupCallback implements Callbacks.ItemCallback {
	
		final Audioplayer_1582620603_a8decf84e9 outer;
		final AudioItem item;
	
		TrackLookupCallback(
				final Audioplayer_1582620603_a8decf84e9 outer,
				final AudioItem item) {
			this.outer = outer;
			this.item = item;
		}
	
		@Override
		public final void onResult(final LookupResult result) {
			handleLookupResult(outer, item, result);
		}

		@Override
		public final void onError(final String message, final int error) {
			// Only these two error codes record the message; other errors are ignored.
			if ((error == TrackLookup.ERROR_OFFLINE) ||
				(error == TrackLookup.ERROR_NO_CACHE)) {
				outer.lookupMessage = message;
			} 

		}
	}

	static final class TrackInfoCallback implements InfoCallback {
	
		final Audioplayer_1582620603_a8decf84e9 outer;
		final AudioItem item;
	
		TrackInfoCallback(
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
		
			resetTrackState(outer);
		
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
		
			updateTrackViews(outer);
		
			outer.songInfoChanged = true;

			prepareInfoDialog(outer);
		
			// Show song info dialog.
			outer.showDialog(2);
		}
	}

	static final class ShowEmptyInfoTask implements Runnable {
	
		final Audioplayer_1582620603_a8decf84e9 outer;
		final AudioItem item;
	
		ShowEmptyInfoTask(
				final Audioplayer_1582620603_a8decf84e9 outer,
				final AudioItem item) {
			this.outer = outer;
			this.item = item;
		}

		@Override
		public final void run() {
			// This is the same dialog flow as onTrackInfo with no track info: every field except title
			// and cover is cleared. Here prepareInfoDialog runs before the fields are set.
			outer.removeDialog(3);
		
			resetTrackState(outer);

			prepareInfoDialog(outer);
		
			// No extra info available when dialog created.
			outer.songTitle = item.title;
			outer.songArtist = "";
			outer.songAlbum = "";
			outer.songYear = "";
			outer.songNotes = "";
		
			outer.songCoverUri = item.coverUri;
		
			updateTrackViews(outer);
		
			outer.songInfoChanged = true;
		
			// Show song info dialog.
			outer.showDialog(2);
		}
	
	}

	static final class ShowInfoErrorTask implements Runnable {
	
		final Audioplayer_1582620603_a8decf84e9 outer;
	
		ShowInfoErrorTask(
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
}

/*
 * Passes item lookup results to the owner's handleLookupResult together with the item.
 */
package com.dralalix.lagudjremixpalingviral;

final class TrackLookupCallback implements Callbacks.ItemCallback {

	private final Audioplayer_1591085285_09eac932d5 owner;
	private final AudioItem item;

	TrackLookupCallback (Audioplayer_1591085285_09eac932d5 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult (LookupResult result) {
		Audioplayer_1591085285_09eac932d5.handleLookupResult (owner, this.item, result);
	}
	
	@Override
	public final void onError (String message, int errorCode) {
		// keep the message for these two error codes:
		if (errorCode == TrackLookup.ERROR_OFFLINE || errorCode == TrackLookup.ERROR_NO_CACHE) {
			owner.lookupMessage = message;
		}
	}
	
}

package com.dralalix.lagudjremixpalingviral;

final class Audioplayer_1582620603_a8decf84e9$16 implements Callbacks.ItemCallback {
	
	final Audioplayer_1582620603_a8decf84e9 outer;
	final AudioItem item;
	
	Audioplayer_1582620603_a8decf84e9$16(
			final Audioplayer_1582620603_a8decf84e9 outer,
			final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onResult(final LookupResult result) {
		Audioplayer_1582620603_a8decf84e9.access$3200(outer, item, result);
	}

	@Override
	public final void onError(final String itemId, final int error) {
		// Only these two error codes record the failed id; other errors are ignored.
		if ((error == -3) ||
			(error == -1)) {
			outer.failedItemId = itemId;
		} 

	}
}

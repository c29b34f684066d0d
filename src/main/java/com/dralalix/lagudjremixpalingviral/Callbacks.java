package com.dralalix.lagudjremixpalingviral;

/**
 * Callbacks of the track lookup.
 */
final class Callbacks {

    private Callbacks() {
    }

    interface ItemCallback {
        /**
         * Where the item's track can be read.
         */
        void onResult(LookupResult result);

        /**
         * A failed lookup: its message and its negative code.
         */
        void onError(String message, int code);
    }
}

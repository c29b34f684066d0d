package com.dralalix.lagudjremixpalingviral;

/**
 * The state of a playlist manager's last load, expand or save. Stored by name.
 */
enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    /**
     * Loaded, and not older than the max age.
     */
    FRESH,
    /**
     * Older than the max age, or written in the future; not loaded.
     */
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}

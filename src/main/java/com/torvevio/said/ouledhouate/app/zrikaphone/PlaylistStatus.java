package com.torvevio.said.ouledhouate.app.zrikaphone;

/**
 * What Audio238783_PlaylistManager last did with the playlist file, as it stores it for readStatus.
 */
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}

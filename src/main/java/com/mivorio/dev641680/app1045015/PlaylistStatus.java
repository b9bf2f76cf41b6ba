package com.mivorio.dev641680.app1045015;

/**
 * State of a station's PlaylistManager, stored by name under "STATUS" in the manager's prefs and
 * sent as the STATUS extra of its broadcasts.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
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

/*
 * Constants come in load, expand and save groups with their outcomes; since the names are stored,
 * renaming one breaks values already saved.
 */
package com.dorvezo.cnco;

/**
 * State of a playlist manager's last job; the names are stored in preferences and sent as extras.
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

/*
 * Names the phases of loading, expanding and saving a playlist, each with its in-progress and
 * outcome states.
 */
package com.zalretec.ringtonemobilelegendshd;

/**
 * What a playlist manager last did or is doing. It is stored by name in the manager's preferences.
 */
public enum PlaylistStatus
{
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}

/*
 * UNKNOWN is the starting value; loading, expanding and saving each have an in-progress constant
 * plus result and error constants.
 */
package com.zalrabex.music90s.radio;

/** What a station's playlist manager last did or is doing; stored by name in its preferences. */
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING, EXPANDING, EXPANDED, ERROR_EXPANDING,
    CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}

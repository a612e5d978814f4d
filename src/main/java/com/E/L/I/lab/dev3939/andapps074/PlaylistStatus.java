/*
 * Expanding and saving each have an in-progress, a finished and an error value; loading and
 * expanding also have a cancelled one.
 */
package com.E.L.I.lab.dev3939.andapps074;

/**
 * Where a playlist manager's last request stands. The managers keep its name in their
 * SharedPreferences and send it in the STATUS extra of their broadcasts.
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

/*
 * Lists the stages of loading, expanding and saving a playlist, each with its success, failure or
 * cancellation outcomes.
 */
package com.mivorio.app400450.sixty.radio;

/**
 * The step a playlist manager is at, or how its last step ended. Managers persist it by name.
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

/*
 * Covers the three jobs a manager runs, loading, expanding and saving, each with an in-progress
 * state and its outcomes.
 */
package com.ixlerel.dev500880.app768176;

/**
 * What a playlist manager last did with its playlist, stored under its preferences' STATUS key.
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

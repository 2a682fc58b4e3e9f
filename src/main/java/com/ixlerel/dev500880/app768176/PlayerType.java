/*
 * Chosen by PodcastPreferences.getPlayerType, which falls back to STREAM.
 */
package com.ixlerel.dev500880.app768176;

/**
 * How the screens play their tracks: streamed from their source, or from the audio cache.
 */
public enum PlayerType {
    STREAM,
    CACHE
}

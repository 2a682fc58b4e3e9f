/*
 * Reads PLAYER_TYPE from a private preferences file named after this class; a missing value gives
 * STREAM, and a stored name that is no PlayerType makes valueOf throw.
 */
package com.ixlerel.dev500880.app768176;

import android.content.Context;

/**
 * The player settings kept in the app's default preferences.
 */
final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /** The stored PLAYER_TYPE, or STREAM when none is stored. */
    static PlayerType getPlayerType(Context context) {
        String name = context.getSharedPreferences("com.ixlerel.dev500880.app768176.PodcastPreferences",
                Context.MODE_PRIVATE).getString("PLAYER_TYPE", PlayerType.STREAM.name());
        return PlayerType.valueOf(name);
    }
}

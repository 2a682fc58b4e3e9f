/*
 * One-method listener that TrackInfoTask.deliver calls once per delivery, possibly with null.
 */
package com.ixlerel.dev500880.app768176;

/**
 * Told the tag information found for a track, or null when none was found.
 */
interface TrackInfoCallback {
	void onTrackInfo(TrackInfo trackInfo);
}

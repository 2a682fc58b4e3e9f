/*
 * Plain holder filled by TrackInfoTask.deliver; any field may be null when its tag is absent.
 */
package com.ixlerel.dev500880.app768176;

/**
 * Tag information about one track, as handed to a TrackInfoCallback. The year and the genre are
 * separate tags.
 */
final class TrackInfo {
	String artist;
	String album;
	String year;
	String genre;
}

/*
 * Shared AsyncTask base with static helpers that StreamMetadataTask uses in order: readTags in the
 * background, release in a finally block, then deliver on the result thread.
 */
package com.ixlerel.dev500880.app768176;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Common base of the lookups a player screen runs behind its "getting track info" dialog (the
 * live stream status and the tag readers), so the screen can hold and cancel whichever one runs.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

	/**
	 * Reads title, album, artist, year and genre, in that order, from a retriever whose data source
	 * is set.
	 */
	static String[] readTags(MediaMetadataRetriever retriever) {
		// An element is null when the file lacks that tag; deliver reads the tags by this index
		// order.
		return new String[] {
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE) };
	}

	static void release(MediaMetadataRetriever retriever) {
		// A failure while releasing is printed rather than thrown, so it cannot replace the
		// caller's result.
		try {
			retriever.release();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Hands tags from readTags to callback as a TrackInfo, or null when the track has no tags at all
	 * or could not be read.
	 */
	static void deliver(TrackInfoCallback callback, String[] tags) {
		TrackInfo trackInfo = null;
		// All five tags count, the title too: a track with only a title still yields a TrackInfo,
		// with its four fields null.
		if (tags != null && (tags[0] != null || tags[1] != null || tags[2] != null || tags[3] != null || tags[4] != null)) {
			trackInfo = new TrackInfo();
			trackInfo.album = tags[1];
			trackInfo.artist = tags[2];
			trackInfo.year = tags[3];
			trackInfo.genre = tags[4];
		}
		callback.onTrackInfo(trackInfo);
	}
}

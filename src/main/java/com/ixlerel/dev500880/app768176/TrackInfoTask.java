package com.ixlerel.dev500880.app768176;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Common base of the lookups a player screen runs behind its "getting track info" dialog (the
 * live stream status and the tag readers), so the screen can hold and cancel whichever one runs.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

	/** Told on the main thread the tags read from a track. A tag the track lacks is null. */
	interface MetadataListener {
		void onMetadataLoaded(String title, String album, String artist, String year);
	}

	/** A listener that is also handed the genre tag, just before onMetadataLoaded. */
	abstract static class GenreListener implements MetadataListener {
		String genre;
	}

	/**
	 * A listener that hands the tags to callback as a TrackInfo, or null when the track has no
	 * tags at all.
	 */
	static MetadataListener toCallback(final TrackInfoCallback callback) {
		return new GenreListener() {
			@Override
			public void onMetadataLoaded(String title, String album, String artist, String year) {
				TrackInfo trackInfo = null;
				if (title != null || album != null || artist != null || year != null || genre != null) {
					trackInfo = new TrackInfo();
					trackInfo.artist = artist;
					trackInfo.album = album;
					trackInfo.year = year;
					trackInfo.genre = genre;
				}
				callback.onTrackInfo(trackInfo);
			}
		};
	}

	/**
	 * Reads title, album, artist, year and genre, in that order, from a retriever whose data source
	 * is set.
	 */
	static String[] readTags(MediaMetadataRetriever retriever) {
		return new String[] {
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE) };
	}

	static void release(MediaMetadataRetriever retriever) {
		try {
			retriever.release();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** Hands tags from readTags to the listener; a source that could not be read gives all nulls. */
	static void deliver(MetadataListener listener, String[] tags) {
		if (tags == null) {
			tags = new String[5];
		}
		if (listener instanceof GenreListener) {
			((GenreListener) listener).genre = tags[4];
		}
		listener.onMetadataLoaded(tags[0], tags[1], tags[2], tags[3]);
	}
}

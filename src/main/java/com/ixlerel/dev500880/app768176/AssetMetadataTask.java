/*
 * Runs as a TrackInfoTask: doInBackground opens the asset's descriptor in a MediaMetadataRetriever
 * and reads the tags with readTags, and onPostExecute passes the array, or null on failure, to the
 * listener through deliver.
 */
package com.ixlerel.dev500880.app768176;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags (title, album, artist, year, genre) of a track shipped as an asset, off the main
 * thread, and tells the listener. Executed with the asset's AssetFileDescriptor, which it closes.
 */
final class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor, String[]> {

	private final TrackInfoCallback listener;

	AssetMetadataTask(TrackInfoCallback listener) {
		this.listener = listener;
	}

	@Override
	protected String[] doInBackground(AssetFileDescriptor... params) {
		AssetFileDescriptor afd = params[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The offset and length are needed because an asset descriptor points into the
			// packaged file, not at a file of its own.
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			return readTags(retriever);
		} catch (RuntimeException e) {
			// A file the retriever cannot read has no tags; the listener then gets null.
			e.printStackTrace();
			return null;
		} finally {
			// The retriever and the descriptor are both released here, whether reading succeeded
			// or threw.
			release(retriever);
			try {
				afd.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onPostExecute(String[] tags) {
		deliver(listener, tags);
	}
}

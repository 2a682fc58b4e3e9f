/*
 * Reads a remote file's tags with MediaMetadataRetriever on AsyncTask's background thread. The
 * five-tag array, or null, goes to TrackInfoTask.deliver on the thread AsyncTask posts results to.
 */
package com.ixlerel.dev500880.app768176;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags (title, album, artist, year, genre) of a remote audio file, off the main thread,
 * and tells the listener. Executed with the file's URL.
 */
final class StreamMetadataTask extends TrackInfoTask<String, String[]> {

	private final TrackInfoCallback listener;

	StreamMetadataTask(TrackInfoCallback listener) {
		this.listener = listener;
	}

	@Override
	protected String[] doInBackground(String... params) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The two-argument form is the one that accepts http(s) URLs.
			retriever.setDataSource(params[0], new HashMap<String, String>());
			// Nothing is checked here; each absent tag comes back as a null element.
			return readTags(retriever);
		} catch (RuntimeException e) {
			// An unreachable or unreadable file has no tags; the listener then gets null.
			e.printStackTrace();
			return null;
		} finally {
			// Runs on success and on failure, so the retriever is always freed.
			release(retriever);
		}
	}

	@Override
	protected void onPostExecute(String[] tags) {
		deliver(listener, tags);
	}
}

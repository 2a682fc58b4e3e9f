/*
 * Builds a status-page URL from a stream URL, fetches a bounded amount of the page in
 * doInBackground, parses it and hands the result to onPostExecute. Failures go through the
 * callback's status method, called from doInBackground, before an empty result is delivered. That
 * means onDownloadStatus and onDownloadComplete run on different threads.
 */
package com.ixlerel.dev500880.app768176;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Looks up the status of a live (Shoutcast) stream off the main thread. Executed with the stream
 * uri, it fetches the server's status page (scheme://host:port/7.html) and parses it into a
 * DownloadResult. When the page cannot be fetched (-1) or is no status page (-3) the callback is
 * told the status with the stream uri, so the screen does not ask that uri again, and the lookup
 * completes with DownloadResult.empty().
 */
final class LiveStreamLookupTask extends TrackInfoTask<String, DownloadResult> {

	/** Status page could not be fetched or read. */
	static final int STATUS_UNREADABLE = -1;
	/** Status page was fetched but is not a 7.html status page. */
	static final int STATUS_NOT_STATUS_PAGE = -3;

	/** A status page is a few hundred characters; reading stops well after that. */
	private static final int MAX_PAGE_CHARS = 16 * 1024;
	private static final int TIMEOUT_MILLIS = 15000;
	/**
	 * A Shoutcast server answers 7.html with its status page only to a browser; other agents get
	 * the audio stream instead.
	 */
	private static final String USER_AGENT =
			"Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko) Mobile Safari/537.36";

	private final Downloader.DownloadCallback callback;

	LiveStreamLookupTask(Downloader.DownloadCallback callback) {
		this.callback = callback;
	}

	@Override
	protected DownloadResult doInBackground(String... params) {
		// Only the first argument is used; executing with no arguments throws
		// ArrayIndexOutOfBoundsException.
		String streamUri = params[0];
		String page;
		try {
			page = fetchStatusPage(streamUri);
		} catch (IOException e) {
			// A malformed URL, a connection error or a timeout ends up as the same unreadable
			// status as a non-200 answer or a non-http scheme.
			page = null;
		}
		// A cancelled lookup reports nothing; its failure says nothing about the server.
		if (isCancelled()) {
			return null;
		}
		if (page == null) {
			// This runs in doInBackground, so an implementation of onDownloadStatus must not touch
			// views directly.
			callback.onDownloadStatus(streamUri, STATUS_UNREADABLE);
			return DownloadResult.empty();
		}
		DownloadResult result = DownloadResult.parse(page);
		if (result == null) {
			callback.onDownloadStatus(streamUri, STATUS_NOT_STATUS_PAGE);
			return DownloadResult.empty();
		}
		return result;
	}

	@Override
	protected void onPostExecute(DownloadResult result) {
		callback.onDownloadComplete(result);
	}

	/**
	 * Returns the text of the stream server's 7.html page, at most MAX_PAGE_CHARS of it, or null
	 * when the server does not answer it with 200 OK.
	 */
	private static String fetchStatusPage(String streamUri) throws IOException {
		URL stream = new URL(streamUri);
		String protocol = stream.getProtocol();
		if (!"http".equals(protocol) && !"https".equals(protocol)) {
			return null;
		}
		URL statusPage = new URL(protocol, stream.getHost(), stream.getPort(), "/7.html");
		HttpURLConnection connection = (HttpURLConnection) statusPage.openConnection();
		try {
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			connection.setRequestProperty("User-Agent", USER_AGENT);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = connection.getInputStream();
			try {
				// Decodes as UTF-8 whatever charset the server declares.
				Reader reader = new InputStreamReader(in, "UTF-8");
				StringBuilder text = new StringBuilder();
				char[] buffer = new char[1024];
				int count;
				// The limit is checked before each read, so the text can exceed MAX_PAGE_CHARS by
				// up to 1023 characters. At 16383 characters, one more full read gives 17407.
				while (text.length() < MAX_PAGE_CHARS && (count = reader.read(buffer)) != -1) {
					text.append(buffer, 0, count);
				}
				return text.toString();
			} finally {
				in.close();
			}
		} finally {
			connection.disconnect();
		}
	}
}

/*
 * Turns the text of a server status page into six counts and a title, held in an immutable result.
 * parse returns null for any page it cannot read, and empty gives one shared all-zero instance.
 */
package com.ixlerel.dev500880.app768176;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The stream status a Shoutcast server reports on its 7.html page, which reads
 * "<body>CURRENTLISTENERS,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONGTITLE</body>". STATUS is 1 while a
 * source feeds the stream. The song title comes last and may itself contain commas.
 */
final class DownloadResult {

	/**
	 * Each parsed page is a new object, even one whose fields are all zero, so only identity with
	 * this instance marks "no status".
	 */
	private static final DownloadResult EMPTY = new DownloadResult(0, 0, 0, 0, 0, 0, "");

	final int currentListeners;
	final int online;
	final int peakListeners;
	final int maxListeners;
	final int uniqueListeners;
	final int bitrate;
	private final String streamTitle;

	private DownloadResult(int currentListeners, int online, int peakListeners, int maxListeners,
			int uniqueListeners, int bitrate, String streamTitle) {
		this.currentListeners = currentListeners;
		this.online = online;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.streamTitle = streamTitle;
	}

	/**
	 * The one result that stands for "no stream status". Screens compare against it by identity.
	 */
	static DownloadResult empty() {
		return EMPTY;
	}

	/** The song now playing, or "" when the server names none. */
	String getStreamTitle() {
		return streamTitle;
	}

	/**
	 * Parses the text of a 7.html page. Returns null when the text is not such a page: no body,
	 * fewer than seven fields, or a count that is not a number.
	 */
	static DownloadResult parse(String page) {
		if (page == null) {
			return null;
		}
		// DOTALL lets the body span lines, and the greedy group runs to the last </body>.
		Matcher body = Pattern.compile("<body>(.*)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(page);
		if (!body.find()) {
			return null;
		}
		// A limit of 7 keeps any commas of the song title inside the last field.
		String[] fields = body.group(1).split(",", 7);
		// Example: "<body>3,1,10,100,2,128,Artist - Song, Live</body>" gives seven fields, the
		// last being "Artist - Song, Live". Six or fewer fields mean a short page.
		if (fields.length < 7) {
			return null;
		}
		int[] numbers = new int[6];
		try {
			for (int i = 0; i < numbers.length; i++) {
				// trim lets a field such as " 128" parse. Any non-number, including an empty
				// field, rejects the whole page.
				numbers[i] = Integer.parseInt(fields[i].trim());
			}
		} catch (NumberFormatException e) {
			return null;
		}
		return new DownloadResult(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5],
				fields[6].trim());
	}
}

/*
 * Routes a live stream status lookup back to its owner. A finished result goes to
 * owner.showTrackInfo with the item fixed at construction. A failing status may record the stream
 * uri in owner.lastBadStreamUri.
 */
package com.ixlerel.dev500880.app768176;

/**
 * Callback for a live stream lookup started for one audio item.
 */
final class Audioplayer_1591039150_ce38bfb1ac_TrackInfoDownloadCallback implements Downloader.DownloadCallback {
	final Audioplayer_1591039150_ce38bfb1ac owner;
	final AudioItem audioItem;
	
	Audioplayer_1591039150_ce38bfb1ac_TrackInfoDownloadCallback(Audioplayer_1591039150_ce38bfb1ac owner, AudioItem audioItem) {
		super();
		this.owner = owner;
		this.audioItem = audioItem;
	}
	
	@Override
	public final void onDownloadComplete(DownloadResult result) {
		// Forwards the result together with the item it was requested for.
		this.owner.showTrackInfo(audioItem, result);
	}
	
	@Override
	public final void onDownloadStatus(String streamUri, int errorCode) {
		// Only error codes -3 and -1 keep the stream uri. Other errors are dropped without any
		// UI change.
		if (errorCode == LiveStreamLookupTask.STATUS_NOT_STATUS_PAGE || errorCode == LiveStreamLookupTask.STATUS_UNREADABLE) {
			// Only one uri is kept, so a later failing stream overwrites an earlier one.
			this.owner.lastBadStreamUri = streamUri;
		}
	}
}

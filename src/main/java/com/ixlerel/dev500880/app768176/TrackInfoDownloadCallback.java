/*
 * Passes a finished download with its AudioItem to owner.showTrackInfo, and records the stream uri
 * on the owner for two status codes.
 */
package com.ixlerel.dev500880.app768176;

final class TrackInfoDownloadCallback implements Downloader.DownloadCallback {

	final Audioplayer_1591039917_194ba2d8c2 owner;
	final AudioItem audioItem;

	TrackInfoDownloadCallback(Audioplayer_1591039917_194ba2d8c2 owner, AudioItem audioItem) {
		this.owner = owner;
		this.audioItem = audioItem;
	}

	@Override
	public final void onDownloadComplete(final DownloadResult downloadResult) {
		owner.showTrackInfo(audioItem, downloadResult);
	}

	@Override
	public final void onDownloadStatus(final String streamUri, final int statusCode) {
		// Only status codes -3 and -1 store the stream uri. Other codes are ignored.
		if (statusCode == LiveStreamLookupTask.STATUS_NOT_STATUS_PAGE || statusCode == LiveStreamLookupTask.STATUS_UNREADABLE) {
			// Only the latest matching uri is kept; each match overwrites the previous one.
			owner.lastBadStreamUri = streamUri;
		}
	}

}

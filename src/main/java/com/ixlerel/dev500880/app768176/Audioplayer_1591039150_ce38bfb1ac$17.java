package com.ixlerel.dev500880.app768176;

/**
 * Shows the track info dialog once a lookup for this item finishes.
 */
final class Audioplayer_1591039150_ce38bfb1ac$17 implements TrackInfoCallback {
	final Audioplayer_1591039150_ce38bfb1ac this$0;
	final AudioItem audioItem;
	
	Audioplayer_1591039150_ce38bfb1ac$17(Audioplayer_1591039150_ce38bfb1ac this$0, AudioItem audioItem) {
		super();
		this.this$0 = this$0;
		this.audioItem = audioItem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// The progress dialog 3 is removed before the info dialog 2 is shown.
		this.this$0.removeDialog(3);
		this.this$0.hideTrackInfoProgress();
		this.this$0.trackInfoTitle = audioItem.title;
		// A null result clears artist, album and year, so the dialog does not show values left
		// from an earlier item.
		if (trackInfo != null) {
			this.this$0.trackInfoArtist = trackInfo.artist;
			this.this$0.trackInfoAlbum = trackInfo.album;
			this.this$0.trackInfoYear = trackInfo.year;
		} else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = audioItem.description;
		this.this$0.updateTrackInfoText();
		// Set before showDialog so the dialog is built in track info mode.
		this.this$0.showingTrackInfo = true;
		this.this$0.prepareTrackInfoView();
		this.this$0.showDialog(2);
	}
}

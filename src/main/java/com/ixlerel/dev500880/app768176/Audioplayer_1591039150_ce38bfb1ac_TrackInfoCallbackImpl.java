/*
 * Fills the owner's track info fields from a tag lookup result for one audio item, then replaces
 * progress dialog 3 with info dialog 2. The owner and item are fixed at construction. onTrackInfo
 * writes every field, rebuilds the owner's text, sets track info mode and only then shows the
 * dialog, so the dialog is prepared with this item's values.
 */
package com.ixlerel.dev500880.app768176;

/**
 * Shows the track info dialog once a lookup for this item finishes.
 */
final class Audioplayer_1591039150_ce38bfb1ac_TrackInfoCallbackImpl implements TrackInfoCallback {
	final Audioplayer_1591039150_ce38bfb1ac owner;
	final AudioItem audioItem;
	
	Audioplayer_1591039150_ce38bfb1ac_TrackInfoCallbackImpl(Audioplayer_1591039150_ce38bfb1ac owner, AudioItem audioItem) {
		super();
		this.owner = owner;
		this.audioItem = audioItem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// The progress dialog 3 is removed before the info dialog 2 is shown.
		this.owner.removeDialog(3);
		this.owner.hideTrackInfoProgress();
		// The title always comes from the playlist item, not from the lookup result.
		this.owner.trackInfoTitle = audioItem.title;
		// A null result clears artist, album and year, so the dialog does not show values left
		// from an earlier item.
		if (trackInfo != null) {
			this.owner.trackInfoArtist = trackInfo.artist;
			this.owner.trackInfoAlbum = trackInfo.album;
			this.owner.trackInfoYear = trackInfo.year;
		} else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		// A tag lookup has no stream status, so the status field is always cleared.
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = audioItem.description;
		this.owner.updateTrackInfoText();
		// Set before showDialog so the dialog is built in track info mode.
		this.owner.showingTrackInfo = true;
		this.owner.prepareTrackInfoView();
		this.owner.showDialog(2);
	}
}

/*
 * Ends a track info request that has no lookup result. Each run removes progress dialog 3, writes
 * the owner's fields from the item fixed at construction, rebuilds the text and sets track info
 * mode before showDialog(2), so the dialog opens with this item's values.
 */
package com.ixlerel.dev500880.app768176;

/**
 * Shows the track info dialog with only the item's own title and description, without any lookup
 * result.
 */
final class Audioplayer_1591039150_ce38bfb1ac_TrackInfoFallbackTask implements Runnable {
	final Audioplayer_1591039150_ce38bfb1ac owner;
	final AudioItem audioItem;
	
	Audioplayer_1591039150_ce38bfb1ac_TrackInfoFallbackTask(Audioplayer_1591039150_ce38bfb1ac owner, AudioItem audioItem) {
		super();
		this.owner = owner;
		this.audioItem = audioItem;
	}
	
	@Override
	public final void run() {
		this.owner.removeDialog(3);
		this.owner.hideTrackInfoProgress();
		// Unlike the lookup callback, this runs before the fields are filled in.
		this.owner.prepareTrackInfoView();
		this.owner.trackInfoTitle = audioItem.title;
		// All lookup fields are cleared so no values from an earlier item remain.
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = audioItem.description;
		this.owner.updateTrackInfoText();
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}

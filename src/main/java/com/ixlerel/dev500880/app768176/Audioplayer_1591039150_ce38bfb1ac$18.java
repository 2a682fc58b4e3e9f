package com.ixlerel.dev500880.app768176;

/**
 * Shows the track info dialog with only the item's own title and description, without any lookup
 * result.
 */
final class Audioplayer_1591039150_ce38bfb1ac$18 implements Runnable {
	final Audioplayer_1591039150_ce38bfb1ac this$0;
	final AudioItem audioItem;
	
	Audioplayer_1591039150_ce38bfb1ac$18(Audioplayer_1591039150_ce38bfb1ac this$0, AudioItem audioItem) {
		super();
		this.this$0 = this$0;
		this.audioItem = audioItem;
	}
	
	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		this.this$0.hideTrackInfoProgress();
		// Unlike the lookup callback, this runs before the fields are filled in.
		this.this$0.prepareTrackInfoView();
		this.this$0.trackInfoTitle = audioItem.title;
		// All lookup fields are cleared so no values from an earlier item remain.
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = audioItem.description;
		this.this$0.updateTrackInfoText();
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}

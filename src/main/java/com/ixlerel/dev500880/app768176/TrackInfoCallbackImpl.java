/*
 * Fills the owner's track info fields from a TrackInfo result and the AudioItem, then shows dialog
 * 2 after removing dialog 3.
 */
package com.ixlerel.dev500880.app768176;

final class TrackInfoCallbackImpl implements TrackInfoCallback {

	final Audioplayer_1591039917_194ba2d8c2 owner;
	final AudioItem audioItem;

	TrackInfoCallbackImpl(Audioplayer_1591039917_194ba2d8c2 owner, AudioItem audioItem) {
		this.owner = owner;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		owner.removeDialog(3);
    	owner.hideTrackInfoProgress();
        owner.trackInfoTitle = audioItem.title;
    	// A null result leaves artist, album and year as empty strings, while title and
    	// description still come from the AudioItem.
    	if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
    		owner.trackInfoAlbum = trackInfo.album;
    		owner.trackInfoYear = trackInfo.year;
    	}
    	else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
    	}
    	owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = audioItem.description;
    	// The text is built from the fields set above before the view is prepared and the dialog
    	// shown.
    	owner.updateTrackInfoText();
    	owner.showingTrackInfo = true;
    	owner.prepareTrackInfoView();
    	owner.showDialog(2);
	}

}

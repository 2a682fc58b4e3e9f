/*
 * Shows the track info dialog with only the AudioItem's title and description, and clears artist,
 * album, year and shoutcast.
 */
package com.ixlerel.dev500880.app768176;

final class TrackInfoFallbackTask implements Runnable {

  final Audioplayer_1591039917_194ba2d8c2 owner;
  final AudioItem audioItem;

  TrackInfoFallbackTask(Audioplayer_1591039917_194ba2d8c2 owner, AudioItem audioItem) {
    this.owner = owner;
    this.audioItem = audioItem;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);
    owner.hideTrackInfoProgress();
    // Unlike TrackInfoCallbackImpl, this prepares the view before the fields are set; the text is
    // built afterwards by updateTrackInfoText.
    owner.prepareTrackInfoView();
    owner.trackInfoTitle = audioItem.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = audioItem.description;
    owner.updateTrackInfoText();
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }

}

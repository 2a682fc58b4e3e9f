package com.ixlerel.dev500880.app768176;

final class Audioplayer_1591039542_ddd2911031$17 implements TrackInfoCallback {
    final Audioplayer_1591039542_ddd2911031 activity;
    final AudioItem item;

    Audioplayer_1591039542_ddd2911031$17(Audioplayer_1591039542_ddd2911031 audioplayer_1591039542_ddd2911031, AudioItem audioItem) {
        this.activity = audioplayer_1591039542_ddd2911031;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        Audioplayer_1591039542_ddd2911031.clearTrackInfo(this.activity);
        this.activity.title = this.item.title;
        if (trackInfo != null) {
            this.activity.artist = trackInfo.artist;
            this.activity.album = trackInfo.album;
            this.activity.year = trackInfo.year;
        } else {
            this.activity.artist = "";
            this.activity.album = "";
            this.activity.year = "";
        }
        this.activity.shoutcast = "";
        this.activity.description = this.item.description;
        Audioplayer_1591039542_ddd2911031.updateTrackInfoViews(this.activity);
        this.activity.showingTrackInfo = true;
        Audioplayer_1591039542_ddd2911031.prepareTrackInfoDialog(this.activity);
        this.activity.showDialog(2);
    }
}

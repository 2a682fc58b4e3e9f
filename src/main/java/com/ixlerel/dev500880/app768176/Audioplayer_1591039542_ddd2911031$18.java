package com.ixlerel.dev500880.app768176;

final class Audioplayer_1591039542_ddd2911031$18 implements Runnable {
    final Audioplayer_1591039542_ddd2911031 activity;
    final AudioItem item;

    Audioplayer_1591039542_ddd2911031$18(Audioplayer_1591039542_ddd2911031 audioplayer_1591039542_ddd2911031, AudioItem audioItem) {
        this.activity = audioplayer_1591039542_ddd2911031;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audioplayer_1591039542_ddd2911031.clearTrackInfo(this.activity);
        Audioplayer_1591039542_ddd2911031.prepareTrackInfoDialog(this.activity);
        this.activity.title = this.item.title;
        this.activity.artist = "";
        this.activity.album = "";
        this.activity.year = "";
        this.activity.shoutcast = "";
        this.activity.description = this.item.description;
        Audioplayer_1591039542_ddd2911031.updateTrackInfoViews(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}

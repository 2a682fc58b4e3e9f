package com.ixlerel.dev500880.app768176;

final class Audioplayer_1591039542_ddd2911031$16 implements Downloader.DownloadCallback {
    final Audioplayer_1591039542_ddd2911031 activity;
    final AudioItem item;

    Audioplayer_1591039542_ddd2911031$16(Audioplayer_1591039542_ddd2911031 audioplayer_1591039542_ddd2911031, AudioItem audioItem) {
        this.activity = audioplayer_1591039542_ddd2911031;
        this.item = audioItem;
    }

    /**
     * Only status codes -3 and -1 keep the page text. Other codes leave lastHtml as it was.
     */
    @Override
    public final void onDownloadStatus(String html, int statusCode) {
        if (statusCode == -3 || statusCode == -1) {
            this.activity.lastHtml = html;
        }
    }

    @Override
    public final void onDownloadComplete(DownloadResult trackInfo) {
        Audioplayer_1591039542_ddd2911031.showTrackInfo(this.activity, this.item, trackInfo);
    }
}

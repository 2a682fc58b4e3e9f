package com.ixlerel.dev500880.app768176;

import android.widget.Toast;

final class Audioplayer_1591039542_ddd2911031$19 implements Runnable {
    final Audioplayer_1591039542_ddd2911031 activity;

    Audioplayer_1591039542_ddd2911031$19(Audioplayer_1591039542_ddd2911031 audioplayer_1591039542_ddd2911031) {
        this.activity = audioplayer_1591039542_ddd2911031;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // The value 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}

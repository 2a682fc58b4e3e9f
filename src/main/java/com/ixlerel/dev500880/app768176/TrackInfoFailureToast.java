/*
 * Removes the owner's dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.ixlerel.dev500880.app768176;

import android.widget.Toast;

final class TrackInfoFailureToast implements Runnable {

	final Audioplayer_1591039917_194ba2d8c2 owner;

	TrackInfoFailureToast(Audioplayer_1591039917_194ba2d8c2 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}

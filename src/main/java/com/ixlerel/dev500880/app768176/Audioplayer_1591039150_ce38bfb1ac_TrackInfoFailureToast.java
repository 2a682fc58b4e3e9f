/*
 * Holds only its owner, which also serves as the toast's context, and changes no track info
 * fields, so dialog 2 stays closed on this path.
 */
package com.ixlerel.dev500880.app768176;

import android.widget.Toast;

/**
 * Failure path: removes dialog 3 and shows a long toast instead of the track info dialog.
 */
final class Audioplayer_1591039150_ce38bfb1ac_TrackInfoFailureToast implements Runnable {
	final Audioplayer_1591039150_ce38bfb1ac owner;
	
	Audioplayer_1591039150_ce38bfb1ac_TrackInfoFailureToast(Audioplayer_1591039150_ce38bfb1ac owner) {
		super();
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

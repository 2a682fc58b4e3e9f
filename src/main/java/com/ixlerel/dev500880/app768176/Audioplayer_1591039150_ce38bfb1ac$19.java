package com.ixlerel.dev500880.app768176;

import android.widget.Toast;

/**
 * Failure path: removes dialog 3 and shows a long toast instead of the track info dialog.
 */
final class Audioplayer_1591039150_ce38bfb1ac$19 implements Runnable {
	final Audioplayer_1591039150_ce38bfb1ac this$0;
	
	Audioplayer_1591039150_ce38bfb1ac$19(Audioplayer_1591039150_ce38bfb1ac this$0) {
		super();
		this.this$0 = this$0;
	}
	
	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

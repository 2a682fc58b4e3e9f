package com.ixlerel.dev500880.app768176;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
final class Audioplayer_1591038749_e4c98aef1b$19 implements Runnable
{
	final Audioplayer_1591038749_e4c98aef1b player;

	Audioplayer_1591038749_e4c98aef1b$19(Audioplayer_1591038749_e4c98aef1b player)
	{
		this.player = player;
	}

	@Override
	public final void run()
	{
		player.removeDialog(3);
		Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

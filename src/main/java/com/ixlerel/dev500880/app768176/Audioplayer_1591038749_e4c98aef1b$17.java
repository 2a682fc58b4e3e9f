package com.ixlerel.dev500880.app768176;

/**
 * Fills the player's info fields for the item after removing dialog 3, then shows dialog 2.
 */
final class Audioplayer_1591038749_e4c98aef1b$17 implements TrackInfoCallback
{
	final Audioplayer_1591038749_e4c98aef1b player;
	final AudioItem item;

	Audioplayer_1591038749_e4c98aef1b$17(Audioplayer_1591038749_e4c98aef1b player, AudioItem item)
	{
		this.player = player;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo result)
	{
		player.removeDialog(3);
		Audioplayer_1591038749_e4c98aef1b.access$5300(player);
		player.infoTitle = item.title;
		// A null result still shows the dialog, with empty artist, album and genre.
		if (result != null)
		{
			player.infoArtist = result.artist;
			player.infoAlbum = result.album;
			player.infoGenre = result.genre;
		}
		else
		{
			player.infoArtist = "";
			player.infoAlbum = "";
			player.infoGenre = "";
		}
		// Comment is always cleared. Title and URL always come from the item, never from the
		// result.
		player.infoComment = "";
		player.infoUrl = item.uri;
		Audioplayer_1591038749_e4c98aef1b.access$5100(player);
		player.trackInfoShown = true;
		Audioplayer_1591038749_e4c98aef1b.access$5500(player);
		player.showDialog(2);
	}
}

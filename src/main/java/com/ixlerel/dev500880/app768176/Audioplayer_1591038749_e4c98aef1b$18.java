package com.ixlerel.dev500880.app768176;

/**
 * Shows dialog 2 with only the item's title and URL, after removing dialog 3. Artist, album, genre
 * and comment are left empty.
 */
final class Audioplayer_1591038749_e4c98aef1b$18 implements Runnable
{
	final Audioplayer_1591038749_e4c98aef1b player;
	final AudioItem item;

	Audioplayer_1591038749_e4c98aef1b$18(Audioplayer_1591038749_e4c98aef1b player, AudioItem item)
	{
		this.player = player;
		this.item = item;
	}

	@Override
	public final void run()
	{
		player.removeDialog(3);
		Audioplayer_1591038749_e4c98aef1b.access$5300(player);
		Audioplayer_1591038749_e4c98aef1b.access$5500(player);
		player.infoTitle = item.title;
		player.infoArtist = "";
		player.infoAlbum = "";
		player.infoGenre = "";
		player.infoComment = "";
		player.infoUrl = item.uri;
		Audioplayer_1591038749_e4c98aef1b.access$5100(player);
		player.trackInfoShown = true;
		player.showDialog(2);
	}
}

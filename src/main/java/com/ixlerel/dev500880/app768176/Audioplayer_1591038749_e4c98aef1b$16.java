package com.ixlerel.dev500880.app768176;

/**
 * Download callback for one player and item. Finished results are passed on to the player.
 */
final class Audioplayer_1591038749_e4c98aef1b$16 implements Downloader.DownloadCallback
{
	final Audioplayer_1591038749_e4c98aef1b player;
	final AudioItem item;

	Audioplayer_1591038749_e4c98aef1b$16(Audioplayer_1591038749_e4c98aef1b player, AudioItem item)
	{
		this.player = player;
		this.item = item;
	}

	@Override
	public final void onDownloadComplete(DownloadResult result)
	{
		Audioplayer_1591038749_e4c98aef1b.access$3300(player, item, result);
	}

	@Override
	public final void onDownloadStatus(String filePath, int resultCode)
	{
		// Only codes -3 and -1 store the file path on the player; other codes are ignored.
		if (resultCode == -3 || resultCode == -1)
			player.downloadFilePath = filePath;
	}
}

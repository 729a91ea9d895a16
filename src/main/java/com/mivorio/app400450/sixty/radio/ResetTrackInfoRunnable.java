/*
 * Shows track info for an audio item from the item alone. It closes dialog 3, clears the player's
 * pending task and item, sets title and description from the item with the other fields blank, and
 * opens dialog 2 scrolled to the top.
 */
package com.mivorio.app400450.sixty.radio;

final class ResetTrackInfoRunnable
	implements Runnable
{
	final Shoutcastradio_1594228967_3841f72c83 player;
	final AudioItem audioItem;

	ResetTrackInfoRunnable(Shoutcastradio_1594228967_3841f72c83 player, AudioItem audioItem)
	{
		this.player = player;
		this.audioItem = audioItem;
	}

	@Override
	public final void run()
	{
		player.removeDialog(3);
		player.pendingTask = null;
		player.pendingItem = null;
		player.trackInfoTitle = audioItem.title;
		// Blanking these fields keeps values from an earlier track out of the dialog, since only
		// title and description come from this item.
		player.trackInfoArtist = "";
		player.trackInfoAlbum = "";
		player.trackInfoYear = "";
		player.trackInfoShoutcast = "";
		player.trackInfoDescription = audioItem.description;
		player.trackInfoScrollY = 0;
		player.showingTrackInfo = true;
		player.showDialog(2);
	}
}

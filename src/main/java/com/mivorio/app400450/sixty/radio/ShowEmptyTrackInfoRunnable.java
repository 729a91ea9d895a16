/*
 * Shows track info for an audio item using only its own title and description: it clears the
 * owner's pending load, blanks the artist, album, year and shoutcast fields, resets the scroll,
 * removes dialog 3 and shows dialog 2.
 */
package com.mivorio.app400450.sixty.radio;

final class ShowEmptyTrackInfoRunnable implements Runnable
{
	final Shoutcastradio_1594226030_706753c92f owner;
	final AudioItem audioItem;

	ShowEmptyTrackInfoRunnable(Shoutcastradio_1594226030_706753c92f owner, AudioItem audioItem)
	{
		this.owner = owner;
		this.audioItem = audioItem;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.loadTask = null;
		owner.pendingItem = null;
		owner.trackInfoTitle = audioItem.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = audioItem.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}

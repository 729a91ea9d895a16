/*
 * Shows dialog 2 for an item using only its own title and description, after removing dialog 3.
 */
package com.mivorio.app400450.sixty.radio;

final class Shoutcastradio_1594225026_353784debe_ShowItemInfoRunnable implements Runnable
{
	final Shoutcastradio_1594225026_353784debe owner;
	final AudioItem item;
	Shoutcastradio_1594225026_353784debe_ShowItemInfoRunnable(Shoutcastradio_1594225026_353784debe owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
    @Override
    public final void run()
    {
		owner.removeDialog(3);
		// Both lookup fields are set to null, so the owner keeps no reference to the task once the
		// dialog is shown.
		owner.trackInfoTask = null;
		owner.gettingTrackInfo = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// The scroll offset goes back to 0 for each newly shown item.
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
    }
}

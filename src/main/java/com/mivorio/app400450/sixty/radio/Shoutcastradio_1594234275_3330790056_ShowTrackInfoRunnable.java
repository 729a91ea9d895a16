/*
 * A Runnable that shows dialog 2 for an AudioItem when no track info is used. It first removes
 * dialog 3 and clears infoTask and trackInfoItem, so no request stays pending.
 */
package com.mivorio.app400450.sixty.radio;

final class Shoutcastradio_1594234275_3330790056_ShowTrackInfoRunnable implements Runnable
{
	final Shoutcastradio_1594234275_3330790056 outer;
	final AudioItem item;

	Shoutcastradio_1594234275_3330790056_ShowTrackInfoRunnable(Shoutcastradio_1594234275_3330790056 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	/**
	 * Fallback without track info: the title and description come from the item, and every other
	 * field is cleared.
	 */
	@Override
	public final void run()
	{
		this.outer.removeDialog(3);
		this.outer.infoTask = null;
		this.outer.trackInfoItem = null;

		this.outer.trackInfoTitle = this.item.title;
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;

		// Each shown item starts with trackInfoScrollY at 0, and showingTrackInfo is set before
		// the dialog opens.
		this.outer.trackInfoScrollY = 0;
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}
}

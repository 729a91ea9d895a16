/*
 * Runnable that ends a track-info request on the owner without lookup data: it drops trackInfoTask
 * and pendingTrackItem, fills the fields from the captured item and opens dialog 2.
 */
package com.mivorio.app400450.sixty.radio;

/**
 * Shows only the item's own title and description, with artist, album and year left empty.
 */
final class Shoutcastradio_1594232103_a6274a94f2_ShowTrackInfoRunnable implements Runnable {

	Shoutcastradio_1594232103_a6274a94f2_ShowTrackInfoRunnable(
            Shoutcastradio_1594232103_a6274a94f2 owner,
            AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.pendingTrackItem = null;
        owner.trackInfoTitle = this.item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        // The shoutcast field is blanked too, not only artist, album and year.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = this.item.description;
        // The scroll offset goes back to 0 so an offset from the last item is not reused.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

	final Shoutcastradio_1594232103_a6274a94f2 owner;
	final AudioItem item;

}

/*
 * Closes the owner's dialog 3, drops its pending info request, then opens dialog 2 with only the
 * item's title and description, blanking artist, album, year and shoutcast fields and scrolling
 * the text back to the top.
 */
package com.mivorio.app400450.sixty.radio;

final class ClearTrackInfoTask
    implements Runnable
{

    final AudioItem item;
    final Shoutcastradio_1594230848_688c8c8f61 owner;

    ClearTrackInfoTask(Shoutcastradio_1594230848_688c8c8f61 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    public final void run()
    {
        owner.removeDialog(3);
        owner.infoTask = null;
        owner.pendingItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.trackInfoShowing = true;
        owner.showDialog(2);
    }
}

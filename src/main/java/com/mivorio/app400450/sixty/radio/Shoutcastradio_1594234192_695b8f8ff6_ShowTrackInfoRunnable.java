/*
 * A Runnable that opens dialog 2 for an AudioItem with no fetched track info. It removes dialog 3,
 * clears infoTask and trackInfoItem, blanks the artist, album, year and shoutcast fields, and
 * resets the scroll offset before the dialog is shown.
 */
package com.mivorio.app400450.sixty.radio;

final class Shoutcastradio_1594234192_695b8f8ff6_ShowTrackInfoRunnable implements Runnable
{
    final Shoutcastradio_1594234192_695b8f8ff6 owner;
    final AudioItem item;

    Shoutcastradio_1594234192_695b8f8ff6_ShowTrackInfoRunnable(Shoutcastradio_1594234192_695b8f8ff6 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Done before showing dialog 2, so dialog 3 is gone by the time dialog 2 opens.
        owner.removeDialog(3);
        owner.infoTask = null;
        owner.trackInfoItem = null;
        // Only title and description come from the item here.
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}

/*
 * Receives fetched track details for one item and shows them on the owner: it closes dialog 3,
 * clears the pending request, fills the owner's track info fields and opens dialog 2.
 */
package com.mivorio.app400450.sixty.radio;

final class TrackInfoCallbackImpl
    implements TrackInfoCallback
{

    final AudioItem item;
    final Shoutcastradio_1594230848_688c8c8f61 owner;

    TrackInfoCallbackImpl(Shoutcastradio_1594230848_688c8c8f61 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    public final void onTrackInfo(TrackInfo trackInfo)
    {
        owner.removeDialog(3);
        owner.infoTask = null;
        owner.pendingItem = null;
        owner.trackInfoTitle = item.title;
        // A null result still opens dialog 2 with artist, album and year blank, matching what
        // ClearTrackInfoTask shows.
        if(trackInfo != null)
        {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.trackInfoShowing = true;
        owner.showDialog(2);
    }
}

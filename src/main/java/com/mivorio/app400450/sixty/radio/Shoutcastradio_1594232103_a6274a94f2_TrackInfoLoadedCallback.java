/*
 * Applies a finished TrackInfo lookup to the owner for one captured AudioItem. It clears
 * trackInfoTask and pendingTrackItem, takes title and description from the item and artist, album
 * and year from the result when there is one, blanks the shoutcast field and resets the scroll
 * offset before opening dialog 2.
 */
package com.mivorio.app400450.sixty.radio;

/**
 * Shows track info for the captured item once lookup finishes. Dialog 3 is removed before dialog 2
 * is shown.
 */
final class Shoutcastradio_1594232103_a6274a94f2_TrackInfoLoadedCallback implements TrackInfoCallback {

	Shoutcastradio_1594232103_a6274a94f2_TrackInfoLoadedCallback(
            Shoutcastradio_1594232103_a6274a94f2 owner,
            AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.pendingTrackItem = null;
        owner.trackInfoTitle = this.item.title;
        if(trackInfo != null)
        {
            // A non-null result is copied as it is, so a null artist inside it stays null.
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else
        {
            // Without track info these fields are cleared, so values from an earlier item do not
            // show.
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = this.item.description;
        owner.trackInfoScrollY = 0;
        // Set before dialog 2 is shown.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

	final Shoutcastradio_1594232103_a6274a94f2 owner;
	final AudioItem item;

}

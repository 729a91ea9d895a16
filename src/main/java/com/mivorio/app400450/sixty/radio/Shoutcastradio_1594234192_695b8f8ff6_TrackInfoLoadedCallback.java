/*
 * A callback that receives the fetched TrackInfo for one AudioItem and shows it in dialog 2
 * through the owner's trackInfo fields. It clears infoTask and trackInfoItem so the request counts
 * as finished. Title and description come from item, and artist, album and year come from
 * trackInfo when present; trackInfoShoutcast is blanked on every path.
 */
package com.mivorio.app400450.sixty.radio;

final class Shoutcastradio_1594234192_695b8f8ff6_TrackInfoLoadedCallback implements TrackInfoCallback
{
    final Shoutcastradio_1594234192_695b8f8ff6 owner;
    final AudioItem item;

    Shoutcastradio_1594234192_695b8f8ff6_TrackInfoLoadedCallback(Shoutcastradio_1594234192_695b8f8ff6 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        owner.removeDialog(3);
        owner.infoTask = null;
        owner.trackInfoItem = null;
        owner.trackInfoTitle = item.title;
        // A null trackInfo blanks artist, album and year, so values from an earlier track are not
        // shown.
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
        // Blanked whether or not trackInfo is null; this callback never fills it.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        // All fields are set before showDialog(2) so the dialog reads
        // the new values.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}

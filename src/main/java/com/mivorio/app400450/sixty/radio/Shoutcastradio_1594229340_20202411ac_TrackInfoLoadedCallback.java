package com.mivorio.app400450.sixty.radio;

final class Shoutcastradio_1594229340_20202411ac_TrackInfoLoadedCallback
    implements TrackInfoCallback
{

    final Shoutcastradio_1594229340_20202411ac activity;
    final AudioItem item;

    Shoutcastradio_1594229340_20202411ac_TrackInfoLoadedCallback(Shoutcastradio_1594229340_20202411ac shoutcastradio_1594229340_20202411ac, AudioItem audioitem)
    {
        this.activity = shoutcastradio_1594229340_20202411ac;
        this.item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before the fields are filled, and dialog 2 is shown with them at the
        // end.
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.pendingTrack = null;
        activity.trackInfoTitle = item.title;
        // A null result blanks artist, album and year, so no values from a previous item are
        // shown.
        if (trackinfo != null)
        {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        // Title and description always come from the item itself, not from the lookup.
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}

package com.mivorio.app400450.sixty.radio;

final class Shoutcastradio_1594229340_20202411ac$16
    implements TrackInfoCallback
{

    final Shoutcastradio_1594229340_20202411ac this$0;
    final AudioItem val$item;

    Shoutcastradio_1594229340_20202411ac$16(Shoutcastradio_1594229340_20202411ac shoutcastradio_1594229340_20202411ac, AudioItem audioitem)
    {
        this$0 = shoutcastradio_1594229340_20202411ac;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before the fields are filled, and dialog 2 is shown with them at the
        // end.
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.pendingTrack = null;
        this$0.trackInfoTitle = val$item.title;
        // A null result blanks artist, album and year, so no values from a previous item are
        // shown.
        if (trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        // Title and description always come from the item itself, not from the lookup.
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}

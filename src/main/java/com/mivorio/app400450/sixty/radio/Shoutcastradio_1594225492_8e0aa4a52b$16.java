package com.mivorio.app400450.sixty.radio;

/**
 * Track-info callback for one audio item. It closes dialog 3 and opens dialog 2 filled from the
 * item and the fetched info.
 */
final class Shoutcastradio_1594225492_8e0aa4a52b$16
    implements TrackInfoCallback
{

    final Shoutcastradio_1594225492_8e0aa4a52b this$0;
    final AudioItem val$audioItem;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.pendingTrackItem = null;
        this$0.trackInfoTitle = val$audioItem.title;
        // Null track info blanks artist, album and year, so values from a previously shown item
        // never remain.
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
        // The Shoutcast field is always blank for this kind of track info.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$audioItem.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Shoutcastradio_1594225492_8e0aa4a52b$16(Shoutcastradio_1594225492_8e0aa4a52b activity, AudioItem audioItem)
    {
        this$0 = activity;
        val$audioItem = audioItem;
    }
}

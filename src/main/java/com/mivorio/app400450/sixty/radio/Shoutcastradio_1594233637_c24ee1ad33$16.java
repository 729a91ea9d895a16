package com.mivorio.app400450.sixty.radio;

final class Shoutcastradio_1594233637_c24ee1ad33$16 implements TrackInfoCallback
{
    final AudioItem doe;
    final com.mivorio.app400450.sixty.radio.Shoutcastradio_1594233637_c24ee1ad33 this$0;
    
    Shoutcastradio_1594233637_c24ee1ad33$16(com.mivorio.app400450.sixty.radio.Shoutcastradio_1594233637_c24ee1ad33 shoutcastradio_1594233637_c24ee1ad33, AudioItem audioitem)
    {
        this$0 = shoutcastradio_1594233637_c24ee1ad33;
        doe = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown with the details.
        this$0.removeDialog(3);
        this$0.infoTask = null;
        this$0.pendingItem = null;
        // Title and description always come from doe, not from trackinfo.
        this$0.trackInfoTitle = doe.title;
        if (trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            // With no track info these are blanked, so values from an earlier track do not show.
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // Always cleared in this path.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = doe.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}

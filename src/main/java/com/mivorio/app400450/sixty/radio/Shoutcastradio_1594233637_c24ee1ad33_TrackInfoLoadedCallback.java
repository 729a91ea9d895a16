package com.mivorio.app400450.sixty.radio;

final class Shoutcastradio_1594233637_c24ee1ad33_TrackInfoLoadedCallback implements TrackInfoCallback
{
    final AudioItem doe;
    final com.mivorio.app400450.sixty.radio.Shoutcastradio_1594233637_c24ee1ad33 activity;
    
    Shoutcastradio_1594233637_c24ee1ad33_TrackInfoLoadedCallback(com.mivorio.app400450.sixty.radio.Shoutcastradio_1594233637_c24ee1ad33 shoutcastradio_1594233637_c24ee1ad33, AudioItem audioitem)
    {
        this.activity = shoutcastradio_1594233637_c24ee1ad33;
        doe = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown with the details.
        activity.removeDialog(3);
        activity.infoTask = null;
        activity.pendingItem = null;
        // Title and description always come from doe, not from trackinfo.
        activity.trackInfoTitle = doe.title;
        if (trackinfo != null)
        {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else
        {
            // With no track info these are blanked, so values from an earlier track do not show.
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // Always cleared in this path.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = doe.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}

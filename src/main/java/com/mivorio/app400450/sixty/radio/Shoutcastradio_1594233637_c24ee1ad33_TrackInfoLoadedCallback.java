/*
 * A callback that receives the fetched TrackInfo for one AudioItem, copies it into the activity's
 * trackInfo fields and then opens dialog 2 to show them. It takes the same steps as the runnable
 * that shows the item without track info. The difference is that artist, album and year come from
 * trackInfo when it is given. Dialog 3 is removed and infoTask and pendingItem are cleared first,
 * so the request counts as done.
 */
package com.mivorio.app400450.sixty.radio;

final class Shoutcastradio_1594233637_c24ee1ad33_TrackInfoLoadedCallback implements TrackInfoCallback
{
    final AudioItem doe;
    final com.mivorio.app400450.sixty.radio.Shoutcastradio_1594233637_c24ee1ad33 activity;
    
    Shoutcastradio_1594233637_c24ee1ad33_TrackInfoLoadedCallback(com.mivorio.app400450.sixty.radio.Shoutcastradio_1594233637_c24ee1ad33 activity, AudioItem audioItem)
    {
        this.activity = activity;
        doe = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Dialog 3 is removed before dialog 2 is shown with the details.
        activity.removeDialog(3);
        activity.infoTask = null;
        activity.pendingItem = null;
        // Title and description always come from doe, not from trackInfo.
        activity.trackInfoTitle = doe.title;
        if (trackInfo != null)
        {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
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
        // The scroll position restarts at 0 for each newly shown item.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}

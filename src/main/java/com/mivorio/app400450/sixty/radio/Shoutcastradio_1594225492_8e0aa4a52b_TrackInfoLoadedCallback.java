/*
 * Callback built with the activity and one AudioItem. When info arrives it removes dialog 3, nulls
 * trackInfoTask and pendingTrackItem, writes every track field, and resets the scroll to zero.
 * Only then does it set showingTrackInfo and call showDialog(2), so the dialog is created from
 * fresh values.
 */
package com.mivorio.app400450.sixty.radio;

/**
 * Track-info callback for one audio item. It closes dialog 3 and opens dialog 2 filled from the
 * item and the fetched info.
 */
final class Shoutcastradio_1594225492_8e0aa4a52b_TrackInfoLoadedCallback
    implements TrackInfoCallback
{

    final Shoutcastradio_1594225492_8e0aa4a52b activity;
    final AudioItem audioItem;

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.pendingTrackItem = null;
        // Title and description always come from audioItem, never from trackInfo; audioItem must
        // be non-null because it is read without a check.
        activity.trackInfoTitle = audioItem.title;
        // Null track info blanks artist, album and year, so values from a previously shown item
        // never remain.
        if (trackInfo != null)
        {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // The Shoutcast field is always blank for this kind of track info.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = audioItem.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    Shoutcastradio_1594225492_8e0aa4a52b_TrackInfoLoadedCallback(Shoutcastradio_1594225492_8e0aa4a52b activity, AudioItem audioItem)
    {
        this.activity = activity;
        this.audioItem = audioItem;
    }
}

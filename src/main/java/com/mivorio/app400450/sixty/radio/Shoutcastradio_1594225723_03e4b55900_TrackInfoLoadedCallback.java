/*
 * Callback for one captured AudioItem. It removes dialog 3, calls resetTrackInfo, writes the six
 * track fields and refreshes the display. It then sets showingTrackInfo, updates the now-playing
 * UI and finally shows dialog 2.
 */
package com.mivorio.app400450.sixty.radio;

final class Shoutcastradio_1594225723_03e4b55900_TrackInfoLoadedCallback
    implements TrackInfoCallback
{

    /**
     * A null trackInfo still opens dialog 2, with artist, album and year blank rather than null.
     */
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        activity.removeDialog(3);
        // resetTrackInfo runs before any field is written, so the values set below are the ones
        // left in place.
        activity.resetTrackInfo();
        activity.trackInfoTitle = item.title;
        if(trackInfo != null)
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
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // updateTrackInfoDisplay comes after every field is assigned, so it reads the new values.
        activity.updateTrackInfoDisplay();
        // showingTrackInfo is set before updateNowPlayingUi, so the UI update sees it as true.
        activity.showingTrackInfo = true;
        activity.updateNowPlayingUi();
        activity.showDialog(2);
    }

    final Shoutcastradio_1594225723_03e4b55900 activity;
    final AudioItem item;

    Shoutcastradio_1594225723_03e4b55900_TrackInfoLoadedCallback(Shoutcastradio_1594225723_03e4b55900 stationsactivity, AudioItem audioItem)
    {
        activity = stationsactivity;
        item = audioItem;
    }
}

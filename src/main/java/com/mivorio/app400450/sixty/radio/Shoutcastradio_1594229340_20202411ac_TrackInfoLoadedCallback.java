/*
 * Takes the result of a track info lookup for the captured item and shows it. The activity's task
 * and pending track references are cleared, the track info fields are rebuilt from the item and
 * the result, and dialog 2 replaces dialog 3.
 */
package com.mivorio.app400450.sixty.radio;

final class Shoutcastradio_1594229340_20202411ac_TrackInfoLoadedCallback
    implements TrackInfoCallback
{

    final Shoutcastradio_1594229340_20202411ac activity;
    final AudioItem item;

    Shoutcastradio_1594229340_20202411ac_TrackInfoLoadedCallback(Shoutcastradio_1594229340_20202411ac activity, AudioItem audioItem)
    {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Dialog 3 is removed before the fields are filled, and dialog 2 is shown with them at the
        // end.
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.pendingTrack = null;
        activity.trackInfoTitle = item.title;
        // A null result blanks artist, album and year, so no values from a previous item are
        // shown.
        if (trackInfo != null)
        {
            // Copied without checks, so a null artist, album or year inside a non-null result is
            // kept as null.
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // Cleared on both branches, so it is empty whatever the result holds.
        activity.trackInfoShoutcast = "";
        // Title and description always come from the item itself, not from the lookup.
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}

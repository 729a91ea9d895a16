/*
 * Delivers a finished tag load to Shoutcastradio_1594237938_8e35b87295: dialog 3 goes,
 * trackInfoTask and pendingItem are cleared, and the dialog-2 fields are set from item and
 * trackInfo.
 */
package com.mivorio.app400450.sixty.radio;

final class Shoutcastradio_1594237938_8e35b87295_TrackInfoLoadedCallback implements TrackInfoCallback
{
    final Shoutcastradio_1594237938_8e35b87295 activity;
    final AudioItem item;

    Shoutcastradio_1594237938_8e35b87295_TrackInfoLoadedCallback(Shoutcastradio_1594237938_8e35b87295 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    /**
     * A null trackInfo still shows dialog 2, with artist, album and year blanked. Title and
     * description always come from the item. showingTrackInfo is set before showDialog runs.
     */
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo)
    {
        activity.removeDialog(3);

        activity.trackInfoTask = null;
        activity.pendingItem = null;

        activity.trackInfoTitle = item.title;
        if (trackInfo != null) {
            // A non-null trackInfo can still carry null tags, which are stored as they are, not
            // turned into empty strings.
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // trackInfoShoutcast is cleared on both branches, since no TrackInfo value feeds it.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;

        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}

/*
 * Opens dialog 2 for the captured item without lookup data. Dialog 3 is removed and trackInfoTask
 * and pendingTrack are cleared. The title and description come from the item, the other text
 * fields are emptied, the scroll position is reset and showingTrackInfo is set.
 */
package com.mivorio.app400450.sixty.radio;

final class Shoutcastradio_1594229340_20202411ac_ShowTrackInfoRunnable
    implements Runnable
{

    final Shoutcastradio_1594229340_20202411ac activity;
    final AudioItem item;

    Shoutcastradio_1594229340_20202411ac_ShowTrackInfoRunnable(Shoutcastradio_1594229340_20202411ac activity, AudioItem audioItem)
    {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void run()
    {
        // Shows the same dialog as a null lookup result: title and description from the item,
        // every other field empty.
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.pendingTrack = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        // The flag is set before dialog 2 is shown.
        activity.showingTrackInfo = true;
        // showDialog runs the dialog's create and prepare callbacks synchronously, which is why
        // everything above comes first.
        activity.showDialog(2);
    }
}

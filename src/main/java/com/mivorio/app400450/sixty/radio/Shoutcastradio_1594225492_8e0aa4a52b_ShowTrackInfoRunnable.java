/*
 * Runnable holding the activity and item it was built with. When run, it nulls trackInfoTask and
 * pendingTrackItem, copies title and description from the item, resets the scroll to zero and sets
 * showingTrackInfo before showDialog(2).
 */
package com.mivorio.app400450.sixty.radio;

/**
 * Shows the track info dialog with only the item's title and description after closing dialog 3.
 */
final class Shoutcastradio_1594225492_8e0aa4a52b_ShowTrackInfoRunnable
    implements Runnable
{

    /**
     * Both fields are final and set only by the constructor, so one instance always shows the same
     * item.
     */
    final Shoutcastradio_1594225492_8e0aa4a52b activity;
    final AudioItem audioItem;

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.pendingTrackItem = null;
        activity.trackInfoTitle = audioItem.title;
        // The other fields are cleared so nothing from a previously shown item remains in the
        // dialog.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = audioItem.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    Shoutcastradio_1594225492_8e0aa4a52b_ShowTrackInfoRunnable(Shoutcastradio_1594225492_8e0aa4a52b activity, AudioItem audioItem)
    {
        this.activity = activity;
        this.audioItem = audioItem;
    }
}

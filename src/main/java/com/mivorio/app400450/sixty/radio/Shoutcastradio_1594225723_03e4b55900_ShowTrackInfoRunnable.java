/*
 * Runnable that fills the activity's track-info fields from one audio item, refreshes the track
 * display and now-playing UI, then shows dialog 2 after removing dialog 3.
 */
package com.mivorio.app400450.sixty.radio;

final class Shoutcastradio_1594225723_03e4b55900_ShowTrackInfoRunnable
    implements Runnable
{

    /**
     * Shows dialog 2 using only the item's own title and description; every other track field is
     * blanked.
     */
    public final void run()
    {
        // Dialog 3 is removed before the new track info is built.
        activity.removeDialog(3);
        activity.resetTrackInfo();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // Runs only after every field is assigned, so the display reads the final values.
        activity.updateTrackInfoDisplay();
        activity.showingTrackInfo = true;
        activity.updateNowPlayingUi();
        // Shown last, once the flag and UI already reflect this item.
        activity.showDialog(2);
    }

    final Shoutcastradio_1594225723_03e4b55900 activity;
    final AudioItem item;

    Shoutcastradio_1594225723_03e4b55900_ShowTrackInfoRunnable(Shoutcastradio_1594225723_03e4b55900 stationsactivity, AudioItem audioItem)
    {
        activity = stationsactivity;
        item = audioItem;
    }
}

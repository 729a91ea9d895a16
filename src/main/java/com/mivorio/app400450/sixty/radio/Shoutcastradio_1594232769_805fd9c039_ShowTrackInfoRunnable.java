/*
 * Runnable that shows dialog 2 using only the captured AudioItem's title and description. It first
 * removes dialog 3 and clears trackInfoTask and trackInfoItem, so the activity no longer holds the
 * lookup.
 */
package com.mivorio.app400450.sixty.radio;

final class Shoutcastradio_1594232769_805fd9c039_ShowTrackInfoRunnable
    implements Runnable {
    final Shoutcastradio_1594232769_805fd9c039 activity;
    final AudioItem item;

    Shoutcastradio_1594232769_805fd9c039_ShowTrackInfoRunnable(Shoutcastradio_1594232769_805fd9c039 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.trackInfoItem = null;
        activity.trackInfoTitle = item.title;
        // Cleared so that nothing from a previously shown item remains in dialog 2.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // Scroll offset to 0 and showingTrackInfo to true, both before showDialog(2).
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}

/*
 * Fills the activity's track-info fields from an AudioItem alone, then swaps dialog 3 for dialog
 * 2. Artist, album, year and the shoutcast field are blanked, because the item supplies none of
 * them here.
 */
package com.mivorio.app400450.sixty.radio;

final class ShowTrackInfoRunnable implements Runnable {

    final Shoutcastradio_1594228332_ea62761dfe activity;
    final AudioItem item;

    ShowTrackInfoRunnable(Shoutcastradio_1594228332_ea62761dfe activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.trackInfoItem = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // The scroll offset is reset so the dialog opens at the top.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}

/*
 * Opens dialog 2 for the captured item with no lookup data. It removes dialog 3, clears infoTask
 * and pendingTrack on the activity, copies the item's title and description, empties the other
 * text fields, zeroes the scroll position and sets showingTrackInfo.
 */
package com.mivorio.app400450.sixty.radio;

/**
 * Shows the track info dialog with only the item's title and description, leaving every other
 * field empty.
 */
final class Shoutcastradio_1594231301_e769c3ef23_ShowTrackInfoRunnable implements Runnable {
    final Shoutcastradio_1594231301_e769c3ef23 activity;
    private final AudioItem item;

    Shoutcastradio_1594231301_e769c3ef23_ShowTrackInfoRunnable(Shoutcastradio_1594231301_e769c3ef23 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.infoTask = null;
        this.activity.pendingTrack = null;
        // Here the dialog is prepared before the fields are filled, then refreshed before it is
        // shown.
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        // showDialog(2) runs the dialog's create and prepare callbacks before returning, so every
        // field must already hold this item's values.
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}

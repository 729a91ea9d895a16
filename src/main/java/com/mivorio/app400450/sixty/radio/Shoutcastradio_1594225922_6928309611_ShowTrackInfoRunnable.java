/*
 * Runnable that replaces dialog 3 with dialog 2 for the captured item alone. It nulls
 * trackInfoTask and pendingTrackInfoItem, takes title and description from the item, blanks the
 * other four fields, returns the scroll to zero, and sets trackInfoShowing before showDialog(2).
 */
package com.mivorio.app400450.sixty.radio;

final class Shoutcastradio_1594225922_6928309611_ShowTrackInfoRunnable implements Runnable {
    final Shoutcastradio_1594225922_6928309611 activity;
    final AudioItem item;

    Shoutcastradio_1594225922_6928309611_ShowTrackInfoRunnable(final Shoutcastradio_1594225922_6928309611 aInstance, final AudioItem audioItem) {
        this.activity = aInstance;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.trackInfoTask = null;
        this.activity.pendingTrackInfoItem = null;
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.trackInfoShowing = true;
        this.activity.showDialog(2);
    }
}

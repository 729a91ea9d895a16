/*
 * Runnable that opens dialog 2 for one AudioItem using only its title and description. It removes
 * dialog 3 and clears trackInfoTask and trackInfoItem first; artist, album, year and the shoutcast
 * field become empty strings so nothing from an earlier item remains.
 */
package com.mivorio.app400450.sixty.radio;

final class Shoutcastradio_1594233292_ea78669e7f_ShowTrackInfoRunnable implements Runnable {
    final Shoutcastradio_1594233292_ea78669e7f activity;
    final AudioItem item;

    Shoutcastradio_1594233292_ea78669e7f_ShowTrackInfoRunnable(Shoutcastradio_1594233292_ea78669e7f activity, AudioItem audioItem) {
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
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}

/*
 * Shows dialog 2 in Shoutcastradio_1594226973_d335e792e8 for an AudioItem when no TrackInfo is
 * available, using the item's title and description and leaving artist, album, year and shoutcast
 * blank.
 */
package com.mivorio.app400450.sixty.radio;

final class Shoutcastradio_1594226973_d335e792e8_ShowTrackInfoRunnable implements Runnable
{
    final Shoutcastradio_1594226973_d335e792e8 activity;
    final AudioItem item;

    Shoutcastradio_1594226973_d335e792e8_ShowTrackInfoRunnable(final Shoutcastradio_1594226973_d335e792e8 activity, final AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // The same dialog-2 setup as the lookup callback, but only title and description are
        // filled; the other fields are set blank.
        this.activity.removeDialog(3);
        // trackInfoTaskRef and trackInfoItem are both cleared before any field is set, as in the
        // loaded callback.
        this.activity.trackInfoTaskRef = null;
        this.activity.trackInfoItem = null;
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        // showingTrackInfo is set to true right before showDialog(2).
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}

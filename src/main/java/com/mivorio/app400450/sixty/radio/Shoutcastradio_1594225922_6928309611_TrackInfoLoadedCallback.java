/*
 * Callback that turns a finished lookup for one captured AudioItem into dialog 2. It removes
 * dialog 3, nulls trackInfoTask and pendingTrackInfoItem, copies title and description from the
 * item and artist, album and year from trackInfo. It then resets the scroll and sets
 * trackInfoShowing.
 */
package com.mivorio.app400450.sixty.radio;

final class Shoutcastradio_1594225922_6928309611_TrackInfoLoadedCallback implements TrackInfoCallback {
    final Shoutcastradio_1594225922_6928309611 activity;
    final AudioItem item;

    Shoutcastradio_1594225922_6928309611_TrackInfoLoadedCallback(final Shoutcastradio_1594225922_6928309611 aInstance, final AudioItem audioItem) {
        this.activity = aInstance;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.trackInfoTask = null;
        this.activity.pendingTrackInfoItem = null;
        this.activity.trackInfoTitle = this.item.title;
        // A null trackInfo yields empty strings; a non-null one is copied field by field, nulls
        // included.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // The fields must be set before this call so the form shows them.
        this.activity.trackInfoScrollY = 0;
        this.activity.trackInfoShowing = true;
        this.activity.showDialog(2);
    }
}

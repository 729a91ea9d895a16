/*
 * Receives the TrackInfo result for one AudioItem, fills Shoutcastradio_1594226973_d335e792e8's
 * track info fields and then opens dialog 2. The lookup references trackInfoTaskRef and
 * trackInfoItem are cleared on every call, before any field is written.
 */
package com.mivorio.app400450.sixty.radio;

final class Shoutcastradio_1594226973_d335e792e8_TrackInfoLoadedCallback implements TrackInfoCallback
{
    final Shoutcastradio_1594226973_d335e792e8 activity;
    final AudioItem item;

    Shoutcastradio_1594226973_d335e792e8_TrackInfoLoadedCallback(final Shoutcastradio_1594226973_d335e792e8 activity, final AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Removes dialog 3 before dialog 2 is shown.
        this.activity.removeDialog(3);
        this.activity.trackInfoTaskRef = null;
        this.activity.trackInfoItem = null;
        this.activity.trackInfoTitle = this.item.title;
        // A null trackInfo blanks artist, album and year, so values from an earlier item never
        // carry over. Title and description always come from item.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        }
        else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // The shoutcast field is always blank on this path, whatever trackInfo holds.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // The scroll position goes back to 0 and showingTrackInfo is raised just before
        // showDialog(2).
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}

package com.mivorio.app400450.sixty.radio;

final class TrackInfoReceiver implements TrackInfoCallback {

    final Shoutcastradio_1594228332_ea62761dfe activity;
    final AudioItem item;

    TrackInfoReceiver(Shoutcastradio_1594228332_ea62761dfe shoutcastradio_1594228332_ea62761dfe, AudioItem audioitem) {
        this.activity = shoutcastradio_1594228332_ea62761dfe;
        this.item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Dialog 3 is removed before dialog 2 is shown with the new fields.
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.trackInfoItem = null;
        activity.trackInfoTitle = item.title;
        // A null trackinfo still opens the dialog, with artist, album and year blanked so a
        // previous track's values are not shown.
        if (trackinfo != null) {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

}

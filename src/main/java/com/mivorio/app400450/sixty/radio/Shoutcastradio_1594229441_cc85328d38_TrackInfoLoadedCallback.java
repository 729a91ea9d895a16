/*
 * Completes a track info lookup for the captured track. Dialog 3 is removed and pendingTask and
 * pendingItem are cleared. The owner's track info fields are filled from the track and the result,
 * and dialog 2 is shown.
 */
package com.mivorio.app400450.sixty.radio;

final class Shoutcastradio_1594229441_cc85328d38_TrackInfoLoadedCallback implements TrackInfoCallback {
    final Shoutcastradio_1594229441_cc85328d38 owner;
    final AudioItem track;

    Shoutcastradio_1594229441_cc85328d38_TrackInfoLoadedCallback(Shoutcastradio_1594229441_cc85328d38 owner, AudioItem track) {
        this.owner = owner;
        this.track = track;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Null info blanks artist, album and year so values from an earlier track are not shown.
        this.owner.removeDialog(3);
        this.owner.pendingTask = null;
        this.owner.pendingItem = null;
        // The title is always the track's own; the result supplies only artist, album and year.
        this.owner.trackInfoTitle = this.track.title;
        if (info != null) {
            // Copied as is, so a null inside a non-null result stays null.
            this.owner.trackInfoArtist = info.artist;
            this.owner.trackInfoAlbum = info.album;
            this.owner.trackInfoYear = info.year;
        } else {
            this.owner.trackInfoYear = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoArtist = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.track.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        // The dialog is shown last, after the fields are filled.
        this.owner.showDialog(2);
    }
}

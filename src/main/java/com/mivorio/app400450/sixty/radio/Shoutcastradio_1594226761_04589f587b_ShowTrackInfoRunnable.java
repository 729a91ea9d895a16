/*
 * Opens dialog 2 for one AudioItem without any looked-up metadata. It removes dialog 3, clears the
 * activity's lookup references, fills the title and description from the item and blanks the other
 * fields.
 */
package com.mivorio.app400450.sixty.radio;

/**
 * Same result as the null-info path of the TrackInfoCallback.
 */
final class Shoutcastradio_1594226761_04589f587b_ShowTrackInfoRunnable implements Runnable {
    final Shoutcastradio_1594226761_04589f587b activity;
    final AudioItem _track;

    Shoutcastradio_1594226761_04589f587b_ShowTrackInfoRunnable(Shoutcastradio_1594226761_04589f587b ui, AudioItem track) {
        this.activity = ui;
        this._track = track;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Both lookup references are dropped before any field is set, the same as in the loaded
        // callback.
        this.activity.trackInfoTask = null;
        this.activity.gettingTrackItem = null;
        // The title and description always come from the captured track, never from a lookup
        // result.
        this.activity.trackInfoTitle = this._track.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this._track.description;
        // Called after all fields are assigned, so the labels show this track's values.
        this.activity.trackInfoScrollY = 0;
        this.activity.retrievingMetadata = true;
        this.activity.showDialog(2);
    }
}

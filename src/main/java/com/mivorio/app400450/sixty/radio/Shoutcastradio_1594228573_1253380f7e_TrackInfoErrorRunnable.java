/*
 * Handles a failed track info lookup by removing dialog 3 and showing a long toast with the
 * unable_to_get_track_info text. metadataAsyncTask, pendingItem and the track info fields are left
 * as they were.
 */
package com.mivorio.app400450.sixty.radio;

import android.widget.Toast;

// Runnable which displays a toast to indicate that no track information could be found.
final class Shoutcastradio_1594228573_1253380f7e_TrackInfoErrorRunnable implements Runnable {
    final /* synthetic */ Shoutcastradio_1594228573_1253380f7e outer;

    Shoutcastradio_1594228573_1253380f7e_TrackInfoErrorRunnable(Shoutcastradio_1594228573_1253380f7e activity) {
        this.outer = activity;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before the toast appears.
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

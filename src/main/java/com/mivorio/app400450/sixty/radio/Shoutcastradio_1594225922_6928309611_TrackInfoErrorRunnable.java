/*
 * Runnable for a failed lookup that removes dialog 3 and shows a long Toast with the activity as
 * Context; no track field or flag changes.
 */
package com.mivorio.app400450.sixty.radio;

import android.widget.Toast;

final class Shoutcastradio_1594225922_6928309611_TrackInfoErrorRunnable implements Runnable {
    final Shoutcastradio_1594225922_6928309611 activity;

    Shoutcastradio_1594225922_6928309611_TrackInfoErrorRunnable(final Shoutcastradio_1594225922_6928309611 aInstance) {
        this.activity = aInstance;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

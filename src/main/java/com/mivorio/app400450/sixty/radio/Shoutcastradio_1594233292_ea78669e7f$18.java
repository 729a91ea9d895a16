package com.mivorio.app400450.sixty.radio;

import android.widget.Toast;

final class Shoutcastradio_1594233292_ea78669e7f$18 implements Runnable {
    final Shoutcastradio_1594233292_ea78669e7f this$0;

    Shoutcastradio_1594233292_ea78669e7f$18(Shoutcastradio_1594233292_ea78669e7f this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // Dialog 3 is removed before the toast. The duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}

package com.mivorio.app400450.sixty.radio;

import android.widget.Toast;

final class Shoutcastradio_1594225922_6928309611$18 implements Runnable {
    final /* synthetic */ Shoutcastradio_1594225922_6928309611 this$0;

    Shoutcastradio_1594225922_6928309611$18(final Shoutcastradio_1594225922_6928309611 aInstance) {
        this.this$0 = aInstance;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

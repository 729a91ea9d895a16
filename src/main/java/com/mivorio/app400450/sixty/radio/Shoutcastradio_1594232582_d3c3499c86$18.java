package com.mivorio.app400450.sixty.radio;

import android.widget.Toast;

final class Shoutcastradio_1594232582_d3c3499c86$18 implements Runnable {
    final /* synthetic */ Shoutcastradio_1594232582_d3c3499c86 this$0;

    Shoutcastradio_1594232582_d3c3499c86$18(Shoutcastradio_1594232582_d3c3499c86 this$0) {
        this.this$0 = this$0;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Dialog 3 is removed before the long toast.
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

package com.mivorio.app400450.sixty.radio;

import android.widget.Toast;

final class Shoutcastradio_1594229340_20202411ac$18
    implements Runnable
{

    final Shoutcastradio_1594229340_20202411ac this$0;

    Shoutcastradio_1594229340_20202411ac$18(Shoutcastradio_1594229340_20202411ac shoutcastradio_1594229340_20202411ac)
    {
        this$0 = shoutcastradio_1594229340_20202411ac;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // 1 is Toast.LENGTH_LONG; dialog 2 is not shown in this case.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}

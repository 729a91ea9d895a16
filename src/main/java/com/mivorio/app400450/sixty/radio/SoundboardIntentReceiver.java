/*
 * A broadcast receiver whose onReceive does nothing.
 */
package com.mivorio.app400450.sixty.radio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SoundboardIntentReceiver extends BroadcastReceiver {
    public void onReceive(Context context, Intent intent) {
    }
}

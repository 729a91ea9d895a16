/*
 * Gives the resource and the text of the station's name; the default id is always
 * R.string.app_name, whatever context is passed.
 */
package com.mivorio.app400450.sixty.radio;

import android.content.Context;

/**
 * The station's name, which share texts fall back to when nothing is playing.
 */
public final class StationNames {
    private StationNames() {
    }

    /** The string resource of the station's name. */
    public static int getDefaultId(Context context) {
        return R.string.app_name;
    }

    public static String getName(Context context, int nameId) {
        return context.getString(nameId);
    }
}

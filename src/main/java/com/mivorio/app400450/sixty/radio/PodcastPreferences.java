/*
 * Reads the player type from the default shared preferences and falls back to STREAM when none is
 * stored. A stored name must match a PlayerType constant.
 */
package com.mivorio.app400450.sixty.radio;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Playback settings the user keeps in the app's default preferences.
 */
public final class PodcastPreferences {
    private static final String PREFERENCE_PLAYER_TYPE = "PLAYER_TYPE";

    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PREFERENCE_PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}

/*
 * Reads the chosen PlayerType from the default shared preferences under player_type, with STREAM
 * when it is unset. A stored name that is not a constant makes valueOf throw.
 */
package com.galdero.musicsad;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's playback settings.
 */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("player_type", PlayerType.STREAM.name()));
    }
}

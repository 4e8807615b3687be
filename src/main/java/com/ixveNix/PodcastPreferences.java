package com.ixveNix;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The user's stored playback preferences.
 */
public final class PodcastPreferences {

    private static final String PREFS_NAME = "com.ixveNix.PodcastPreferences";
    private static final String KEY_PLAYBACK_MODE = "PLAYBACK_MODE";

    private PodcastPreferences() {
    }

    /**
     * The stored playback mode, STREAM when none is stored.
     */
    public static PlaybackMode getPlaybackMode(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return PlaybackMode.valueOf(prefs.getString(KEY_PLAYBACK_MODE, PlaybackMode.STREAM.name()));
    }
}

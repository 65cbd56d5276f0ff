/*
 * Gives the playback mode, which is streaming for every context.
 */
package com.brisarix;

import android.content.Context;

public final class PodcastPreferences {

    public static PlaybackMode getPlaybackMode(Context context) {
        return PlaybackMode.STREAM;
    }
}

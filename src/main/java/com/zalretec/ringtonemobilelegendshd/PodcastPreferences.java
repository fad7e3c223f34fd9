/*
 * Reads the stored player type from the PodcastPreferences file.
 */
package com.zalretec.ringtonemobilelegendshd;

import android.content.Context;

/**
 * The player settings that the screens read when they start.
 */
public final class PodcastPreferences
{
    /**
     * The stored player type, STREAM when none is stored.
     */
    public static PlayerType getPlayerType(Context context)
    {
        // The stored value is an enum name; a name that matches no PlayerType makes valueOf throw
        // IllegalArgumentException.
        return PlayerType.valueOf(context.getSharedPreferences("PodcastPreferences", Context.MODE_PRIVATE)
                .getString("PLAYER_TYPE", PlayerType.STREAM.name()));
    }
}

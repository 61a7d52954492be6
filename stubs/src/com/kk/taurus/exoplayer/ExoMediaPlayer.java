/*
 * Stand-in for the playerbase library's ExoMediaPlayer.
 */
package com.kk.taurus.exoplayer;

import android.content.Context;

public class ExoMediaPlayer {

    public static void init(Context context) {
    }
}

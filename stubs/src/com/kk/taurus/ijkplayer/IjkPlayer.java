/*
 * Stand-in for the playerbase library's IjkPlayer.
 */
package com.kk.taurus.ijkplayer;

import android.content.Context;

public class IjkPlayer {

    public static void init(Context context) {
    }
}

/*
 * Stand-in for the playerbase library's setup.
 */
package com.kk.taurus.playerbase.config;

import android.content.Context;

public class PlayerLibrary {

    public static void init(Context context) {
    }
}

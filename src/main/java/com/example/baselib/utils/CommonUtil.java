/*
 * Opens the system Wi-Fi settings.
 */
package com.example.baselib.utils;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

public class CommonUtil {

    /**
     * Opens the system Wi-Fi settings screen from the given context and returns at once.
     */
    public static void toSystemWifiSetting(Context context) {
        context.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
    }
}

/*
 * Base of the app's screens, told of Wi-Fi changes.
 */
package com.example.baselib.base;

import android.app.Activity;

public class BaseActivity extends Activity {

    public void onWifiConnectStateChanged(boolean connected) {
    }
}

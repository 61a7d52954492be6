/*
 * Tells GlobalState and the live screens when the Wi-Fi comes or goes.
 */
package com.example.baselib.broadcast;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.example.baselib.base.BaseActivity;
import com.example.baselib.managers.ActivityHelper;
import com.example.baselib.state.GlobalState;

/**
 * A single shared receiver. register and unRegister must be called on the same Context.
 */
public class NetworkStateReceiver extends BroadcastReceiver {
    private static final NetworkStateReceiver instance = new NetworkStateReceiver();

    public static NetworkStateReceiver getInstance() {
        return instance;
    }

    public void register(Context context) {
        context.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public void unRegister(Context context) {
        context.unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Connected means there is an active network, it is Wi-Fi, and it is connected. Any other
        // network counts as disconnected.
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        boolean connected = info != null && info.getType() == ConnectivityManager.TYPE_WIFI && info.isConnected();
        // Broadcasts that don't change the state are ignored, so screens hear only real
        // transitions.
        if (connected == GlobalState.isWifiDeviceConnected) {
            return;
        }
        GlobalState.isWifiDeviceConnected = connected;
        // getActivities returns a copy, so screens created or destroyed during the loop don't
        // disturb it. Only BaseActivity subclasses are told.
        for (Activity activity : ActivityHelper.getInstance().getActivities()) {
            if (activity instanceof BaseActivity) {
                ((BaseActivity) activity).onWifiConnectStateChanged(connected);
            }
        }
    }
}

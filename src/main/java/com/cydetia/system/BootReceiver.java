/*
 * Turns system connectivity-change broadcasts into an app-wide "InternetStatus" broadcast. Its
 * "status" extra is "connected" or "disconnected", so other components can listen for one simple
 * action instead of parsing ConnectivityManager extras.
 */
package com.cydetia.system;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;

public class BootReceiver extends BroadcastReceiver {
    public BootReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e("app", "Network connectivity change");
        Bundle extras = intent.getExtras();
        String status;

        // Only a network whose state is CONNECTED yields a message; CONNECTING, DISCONNECTED and
        // other states send nothing from this block.
        if(extras!=null) {
            NetworkInfo netInfo = (NetworkInfo) extras.get(ConnectivityManager.EXTRA_NETWORK_INFO);
            if (netInfo != null) {
                NetworkInfo.State state = netInfo.getState();
                if (state == NetworkInfo.State.CONNECTED) {
                    Log.e("app",  "Network " + netInfo.getTypeName() + " connected");
                    status = "connected";
                    Intent msgrcv = new Intent("InternetStatus");
                    msgrcv.putExtra("status", status);
                    context.sendBroadcast(msgrcv);
                }
            }
        }

        // This is checked independently of the block above, so an intent carrying both a connected
        // network and the no-connectivity flag would send two broadcasts.
        if(extras != null && extras.getBoolean(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
            Log.e("app", "There's no network connectivity");
            status = "disconnected";
            Intent msgrcv = new Intent("InternetStatus");
            msgrcv.putExtra("status", status);
            context.sendBroadcast(msgrcv);
        }

    }
}

/*
 * On a received broadcast, logs the action and, only while LocalVPNService reports running and not
 * pausing, sends an in-process "pauseCall" broadcast through LocalBroadcastManager.
 */
package com.example.VnProject;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class ScreenOut extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent)
    {
        Log.d("vnet",intent.getAction());
        // Because it checks isPausing, a second screen-off event that arrives while already paused
        // sends no further pauseCall.
        if (LocalVPNService.isRunning()  && ! LocalVPNService.isPausing()) {
            Log.d("vnet", "ScreenOut");
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("pauseCall"));
        }
    }
}

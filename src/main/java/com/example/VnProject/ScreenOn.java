/*
 * On every received broadcast, logs the intent's action and asks the native library to send its
 * RRReq through AndroidRRReqSendWrapper.
 */
package com.example.VnProject;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class ScreenOn extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent)
    {
        Log.d("vnet",intent.getAction());
        VnetClass.Clibrary.INSTANCE.AndroidRRReqSendWrapper();
    }
}

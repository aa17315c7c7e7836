/*
 * Receives broadcasts whose "vip" extra reports the address obtained so far, and keeps the last
 * value in a static field shared by all instances. An empty extra while the kept value is also
 * empty stops the native listener, shows a failure toast and sends the local "VnProject.ReqError"
 * broadcast.
 */
package com.example.VnProject;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

// VIP取得待ちを確認し、未取得なら登録失敗として処理を止める

public class ReqCheckTimer extends BroadcastReceiver {
    public static final int NOTIFICATION_ID = 1;
    private static String vip = "";
    @Override
    public void onReceive(Context context, Intent intent) {
        if(intent.getStringExtra("vip") != null && intent.getStringExtra("vip").equals("") && vip.equals("")) {
            VnetClass.Clibrary.StopListener stopListener = new VnetClass.Clibrary.StopListener();
            VnetClass.Clibrary.INSTANCE.AndroidEnEndWrapper(stopListener);
            Toast.makeText(context, "登録処理に失敗しました。", Toast.LENGTH_LONG).show();
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("VnProject.ReqError"));

        }else{
            // Any other value replaces the kept one, including an empty extra that arrives after a
            // non-empty one, so a following empty report then counts as a failure.
            vip = intent.getStringExtra("vip");
        }
    }
}

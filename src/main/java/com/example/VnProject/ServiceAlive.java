/*
 * Answers any received broadcast by sending one back to com.example.videophone. The reply carries
 * MainActivity's current FQDN and tun state, plus the asFqdn and pass values stored in the
 * DataSave preferences.
 */
package com.example.VnProject;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

// サービス生存確認

public class ServiceAlive extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent)
    {
        Intent respIntent = new Intent();
        respIntent.setAction("com.example.videophone");
        // setPackage limits delivery to that single package, so the reply is explicit rather than
        // open to every receiver of the action.
        respIntent.setPackage("com.example.videophone");
        respIntent.putExtra("FQDN", MainActivity.getFqdn());
        respIntent.putExtra("tun", MainActivity.getisStartTun());
        SharedPreferences sp = context.getSharedPreferences("DataSave", Context.MODE_PRIVATE);
        // If asFqdn was never saved, the primary server URL is sent; pass falls back to an empty
        // string.
        respIntent.putExtra("asFqdn" , sp.getString("asFqdn" ,  "https://vnet-primary.example"));
        respIntent.putExtra("pass" ,   sp.getString("pass" ,    ""));
        context.sendBroadcast(respIntent);
    }
}

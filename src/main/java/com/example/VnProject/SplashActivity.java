/*
 * Shows a splash screen for about one second while it normalises the saved login and server
 * settings. It then opens MainActivity when an owner name is known, or OwnerSwitching otherwise. A
 * stored fqdn takes precedence and is split into user and owner names; without it, the separately
 * saved names are used. The resolved values and server defaults are written back to DataSave
 * before the screen changes.
 */
package com.example.VnProject;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

public class SplashActivity extends AppCompatActivity {
    private String ownerName;// 名義人番号
    private String userName;// 名義人番号の第二キー
    private String fqdn;
    private String domain;//アクセス先サーバーのドメイン
    private String secondaryServer;//アクセス先型2
    private String primaryServer;//アクセス先
    private String asFqdn;

    private boolean isAuto;
    private int MTU;// MTUの値の保存用


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // From Android 11 the layout is drawn behind the system bars; the insets listener below
        // pads the root view so that content stays clear of them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().setDecorFitsSystemWindows(false);
        }
        setContentView(R.layout.activity_splash);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        long startTime = System.currentTimeMillis();

        SharedPreferences sp = getSharedPreferences("DataSave", MODE_PRIVATE);
        //SharedPreferences の各変数の読み込み
        fqdn = sp.getString("fqdn", "");
        if (!fqdn.isEmpty()) {
            // ドットで分割して配列に格納
            String[] parts = fqdn.split("\\.");
            // Only a two-part value such as user.owner is split, giving userName=user and
            // ownerName=owner; any other count of parts leaves both null, which later routes to
            // OwnerSwitching.
            if (parts.length == 2) {
                userName = parts[0];
                ownerName = parts[1];
            }
        }else
        {
            ownerName = sp.getString("ownerName", "");// 名義人番号
            userName = sp.getString("userName" ,"");
        }

        isAuto = sp.getBoolean("isAuto", false);
        asFqdn = sp.getString("asFqdn" ,  "https://vnet-primary.example");
        primaryServer =  sp.getString("primaryServer", asFqdn);
        secondaryServer =  sp.getString("secondaryServer", "");
        domain =  sp.getString("domain", "vnet-primary.example");
        MTU = sp.getInt("mtu", 1300);
        // Writes the resolved values back; putString with a null ownerName or userName removes
        // that key.
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("ownerName", ownerName);
        editor.putString("userName", userName);
        editor.putBoolean("isAuto", isAuto);
        editor.putString("primaryServer" , primaryServer);
        editor.putString("secondaryServer" , secondaryServer);
        editor.putString("domain" , domain);
        editor.putInt("mtu" , MTU);
        editor.apply();

        long elapsedTime = System.currentTimeMillis() - startTime;
        // Keeps the splash visible for at least 1000 ms in total: if loading took 200 ms the delay
        // is 800 ms, and if it took 1200 ms the delay is clamped to 0.
        long remainingTime = Math.max(1000 - elapsedTime, 0);

        new Handler().postDelayed(() -> {
            Intent intent;
            if (ownerName != null && !ownerName.isEmpty()) {
                Log.d("SplashActivity", "ログイン画面に遷移");
                // MainActivity ロード
                intent = new Intent(SplashActivity.this, MainActivity.class);
            } else {
                Log.d("SplashActivity", "オーナー画面に遷移");
                // Owner Switching ロード
                intent = new Intent(SplashActivity.this, OwnerSwitching.class);
            }
            startActivity(intent);
            // Finishing removes the splash from the back stack, so Back from the next screen does
            // not return here.
            finish();
        }, remainingTime);
    }

}

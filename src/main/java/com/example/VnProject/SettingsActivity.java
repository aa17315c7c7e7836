/*
 * Shows and edits the connection settings kept in the DataSave SharedPreferences, the same file
 * that SplashActivity, ServiceAlive and VnetClass read. onCreate loads each key, with a default,
 * into its form field. The OK button handler SetetingButton reads every field back, writes them in
 * one editor batch, derives asFqdn from the domain, and closes the screen. SettingsFragment
 * separately inflates a preference tree from XML.
 */
package com.example.VnProject;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceFragmentCompat;

public class SettingsActivity extends AppCompatActivity {

    /**
     * Assigned in onCreate and reused by SetetingButton, which calls edit() on it and so needs
     * onCreate to have run.
     */
    private SharedPreferences sharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true); // ← で戻るボタンを有効化
        }
        sharedPreferences = getSharedPreferences("DataSave", MODE_PRIVATE);

        //SharedPreferencesの値を取得
        String primaryServer =  sharedPreferences.getString("primaryServer","https://vnet-primary.example");
        String secondaryServer =  sharedPreferences.getString("secondaryServer","https://vnet-secondary.example");
        String domain =  sharedPreferences.getString("domain", "vnet-primary.example");
        // MTU is stored as an int, so it is shown through String.valueOf and parsed back with
        // Integer.valueOf on save.
        int MTU = sharedPreferences.getInt("mtu", 1300);
        String primary =  sharedPreferences.getString("primary", "64.6.64.6");
        String secondary =  sharedPreferences.getString("secondary","64.6.65.6");
        boolean general =  sharedPreferences.getBoolean("general", false);

        //設定されているパラメータの表示
        ((TextView)findViewById(R.id.txtprimaryServer)).setText(primaryServer);
        ((TextView)findViewById(R.id.txtsecondaryServer)).setText(secondaryServer);
        ((TextView)findViewById(R.id.txtDomain)).setText(domain);
        ((TextView)findViewById(R.id.txtMTU)).setText(String.valueOf(MTU));
        ((TextView)findViewById(R.id.txtprimary)).setText(primary);
        ((TextView)findViewById(R.id.txtsecondary)).setText(secondary);
        ((Switch)findViewById(R.id.switch2)).setChecked(general);

    }
    @Override
    public boolean onSupportNavigateUp() {
        finish(); // ← で設定画面を閉じる
        return super.onSupportNavigateUp();
    }

    //「OK」ボタンを押した時の処理 
    public void SetetingButton(View view){
        // All fields go into this one editor and are written together by the apply() at the end.
        SharedPreferences.Editor editor = sharedPreferences.edit();

        String primaryServer =  ((EditText)findViewById(R.id.txtprimaryServer)).getText().toString();
        editor.putString("primaryServer", primaryServer);
        String secondaryServer =  ((EditText)findViewById(R.id.txtsecondaryServer)).getText().toString();
        editor.putString("secondaryServer", secondaryServer);
        String domain =  ((EditText)findViewById(R.id.txtDomain)).getText().toString();
        editor.putString("domain", domain);
        try {
            // Integer.valueOf throws on text such as "" or "13a"; the catch then skips putInt, so
            // the previously stored mtu stays. No range check is made, so "0" or "-5" is saved as
            // typed.
            int MTU = Integer.valueOf(((EditText)findViewById(R.id.txtMTU)).getText().toString());
            editor.putInt("mtu", MTU);
        } catch (NumberFormatException e) {
            // 空欄や数字以外のときは保存済みのMTUのまま
        }
        String primary =  ((EditText)findViewById(R.id.txtprimary)).getText().toString();
        editor.putString("primary", primary);
        String secondary =  ((EditText)findViewById(R.id.txtsecondary)).getText().toString();
        editor.putString("secondary", secondary);
        // Set on every save to mark that settings have been stored; nothing in this activity reads
        // it.
        editor.putBoolean("settingFlg", true);
        boolean general =  ((Switch)findViewById(R.id.switch2)).isChecked();
        editor.putBoolean("general", general);
        String asFqdn = "https://" +  ((EditText)findViewById(R.id.txtDomain)).getText().toString();
        editor.putString("asFqdn", asFqdn);

        // apply() writes asynchronously, so the screen can close right away without waiting on
        // storage.
        editor.apply();
        finish(); // 設定画面を閉じる
    }
    /**
     * Inflates preferences from R.xml.root_preferences, starting at the given rootKey.
     */
    public static class SettingsFragment extends PreferenceFragmentCompat {

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
                setPreferencesFromResource(R.xml.root_preferences, rootKey);
        }
    }


}

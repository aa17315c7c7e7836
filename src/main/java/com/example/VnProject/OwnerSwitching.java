/*
 * Lets the user edit the owner number kept under ownerName in the private DataSave preferences,
 * and fills the field with the saved value on creation. OkButton shows a toast and stays on the
 * screen when the entry is empty. Otherwise it saves the entry, brings MainActivity to the front
 * and finishes.
 */
package com.example.VnProject;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

//名義人番号の切り替え
public class OwnerSwitching extends AppCompatActivity {

    private SharedPreferences sharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_owner_switching);
        sharedPreferences = getSharedPreferences("DataSave", Context.MODE_PRIVATE);
        ((EditText)findViewById(R.id.txtOwnerName)).setText(sharedPreferences.getString("ownerName", ""));
    }

    //「OK」ボタンを押した時の処理
    public void OkButton(View view){
        String ownerName = ((EditText)findViewById(R.id.txtOwnerName)).getText().toString();
        if(ownerName.isEmpty()){
            Toast.makeText(getApplicationContext(), "名義人番号を入力してください", Toast.LENGTH_SHORT).show();
            return;
        }
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("ownerName", ownerName);
        // apply writes to disk later, but the in-memory value changes at once, so MainActivity
        // reads the new number.
        editor.apply();
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses a MainActivity already below this screen instead of
        // stacking another copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }
}

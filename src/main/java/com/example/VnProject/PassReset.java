/*
 * Lets the user change the account password on the server and optionally switch to, or renew, a
 * salted PBKDF2 hash. onCreate loads the server url, the fqdn and the salt flag from the
 * "DataSave" preferences and decrypts the current salt through KeystoreManager. SetetingButton
 * captures the old password and opens a confirmation dialog. DialogRes("OK") validates the fields,
 * hashes the old and new passwords to match the current and chosen salt settings, and posts them
 * through Login. Settings change only when the server answers 1, and finishWithResult reports
 * whether a change happened.
 */
package com.example.VnProject;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class PassReset extends AppCompatActivity {

    private String url = "";
    private String fqdn = "";
    /**
     * Current salt as 32 lowercase hex characters. It is empty when salting is off or the stored
     * value is missing or cannot be decrypted.
     */
    public String salt
            = "";
    /**
     * Filled by MakeSalt. While empty, NewHashPassword returns "" for it.
     */
    public String newsalt
            = "";
    /**
     * Old password captured when SetetingButton runs; DialogRes hashes this value, not the text
     * read again at OK time.
     */
    private String pass = "";
    //パスワードリセットと共通鍵暗号に関するPreferencesの変数
    private SharedPreferences sharedPreferences;
    private boolean isAuto;
    /**
     * Decides whether the old password is sent hashed. It is rewritten from the checkbox after a
     * successful change.
     */
    private boolean isSalt;
    /**
     * Becomes true only after the server answers 1; it is returned to the caller as
     * isPasswordChanged.
     */
    private boolean isChange = false;

    // KeyStore　保存パスワード用とSalt用
    private KeystoreManager keystoreManagerPass;
    private KeystoreManager keystoreManagerSalt;
    private String domain = "";
    /**
     * Set to domain_fqdn when a salt is loaded or stored, otherwise empty.
     */
    private String keystoreAlias = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pass_reset);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("パスワード変更");
        }
        //バックボタン
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);  // ←で戻るボタン表示
        }

        // Back and the up arrow both go through finishWithResult, so the caller always gets the
        // isPasswordChanged extra.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                finishWithResult();
            }
        });
        //パスワードの暗号化のために必要なSharedPreferencesを取得
        sharedPreferences = getSharedPreferences("DataSave", Context.MODE_PRIVATE);
        // 共通鍵暗号を取り出すときに使うAliasのためにローカル変数をつくる
        domain = sharedPreferences.getString("domain", MainActivity.DOMAIN);
        url = sharedPreferences.getString("primaryServer", "https://vpn-server.example");
        // e.g. userName "u", ownerName "o" and domain "d" give "u.o.d". This is the name sent to
        // the server and part of the salt's preference key.
        fqdn = sharedPreferences.getString("userName", "") + "." + sharedPreferences.getString("ownerName", "") + "." + sharedPreferences.getString("domain", "");
        isAuto = sharedPreferences.getBoolean("isAuto", false);
        isSalt = sharedPreferences.getBoolean("isSalt", false);
        CheckBox checkBox = findViewById(R.id.checkBox2);
        checkBox.setChecked(isSalt);

        // Without the key store the salt cannot be read or saved, so the activity closes before
        // any change is possible.
        try {
            //終了にしてしまうかわからないが、例外処理をする
            keystoreManagerSalt = new KeystoreManager();

        } catch (Exception e) {
            Toast.makeText(this, "セキュリティーストアの初期化に失敗しました。", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        if (isSalt) {
            // The salt is kept encrypted in preferences under domain + "_" + fqdn, and the same
            // string is passed to KeystoreManager as the alias.
            keystoreAlias = domain + "_" + fqdn;
            String encryptedSalt = sharedPreferences.getString(keystoreAlias, "");
            if (!encryptedSalt.isEmpty()) {
                try {
                    salt = keystoreManagerSalt.decrypt(encryptedSalt, keystoreAlias);
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(this, "Saltの復号に失敗しました。", Toast.LENGTH_SHORT).show();
                    salt = "";  // 復号失敗を処理する
                }
            } else {
                salt = "";  // SaltがKeyStoreに存在しない場合
            }
        } else {
            salt = "";
        }
    }
    //新しいSalt生成ロジック
    private void MakeSalt() {
        try {
            // 16 random bytes become 32 lowercase hex characters; & 0xff maps each signed byte to
            // 0–255, e.g. bytes 0x0a and 0xff give "0aff". If SHA1PRNG is unavailable, newsalt
            // keeps its earlier value, which is empty on first use.
            SecureRandom randomNumber = SecureRandom.getInstance("SHA1PRNG");
            byte[] tmp = new byte[16];
            randomNumber.nextBytes(tmp);
            StringBuilder sb = new StringBuilder(tmp.length * 2);
            for (byte b : tmp) {
                sb.append(String.format("%02x", b & 0xff));
            }
            newsalt = sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // SHA1PRNG 使用不可。何もしない
        }
    }

    /**
     * The old password is read now; the change itself waits for the dialog's answer.
     */
    public void SetetingButton(View v){
        TextView textView = findViewById(R.id.txtPass);
        pass = textView.getText().toString();
        DialogFragment newFragment = new PassResetDialog();
        newFragment.show(getSupportFragmentManager(), "my_dialog");
    }

    //OK用メソッド
    public void DialogRes(String res){
        TextView textView1 = findViewById(R.id.txtPass);
        String inputPass =  textView1.getText().toString();
        TextView textView2 = findViewById(R.id.txtNewPass);
        String newpass1 = textView2.getText().toString();
        TextView textView3 = findViewById(R.id.txtNewPass2);
        String newpass2 = textView3.getText().toString();
        String res1;
        String res2;
        // Any answer other than "OK" does nothing.
        if(res.equals("OK")){
            //未入力エラー
            if(inputPass.isEmpty()){
                Toast.makeText(getApplicationContext(), "旧パスワードを入力してください", Toast.LENGTH_SHORT).show();
                return;
            }
            if(newpass1.isEmpty()){
                Toast.makeText(getApplicationContext(), "新パスワードを入力してください", Toast.LENGTH_SHORT).show();
                return;
            }
            if(newpass2.isEmpty()){
                Toast.makeText(getApplicationContext(), "新パスワード（再入力）を入力してください", Toast.LENGTH_SHORT).show();
                return;
            }
            // Checks run in order and stop at the first failure, each with its own toast; e.g. a
            // 5-character new password fails here even when both entries match.
            int passMinLength = 6;
            if(inputPass.length()<passMinLength || newpass1.length()<passMinLength || newpass2.length()<passMinLength){
                Toast.makeText(getApplicationContext(), "パスワードは最低でも" + passMinLength + "文字以上です", Toast.LENGTH_SHORT).show();
                return;
            }
            //不一致エラー
            if(!newpass1.equals(newpass2)){
                // The isAvailablePass branches are empty because that method shows its own toast;
                // a rejected field simply stops submission.
                Toast.makeText(getApplicationContext(), "新パスワードが一致しません", Toast.LENGTH_SHORT).show();
            } else if(!isAvailablePass(inputPass)){

            } else if (!isAvailablePass(newpass1)) {

            } else if (!isAvailablePass(newpass2)) {

            }else {
                //チェックボックスと現在のSalt設定に応じて新旧パスワードをハッシュ化する
                if (((CheckBox) findViewById(R.id.checkBox2)).isChecked()) {
                    // With the box checked, a fresh salt is made and the new password is hashed
                    // with it. The old one is sent hashed with the current salt if isSalt is set,
                    // otherwise as typed. With the box unchecked, the new password goes as typed
                    // and the old one is hashed only if isSalt is set.
                    MakeSalt();
                    if (isSalt) {
                        res1 = NewHashPassword(((TextView) findViewById(R.id.txtNewPass)).getText().toString(), newsalt);
                        res2 = NewHashPassword(pass, salt);
                    } else {
                        res1 = NewHashPassword(((TextView) findViewById(R.id.txtNewPass)).getText().toString(), newsalt);
                        res2 = pass;
                    }
                } else {
                    //ここは、saltに変化なしなので、salt関連の入力かあるかないかだけここに処理する
                    if (isSalt) {
                        res1 = ((TextView) findViewById(R.id.txtNewPass)).getText().toString();
                        res2 = NewHashPassword(pass, salt);
                    } else {
                        res1 = ((TextView) findViewById(R.id.txtNewPass)).getText().toString();
                        res2 = pass;
                    }
                }
                // Old value first, then the new one; Login sends them as password and
                // new_password.
                passChange(res2, res1);
            }
        }
    }

    //戻るボタンでメインアクティビティに戻るために設定
    @Override
    public boolean onSupportNavigateUp() {
        finishWithResult();
        return true;
    }

    private void finishWithResult() {
        Intent resultIntent = new Intent();
        // RESULT_OK is returned in every case; the caller reads isPasswordChanged to learn whether
        // anything changed.
        resultIntent.putExtra("isPasswordChanged", isChange);
        setResult(RESULT_OK, resultIntent);
        finish();
    }
    // パスワードの使用可能文字チェック

    private Boolean isAvailablePass(String pass) {
        // 半角の印字可能文字のみを許可する正規表現
        String email_pattern = "^[!-~]{0,128}$";
        // [!-~] covers ASCII 0x21 to 0x7E, so spaces and non-ASCII characters are rejected. The
        // pattern caps length at 128, while DialogRes enforces the minimum of 6.
        if (pass.matches(email_pattern)) {
            return true;
        } else {
            Toast.makeText(getApplicationContext(), "パスワードに使用できる文字は大文字または小文字の半角英数字、\n記号のみです。", Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    //ここでpasswordのハッシュ化処理をする。
    public String NewHashPassword(String newPassword, String saltHex) {
        // A null or empty salt yields "" instead of a hash.
        if (saltHex == null || saltHex.isEmpty()) {
            return "";
        }
        // 16進数からバイナリデータのsaltへの変換
        int len = saltHex.length();
        byte[] salt = new byte[len / 2];
        // Each pair of hex digits becomes one byte, e.g. "0aff" gives {0x0a, (byte)0xff}; the hex
        // length must be even.
        for (int i = 0; i < len; i += 2) {
            salt[i / 2] = (byte) ((Character.digit(saltHex.charAt(i), 16) << 4)
                    + Character.digit(saltHex.charAt(i+1), 16));
        }

        StringBuilder sb = new StringBuilder();

        SecretKeyFactory factory = null;
        try {
            factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // PBKDF2 with HMAC-SHA1, 65536 iterations and a 128-bit key gives 16 bytes, printed below
        // as 32 lowercase hex characters.
        KeySpec spec = new PBEKeySpec(newPassword.toCharArray(), salt, 65536, 128);

        SecretKey tmp = null;
        try {
            tmp = factory.generateSecret(spec);
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
        }
        byte[] digest = tmp.getEncoded();
        for (byte b : digest) {
            sb.append(String.format("%02x", b & 0xff));
        }

        return sb.toString();
    }

    //パスワード変更で通信
    private void passChange(String old_pass, String new_pass){
        PostData postData = new PostData();
        // Runs on the main thread after the request. A null postAns, or a null, empty or 0 result,
        // means the change failed; this also covers a request that never got a 200 reply.
        Login.Listener listener = new Login.Listener() {
            @Override
            public void onSuccess(PostAns postAns) throws Exception {
                //通信結果の処理
                if(postAns == null || postAns.result == null || postAns.result.isEmpty() || Integer.valueOf(postAns.result) == 0){
                    Toast.makeText(getApplicationContext(), "パスワードを変更できませんでした。\n旧パスワードを確認してください。", Toast.LENGTH_SHORT).show();
                }else if(Integer.valueOf(postAns.result) == 1){
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    // The checkbox state at reply time becomes the stored salt setting.
                    isSalt = ((CheckBox) findViewById(R.id.checkBox2)).isChecked();
                    editor.putBoolean("isSalt", isSalt);
                    editor.apply();
                    // A new salt is stored and adopted only when one was generated. Otherwise the
                    // entry under keystoreAlias is removed.
                    if (((CheckBox) findViewById(R.id.checkBox2)).isChecked() && !newsalt.isEmpty()) {
                        keystoreAlias = domain + "_" + fqdn;
                        editor.putString(keystoreAlias, keystoreManagerSalt.encrypt(newsalt, keystoreAlias));
                        salt = newsalt;
                        editor.apply();
                    } else {//checkboxがOFFか、更新されたsaltがないとき。
                        editor.remove(keystoreAlias);
                        editor.apply();
                    }

                    //自動ログイン用に保存しているパスワードを更新する
                    if (isAuto) {
                        // 保存しているパスワードを暗号化して保存し直す。
                        keystoreManagerPass = new KeystoreManager();
                        // The saved auto-login password is re-encrypted from the plain new text,
                        // not from the hash sent to the server.
                        String encryptedPass = keystoreManagerPass.encrypt(((TextView) findViewById(R.id.txtNewPass)).getText().toString(), "pass");
                        editor.putString("pass", encryptedPass);
                        editor.apply();
                    }
                    Toast.makeText(getApplicationContext(), "パスワードを変更しました。", Toast.LENGTH_SHORT).show();
                    isChange=true;
                }
            }

        };
        Login login = new Login();
        login.setListener(listener);
        // retry is given as "0" but is not sent, because Login leaves it out for
        // registration_pass.
        postData.SetPostData(url, fqdn, old_pass, new_pass, "registration_pass", "0");
        //非同期で通信する
        login.execute(postData);
    }
}

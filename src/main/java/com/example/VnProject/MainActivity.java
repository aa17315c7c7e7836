/*
 * Runs the screen that logs a user into a virtual network service and starts or stops a native
 * tunnel through the JNA-bound VnetClass library. Turning the switch on runs startVPN, which asks
 * for VPN consent if needed. startVPNReady then builds the ID and password and calls login. The
 * Login callback picks a dialog or goes straight to DialogRes, which starts the native side and
 * sets a check alarm. Results come back as broadcasts to vpnStateReceiver, which updates the UI
 * and the static tunnel flag. Turning the switch off or hitting a request error ends in
 * executeStopAndLogout, which stops the tunnel on a worker thread and then logs out.
 */
package com.example.VnProject;

import android.Manifest;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.example.VnProject.bio.BioTcpHandler;
import com.sun.jna.Pointer;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The static fields below hold tunnel state, so other classes can read it through the static
 * getters whichever instance of this activity exists.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Passed as the request code when permissionCheck asks for the storage permission.
     */
    static final int REQUEST_CODE = 1;
    private static final int VPN_REQUEST_CODE = 15;
    private static final String TAG = BioTcpHandler.class.getSimpleName();

    /**
     * Appended after the native library version in the version label. It is also compared with the
     * last dotted part of the server's version: a server value of "1.2.71" gives 71 > 70, which
     * shows the update dialog.
     */
    private final int apk_ver = 70; //apkバージョン

    /**
     * Default domain, replaced in onStart by the saved "domain" preference. It becomes the suffix
     * of vnetID, part of the salt keystore index and the download URL host, and it is passed with
     * its length to the native start call.
     */
    public static String DOMAIN = "service.example";
    /**
     * Empty until startVPNReady builds it as userName.ownerName.DOMAIN, so links built in onCreate
     * before the first start carry an empty id.
     */
    private static String vnetID = "";
    /**
     * Set true only when a TUN_START broadcast arrives and cleared in executeStopAndLogout after
     * StopTun. It gates the RREQ in onRestart, the button state in onResume and whether the stop
     * path calls StopTun.
     */
    private static boolean isStartTun = false;
    private static String vip = "";
    /**
     * Replaced in onStart by the saved "primaryServer" preference; login and logout posts both go
     * to this server.
     */
    public static String PRIMARYSERVER = "https://service.example";
    /**
     * Plain password, taken from the field or decrypted from the keystore. It is encrypted again
     * only when auto login is checked.
     */
    private String pass = "";
    /**
     * The value actually sent to the server: equal to pass, or the salted hash of pass when a salt
     * was recovered.
     */
    private String loginPass = "";
    private String salt = "";
    private String secondaryServer = "";
    private String userName = "";
    private String ownerName = "";
    /**
     * startVPNReady rejects a password shorter than this before any network call.
     */
    private int passMinLength = 6; //パスワードの最低文字数

    public static AtomicLong downByte = new AtomicLong(0);
    public static AtomicLong upByte = new AtomicLong(0);

    /**
     * Pending intent for the ReqCheckTimer alarm, kept so DeleteReqCheck can cancel both the alarm
     * and the intent.
     */
    private PendingIntent reqCheckpendingIntent;
    /**
     * Created in DialogRes with an empty "vip" extra. It is filled with the real VIP and broadcast
     * directly when the tunnel reports it has started.
     */
    private Intent check_intent;

    private Switch vpnButton;

    private VnetClass vnetClass;

    /**
     * Read from preferences in onStart; when false, no salt is looked up and the password is sent
     * unhashed.
     */
    private boolean isSalt;

    private KeystoreManager keystoreManagerPass;
    /**
     * Snapshot of the auto checkbox taken in startVPNReady; DialogRes uses it to decide whether to
     * store the encrypted password after a good login.
     */
    private boolean isAuto = false;
    /**
     * Limits ShowDREToast to one system notification per tunnel start; cleared again when
     * TUN_START arrives.
     */
    private boolean isNotification = false;

    private ActivityResultLauncher<Intent> startVPNLauncher;
    private ActivityResultLauncher<Intent> passResetLauncher;

    /**
     * A non-null receiver here means it is registered; the Delete helpers unregister it and set it
     * back to null.
     */
    private ScreenOn screenOn = null;
    private ScreenOut screenOut = null;

    /**
     * Held in static fields so the callback objects handed to the native library stay referenced
     * for as long as the tunnel runs.
     */
    private static VnetClass.Clibrary.RReqListener rreqListener;
    private static VnetClass.Clibrary.StopListener stopListener;
    private static VnetClass.Clibrary.RipListener ripListener;

    /**
     * Tracks the system-level LOGOUT registration made in onResume, so onPause only unregisters
     * what was registered.
     */
    private boolean isReceiverRegistered = false;


    //getter
    public static String getFqdn() {
        // Returns the full dotted ID built in startVPNReady, not just the user name.
        return vnetID;
    }

    public static boolean getisStartTun() { return isStartTun; }

    //onCreate
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The native call returns a pointer to a C string read from offset 0. A native "2.1" shows
        // as "Ver:2.1.70".
        Pointer ver = VnetClass.Clibrary.INSTANCE.AndroidGetVersion();
        String verstr = "Ver:" + ver.getString( 0 ) + "." + apk_ver; //後ろのバージョンがapkだけのバージョンアップしたときのもの
        TextView view = findViewById(R.id.ver);
        view.setText(verstr);
        ((EditText) findViewById(R.id.userName)).setFilters(new InputFilter[]{new FQDNInputFilter()});

        //ステータス変更の受信
        MakeVpnStateReceiver();

        //vpnボタン設定
        vpnButton = findViewById(R.id.switch1);
        // This listener also fires when code calls setChecked(false) on the REQ_ERROR path, so
        // that path runs startVPN(false) and the full stop and logout as well.
        vpnButton.setOnCheckedChangeListener((vpnButton, isChecked) -> {
            startVPN(isChecked);
        });

        // VideoPhoneリンクを設定
        TextView videoPhoneTextView = findViewById(R.id.videoPhoneLink);
        videoPhoneTextView.setMovementMethod(LinkMovementMethod.getInstance());
        // The id here is whatever vnetID holds now; startVPNReady builds both links again once the
        // real ID is known.
        videoPhoneTextView.setText(HtmlCompat.fromHtml("<a href=\"https://service.example/videophone/?id=" + vnetID + "\">VideoPhone</a>", HtmlCompat.FROM_HTML_MODE_LEGACY));

        // VideoMeetingリンクを設定
        TextView videoMeetingTextView = findViewById(R.id.videoMeetingLink);
        videoMeetingTextView.setMovementMethod(LinkMovementMethod.getInstance());
        videoMeetingTextView.setText(HtmlCompat.fromHtml("<a href=\"https://service.example/videomeeting/?id=" + vnetID + "\">VideoMeeting</a>", HtmlCompat.FROM_HTML_MODE_LEGACY));

        Log.d("vnet", "onCreate");

        // Stops any LocalVPNService that is still running when the activity is created.
        Intent stopIntent = new Intent(this, LocalVPNService.class);
        stopService(stopIntent);

        //権限取得
        startVPNLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    // Only RESULT_OK goes on to startVPNReady; a declined consent dialog returns
                    // here without any further action.
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        // 結果を処理する
                        if (result.getResultCode() == RESULT_OK) {
                            // ユーザーが同意した場合の処理
                            startVPNReady();

                        }
                    }
                }
        );

        // Both launchers are registered in onCreate because registerForActivityResult must be
        // called before the activity is started. This one clears the password field when PassReset
        // reports isPasswordChanged as true.
        passResetLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        if (result.getResultCode() == RESULT_OK) {
                            // 結果がOKの場合、インテントからデータを取得
                            Intent data = result.getData();
                            if (data != null) {
                                boolean isPasswordChanged = data.getBooleanExtra("isPasswordChanged", false);
                                if (isPasswordChanged) {
                                    final EditText pass_put = findViewById(R.id.pass);
                                    pass_put.setText("");
                                }
                            }
                        }
                    }
                }
        );

        Log.i(TAG, "LocalVPNServiceStarted");
        Log.d("DEBUG", "onCreate called");

    }

    //起動時処理
    @Override
    protected void onStart(){
        // A new VnetClass is made on every start; executeStopAndLogout calls StopTun on whichever
        // instance is current.
        super.onStart();

        // VnetClassのオブジェクトを作成
        vnetClass = new VnetClass();

        // VnetClassにコンテキストを設定
        vnetClass.setContext(this);

        // 設定データの読み込み
        SharedPreferences sharedPreferences = getSharedPreferences("DataSave", Context.MODE_PRIVATE); //　DataSaveという名前で保存
        // Preferences loaded here override the static defaults and the owner name. The owner name
        // becomes the middle label of vnetID.
        DOMAIN = sharedPreferences.getString("domain", DOMAIN); //ドメインの読み出し
        isSalt = sharedPreferences.getBoolean("isSalt", false);
        PRIMARYSERVER = sharedPreferences.getString("primaryServer", PRIMARYSERVER);
        ownerName = sharedPreferences.getString("ownerName", ""); //for Setting
        EditText userName_put = findViewById(R.id.userName); // for start
        userName_put.setText(sharedPreferences.getString("userName","")); //for Start

        CheckBox isAuto_put = findViewById(R.id.isAuto); //for start
        isAuto_put.setChecked(sharedPreferences.getBoolean("isAuto", false)); //保存された値
        //自動の時はパスワードを復活させる
        if(sharedPreferences.getBoolean("isAuto", false)){
            try {
                keystoreManagerPass = new KeystoreManager();
            } catch (Exception e) {
                Toast.makeText(this, "セキュリティーストアの初期化に失敗しました。", Toast.LENGTH_LONG).show();
                // Without the keystore no saved password can be read, so the activity closes
                // itself.
                finish();
                return;
            }
            String encryptpass = sharedPreferences.getString("pass","");
            if(!encryptpass.isEmpty()) {
                try {
                    pass = keystoreManagerPass.decrypt(encryptpass, "pass"); //復号化
                    EditText pass_put = findViewById(R.id.pass);
                    pass_put.setText(pass);
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(this, "パスワードの復号に失敗しました。", Toast.LENGTH_SHORT).show();
                    pass = "";
                }
            }else{
                pass = "";
            }
        }

        //バージョンチェック
        VerCheck.Listener listener = new VerCheck.Listener() {
            @Override
            public void onSuccess(String ver) {
                // An empty reply from the version check is ignored, so no dialog is shown.
                if(ver.isEmpty())return;
                String[] vers = ver.split("\\.");
                if(Integer.parseInt(vers[vers.length-1]) > apk_ver) {
                    DialogFragment newFragment = new VerCheckDialog();
                    newFragment.show(getSupportFragmentManager(),"ver_dialog");
                }
            }
        };
        // The version check runs again on every onStart and reports through the listener above.
        VerCheck verCheck = new VerCheck();
        verCheck.setListener(listener);
        verCheck.execute();

    }

    //OTP checkdialog Listener
    public void OTPDialogRes(String res, PostAns postAns) {
        // Only an "OK" answer from the OTP dialog continues to DialogRes; any other answer drops
        // this login attempt.
        if(res.equals("OK")) {
            DialogRes(postAns);
        }
    }

    //Verdialog Listener
    public void VerDialogRes(String res) {
        // An "OK" answer opens the Android download page on the current DOMAIN in an external
        // viewer.
        if(res.equals("OK")) {
            Uri uri = Uri.parse("https://" + DOMAIN + "/users/download#android");
            Intent i = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(i);
        }
    }


    //App動作時
    @Override
    protected void onRestart(){
        super.onRestart();
        //接続済みの時は、RREQを送ってすぐにRREPを待つ
        if(isStartTun){
            // Runs only while a tunnel is up, when the activity returns from being stopped.
            VnetClass.Clibrary.INSTANCE.AndroidRRReqSendWrapper();
        }
    }

    //App再開時
    @Override
    protected void onResume(){
        super.onResume();

        // The flag pairs this LOGOUT registration, open to this app's broadcasts only, with onPause.
        // Unregistering a receiver that is not registered throws IllegalArgumentException.
        if (!isReceiverRegistered) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(BROADCAST_LOGOUT);
            registerReceiver(vpnStateReceiver, intentFilter, RECEIVER_NOT_EXPORTED);
            isReceiverRegistered = true;
            Log.d("vnet", "vpnStateReceiver registered.");
        }

        // Enable button if no VPN is active
        enableButton(!isStartTun && !LocalVPNService.isRunning());
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume; the flag makes a second pause without a resume
        // a no-op.
        if (isReceiverRegistered) {
            unregisterReceiver(vpnStateReceiver);
            isReceiverRegistered = false;
            Log.d("vnet", "vpnStateReceiver unregistered.");
        }
    }


    //APP停止時
    @Override
    protected void onStop() {
        super.onStop();
        // 認証用データの保存
        CheckBox isAuto_put = findViewById(R.id.isAuto);//string
        // When encryption or keystore creation fails, the exception reaches the outer catch, so
        // encryptpass stays null. Putting null removes the "pass" key, so the next onStart reads
        // "" and pass comes back empty.
        if(isAuto_put.isChecked()){
            String encryptpass = null;
            try {
                keystoreManagerPass = new KeystoreManager();
                try {
                    encryptpass = keystoreManagerPass.encrypt(pass, "pass");
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            } catch (Exception e) {
                Toast.makeText(this, "セキュリティーストアの初期化に失敗しました。", Toast.LENGTH_LONG).show();
            }
            SharedPreferences sharedPreferences = getSharedPreferences("DataSave", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("pass", encryptpass);
            editor.putBoolean("isAuto",isAuto_put.isChecked());
            editor.apply();

        }else{
            SharedPreferences sharedPreferences = getSharedPreferences("DataSave", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // With auto login off, the stored password is blanked every time the activity stops.
            editor.putString("pass", "");
            editor.putBoolean("isAuto",isAuto_put.isChecked());
            editor.apply();
        }

    }

    @Override
    protected void onDestroy(){
        // The local receiver is dropped on every destroy. The tunnel is stopped and the session
        // logged out only when isFinishing is true, so a destroy with isFinishing false leaves
        // them running.
        super.onDestroy();
        DeleteVpnStateReceiver();
        if(isFinishing()) {
            executeStopAndLogout();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // The Settings, password reset and owner switching screens are opened from the menu.
            // Only password reset is launched for a result, so its screen can report a changed
            // password back.
            case R.id.setting:
                Intent setting = new Intent(getApplication(),SettingsActivity.class);
                startActivity(setting);
                return true;

            case R.id.passreset:
                Intent passreset = new Intent(getApplication(), PassReset.class);
                passResetLauncher.launch(passreset);
                return true;

            case R.id.ownerswitching:
                Intent ownerswitching = new Intent(getApplication(),OwnerSwitching.class);
                startActivity(ownerswitching);
                return true;

            default:
                // If we got here, the user's action was not recognized.
                // Invoke the superclass to handle it.
                return super.onOptionsItemSelected(item);

        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu){
        // The first three menu items, by position, are disabled while the switch is on and enabled
        // while it is off; the positions follow the order in menu_main.
        Switch vnet = findViewById(R.id.switch1);
        // メニュー項目を動的に有効/無効にする
        if(vnet.isChecked()) {
            // VPNがオンの場合、設定、パスリセット、オーナーの切り替えを無効にする
            menu.getItem(2).setEnabled(false);
            menu.getItem(1).setEnabled(false);
            menu.getItem(0).setEnabled(false);

        } else {
            // VPNがオフの場合、設定、パスリセット、オーナーの切り替えを有効にする
            menu.getItem(2).setEnabled(true);
            menu.getItem(1).setEnabled(true);
            menu.getItem(0).setEnabled(true);

        }
        return super.onPrepareOptionsMenu(menu);
    }

    //vnetボタンON/OFF
    private void startVPN(boolean isChecked){
        if (isChecked) {
            Log.d("vnet", "ON");
            // VPNのの開始処理
            Intent intent = VpnService.prepare(this);
            // VpnService.prepare returns null when consent was already given, so the app goes on
            // at once. Otherwise the system consent screen is launched and startVPNReady runs from
            // its callback.
            if (intent != null) {
                startVPNLauncher.launch(intent);
            } else {
                startVPNReady();

            }
        } else {
            // VPNの停止処理
            Log.d("vnet", "OFF");
            // Screen receivers and the VIP and RIP labels are cleared before the stop runs, so
            // nothing shows a stale address while the logout is under way.
            DeleteScreenON();
            DeleteDreamingStarted();
            DeleteDreamingStopped();
            ((TextView) findViewById(R.id.vip)).setText("");
            ((TextView) findViewById(R.id.rip)).setText("");
            executeStopAndLogout();
        }
    }

    //VPN準備OK
    private void startVPNReady() {
        //EditText Box の値
        EditText pass_put = findViewById(R.id.pass);
        EditText userName_put = findViewById(R.id.userName);
        pass = pass_put.getText().toString();
        userName = userName_put.getText().toString();
        // With user "alice", owner "shop" and the default domain, this gives
        // "alice.shop.service.example".
        vnetID = userName + "." + ownerName + "." + DOMAIN;
        CheckBox isAuto_put = findViewById(R.id.isAuto);//string
        isAuto =isAuto_put.isChecked();

        // VideoPhone・VideoMeetingリンクを設定
        TextView videoPhoneTextView = findViewById(R.id.videoPhoneLink);
        // The links are rebuilt here because vnetID has just changed.
        videoPhoneTextView.setText(HtmlCompat.fromHtml("<a href=\"https://service.example/videophone/?id=" + vnetID + "\">VideoPhone</a>", HtmlCompat.FROM_HTML_MODE_LEGACY));
        TextView videoMeetingTextView = findViewById(R.id.videoMeetingLink);
        videoMeetingTextView.setText(HtmlCompat.fromHtml("<a href=\"https://service.example/videomeeting/?id=" + vnetID + "\">VideoMeeting</a>", HtmlCompat.FROM_HTML_MODE_LEGACY));

        //パスワード長のチェック
        if( pass.length() < passMinLength ){
            // A 5-character password such as "abc12" fails here. The REQ_ERROR broadcast makes the
            // receiver uncheck the switch and enable the inputs again.
            Toast.makeText(getApplicationContext(), "パスワードは最低でも" + passMinLength + "文字以上です", Toast.LENGTH_LONG).show();
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(BROADCAST_REQ_ERROR));
            return;
        }

        //認証用データの保存
        SharedPreferences sharedPreferences = getSharedPreferences("DataSave", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // The user name is saved whether or not auto login is on, so onStart can refill the field
        // next time.
        editor.putString("userName",userName); //ユーザ名は自動の時以外も保存
        editor.apply();

        //ソルトの読み出し
        if(isSalt){
            KeystoreManager keystoreManagerSalt;
            try {
                keystoreManagerSalt = new KeystoreManager();
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), "セキュリティーストアの初期化に失敗しました。", Toast.LENGTH_LONG).show();
                // The keystore is required here, so the activity closes rather than log in without
                // the salt.
                finish();
                return;
            }
            String keystore_index = DOMAIN + "_" + vnetID;
            String encSalt = sharedPreferences.getString(keystore_index,"");
            if(!encSalt.isEmpty()) {
                try {
                    salt = keystoreManagerSalt.decrypt(encSalt, keystore_index); //復号化
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), "Saltの復号に失敗しました。", Toast.LENGTH_SHORT).show();
                    salt = "";
                }
            }else{
                salt = "";
            }
        }else{ //鍵はいらないのでナシ
            salt = "";
        }

        //パスワードのハッシュ化
        loginPass = pass;
        // The password is hashed only when salts are enabled and one was found; otherwise the
        // plain password is sent.
        if( isSalt && !salt.equals("")){
            PassReset passReset = new PassReset();
            loginPass = passReset.NewHashPassword(pass, salt);
        }

        // "0" marks a first attempt; DialogRes sends "1" when the server returns an empty key.
        login("0");

    }

    /**
     * Posts a "login" request to PRIMARYSERVER with the ID, login password and retry flag. The
     * answer arrives asynchronously through the listener.
     */
    private void login(String retry){
        //Listener
        Login.Listener listener = new Login.Listener() {
            @Override
            public void onSuccess(PostAns postAns) {
                // A null answer is reported as a server address problem, and an answer with a null
                // key as a wrong ID or password. Both send REQ_ERROR so the UI resets.
                if (postAns == null) {
                    Toast.makeText(getApplicationContext(), "認証に失敗しました。\nASアドレスを確認してください。", Toast.LENGTH_LONG).show();
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(BROADCAST_REQ_ERROR));
                    return;
                }else if( postAns.key == null ){
                    Toast.makeText(getApplicationContext(), "VNETIDまたはパスワードを確認してください。", Toast.LENGTH_LONG).show();
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(BROADCAST_REQ_ERROR));
                    return;
                }

                // adat_running of 1 with an empty key opens RunningDialog, and isOTP of 1 opens
                // the OTP dialog. Any other answer goes straight to DialogRes.
                if(Integer.parseInt(postAns.adat_running) == 1 && postAns.key.equals("")) {
                    DialogFragment newFragment = new RunningDialog(postAns);
                    newFragment.show(getSupportFragmentManager(), "my_dialog");
                }else if(postAns.isOTP != null && Integer.parseInt(postAns.isOTP) ==1){
                    DialogFragment newFragment = new OTPCheckDialog(postAns);
                    newFragment.show(getSupportFragmentManager(), "otp_dialog");
                }else{
                    DialogRes(postAns);
                }
            }
        };
        Login login = new Login();
        login.setListener(listener);
        PostData postData = new PostData();
        postData.SetPostData(PRIMARYSERVER,vnetID,loginPass,"","login",retry);
        login.execute(postData);

    }

    //Login Dialogから実行
    public void DialogRes(PostAns postAns){
        // A null answer broadcasts REQ_ERROR. An empty key triggers a retry login with flag "1".
        // Any other key stores the password as chosen and then starts the native tunnel.
        if( postAns != null ){
            if( postAns.key.equals("")){
                login("1"); //同じURLに再度再度ログイン
            }else{

                // Same storage rule as onStop: the encrypted password when auto login is on,
                // otherwise a blank value. A failed encryption stores null, which removes the key.
                if(isAuto){
                    String encryptpass = null;
                    try {
                        keystoreManagerPass = new KeystoreManager();
                        try {
                            encryptpass = keystoreManagerPass.encrypt(pass, "pass");
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    } catch (Exception e) {
                        Toast.makeText(this, "セキュリティーストアの初期化に失敗しました。", Toast.LENGTH_LONG).show();
                    }
                    SharedPreferences sharedPreferences = getSharedPreferences("DataSave", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString("pass", encryptpass);
                    editor.putBoolean("isAuto",isAuto);
                    editor.apply();
                }else{
                    SharedPreferences sharedPreferences = getSharedPreferences("DataSave", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString("pass", "");
                    editor.putBoolean("isAuto",isAuto);
                    editor.apply();
                }

                Encryption ec = new Encryption();
                // The value sent to the native start is the SHA-256 of vnetID followed directly by
                // the server key.
                String enid = ec.SHA256hash(vnetID+postAns.key);
                Log.d("vnet",enid);


                // VPN開始これが呼ばれたらBioVPNが起動する。
                //Listenerを設定
                rreqListener = new VnetClass.Clibrary.RReqListener();
                stopListener = new VnetClass.Clibrary.StopListener();
                ripListener = new VnetClass.Clibrary.RipListener();

                // PonWrapper (BIO_JNI) 1は事業所ネットワークの意味
                VnetClass.Clibrary.INSTANCE.AndroidPonWrapper(postAns.ad_address, vnetID, postAns.key, enid, DOMAIN, DOMAIN.length(), 1, rreqListener, stopListener, ripListener);

                //タイマーセット
                check_intent = new Intent(getApplicationContext(),ReqCheckTimer.class).putExtra("vip", "");
                reqCheckpendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 1, check_intent, PendingIntent.FLAG_IMMUTABLE);
                AlarmManager alarmManager = (AlarmManager) getApplicationContext().getSystemService(ALARM_SERVICE);
                long firstTime = SystemClock.elapsedRealtime();
                // The alarm is set one second after the current elapsed time. set() is inexact
                // from API 19, so one second is only the earliest it can fire.
                firstTime += 1 * 1000;

                // タイマーを設定します。
                alarmManager.set(
                        AlarmManager.ELAPSED_REALTIME_WAKEUP, // タイマーの種類
                        firstTime, // タイマーをセットする時刻
                        reqCheckpendingIntent // タイマーが発動した時に実行する処理
                );

            }
        }else{
            //サーバーエラー
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(BROADCAST_REQ_ERROR));
        }

    }

    // ログアウトの処理
    private void Logout() {
        // Posts a "logout" with the same ID and login password; the listener ignores the answer,
        // so a failed logout leaves no trace in the UI.
        Log.d("vnet", "Logout");

        // ログアウトのリスナーを設定
        Login.Listener listener = new Login.Listener() {
            @Override
            public void onSuccess(PostAns postAns) {
                if (postAns == null) {
                    return;
                }
            }
        };
        //ログアウト処理
        Login logout = new Login();
        logout.setListener(listener);
        PostData postData = new PostData();
        postData.SetPostData(PRIMARYSERVER,vnetID,loginPass,"","logout","0");
        logout.execute(postData);

    }

    //ダイアログ
    public void ShowDREToast(String mes) {
        // The toast shows every time. The system notification is posted only for the first message
        // after each TUN_START. Creating channel "5" again on later calls keeps one channel. The
        // notification id comes from uptime, so each post usually gets its own id.
        Toast.makeText(this, mes, Toast.LENGTH_SHORT).show();
        //閉域網なくなった時やFailedの時もふくめ初回に表示
        if(!isNotification) {
            String CHANNEL_ID = "5";

            //Android8.0から。ついでにNotificationChannelにつける名前を決める
            CharSequence channelName = "お知らせ";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, channelName, importance);
            channel.setDescription("お知らせ");
            NotificationManager manager = (NotificationManager) getApplicationContext().getSystemService(
                    NOTIFICATION_SERVICE);
            manager.createNotificationChannel(channel);

            NotificationCompat.Builder notification =
                    new NotificationCompat.Builder(this, CHANNEL_ID)
                            .setSmallIcon(R.mipmap.ic_notification) // アイコン
                            .setContentTitle("VNET") // title
                            .setContentText(mes) // メッセージ内容
                            .setPriority(NotificationCompat.PRIORITY_DEFAULT);

            // Notifyする
            // チャンネルごとに区別するためにここの数字も固有のものにして置いた方が良いかも
            manager.notify((int) SystemClock.uptimeMillis(), notification.build());

            isNotification = true;
        }
    }

    //VIPとRIP画面表示用
    private void showRip(String rip){
        // Fed by the RIP broadcast; the native side supplies the text after "RIP:".
        TextView view = findViewById(R.id.rip);
        view.setText("RIP:"+rip);
    }
    /**
     * true enables the three inputs, shows VNETOFF and clears VIP and RIP; false locks the inputs
     * and shows VNETON. The switch itself stays enabled in both cases.
     */
    private void enableButton(boolean enable) {
        if (enable) {
            // Enable UI elements
            findViewById(R.id.userName).setEnabled(true);
            findViewById(R.id.pass).setEnabled(true);
            findViewById(R.id.isAuto).setEnabled(true);

            // Reset the Switch button text
            Switch vpnSwitch = findViewById(R.id.switch1);
            vpnSwitch.setText(R.string.VNETOFF);

            // Clear VIP and RIP TextViews
            TextView vipTextView = findViewById(R.id.vip);
            vipTextView.setText("");
            TextView ripTextView = findViewById(R.id.rip);
            ripTextView.setText("");
        } else {
            // Disable UI elements
            findViewById(R.id.userName).setEnabled(false);
            findViewById(R.id.pass).setEnabled(false);
            findViewById(R.id.isAuto).setEnabled(false);

            // Set the Switch button text
            Switch vpnSwitch = findViewById(R.id.switch1);
            vpnSwitch.setText(R.string.VNETON);
        }
    }

    private void MakeScreenON(){
        // Registered by the receiver only on TUN_START while screenOn is null, so a repeated
        // TUN_START does not register again.
        screenOn = new ScreenOn();
        IntentFilter screen_intent = new IntentFilter();
        screen_intent.addAction(Intent.ACTION_SCREEN_ON);
        registerReceiver(screenOn,screen_intent);
    }
    /**
     * The null check lets every stop path call this whether or not anything was registered.
     */
    private void DeleteScreenON(){
        if(screenOn != null) {
            unregisterReceiver(screenOn);
            screenOn = null;
        }
    }
    private void MakeDreamingStarted(){
        screenOut = new ScreenOut();
        IntentFilter screen_intent = new IntentFilter();
        screen_intent.addAction(Intent.ACTION_DREAMING_STARTED);
        registerReceiver(screenOut,screen_intent);
    }
    private void DeleteDreamingStarted(){
        if(screenOut != null) {
            unregisterReceiver(screenOut);
            screenOut = null;
        }
    }
    private void MakeDreamingStopped(){
        IntentFilter screen_intent = new IntentFilter();
        screen_intent.addAction(Intent.ACTION_DREAMING_STOPPED);
        registerReceiver(screenOn,screen_intent);
    }
    private void DeleteDreamingStopped(){
        if(screenOn != null) {
            unregisterReceiver(screenOn);
            screenOn = null;
        }
    }

    // Broadcast actions ------------------------------------------------------------------------------
    public static final String BROADCAST_TUN_START = "VnProject.TunStart";
    public static final String BROADCAST_DRE = "VnProject.DRE";
    public static final String BROADCAST_SOCKET_STOP = "VnProject.SocketStop";
    public static final String BROADCAST_REQ_ERROR = "VnProject.ReqError";
    public static final String BROADCAST_LOGOUT = "VnProject.Logout";
    public static final String BROADCAST_RIP = "VnProject.Rip";

    /**
     * Receives the six actions through LocalBroadcastManager, plus LOGOUT through the system
     * registration made in onResume. Each action is tested separately, and an intent carries only
     * one action.
     */
    private final BroadcastReceiver vpnStateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, final Intent intent) {

            if(BROADCAST_RIP.equals(intent.getAction())){
                String rip = intent.getStringExtra("rip");
                showRip(rip);
            }

            // チャネルをオンにする処理
            if (BROADCAST_TUN_START.equals(intent.getAction())) {
                Log.d("vnet","BROADCAST_TUN_START");
                // On tunnel start: record the VIP, mark the tunnel up, re-arm the one-time
                // notification and register the screen receivers. Then lock the inputs and send
                // check_intent with the real VIP to ReqCheckTimer.
                vip = intent.getStringExtra("vip");
                ((TextView) findViewById(R.id.vip)).setText("VIP:" + vip);
                isStartTun = true;
                isNotification = false;
                //スクリーンロックの設定
                if (screenOn == null) {
                    MakeScreenON();
                    MakeDreamingStarted();
                    MakeDreamingStopped();
                }
                enableButton(false);

                check_intent.putExtra("vip",vip);
                sendBroadcast(check_intent);

                findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);
            }

            // タイマーでリクエストエラー
            if (BROADCAST_REQ_ERROR.equals(intent.getAction())) {
                Log.d("vnet","BROADCAST_REQ_ERROR");
                DeleteScreenON();
                DeleteDreamingStarted();
                DeleteDreamingStopped();
                // Unchecking the switch fires its listener, so a checked switch also goes through
                // startVPN(false) and the full stop. If the switch is already off, nothing changes
                // and the listener does not run.
                vpnButton.setChecked(false);
                enableButton(true); // 認証に失敗した場合はボタンを使えるように

                //プログレスバー消去
                findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);
            }

            // BROADCAST_DREでエラーメッセージを受信(失敗など)
            if (BROADCAST_DRE.equals(intent.getAction())) {

                // エラーメッセージを取得
                String mes = intent.getStringExtra("mes");
                // Messages containing A002 or A003 get fixed text in a toast only. Any other
                // message also opens an ErrorDialog showing the raw text.
                if(mes.indexOf("A002:") >= 0){
                    ShowDREToast("グループが違うアカウント同士で、通信を行うことはできません。");
                }else if(mes.indexOf("A003:") >= 0){
                    ShowDREToast("そのようなVNET IDは存在しません。");
                }else {
                    // エラーメッセージを表示
                    ShowDREToast(mes);
                    DialogFragment newFragment = new ErrorDialog(mes);
                    newFragment.show(getSupportFragmentManager(), "my_dialog");
                }
            }

            // 接続を終了させる
            if (BROADCAST_LOGOUT.equals(intent.getAction())) {
                Log.d("vnet","BROADCAST_LOGOUT");
                // A logout broadcast posts the server logout and tears down the screen receivers.
                // It does not call StopTun or change isStartTun.
                Logout();
                DeleteScreenON();
                DeleteDreamingStarted();
                DeleteDreamingStopped();
                enableButton(true);
            }

        }

    };

    //ブロードキャストレシーバー登録
    private void MakeVpnStateReceiver(){
        Log.d("vnet","MakeVpnStateReceiver");
        // Each action gets its own filter on the same receiver; the single unregister in
        // DeleteVpnStateReceiver removes all of them.
        LocalBroadcastManager.getInstance(this).registerReceiver(
                vpnStateReceiver,
                new IntentFilter(BROADCAST_TUN_START)
        );
        LocalBroadcastManager.getInstance(this).registerReceiver(
                vpnStateReceiver,
                new IntentFilter(BROADCAST_DRE)
        );
        LocalBroadcastManager.getInstance(this).registerReceiver(
                vpnStateReceiver,
                new IntentFilter(BROADCAST_SOCKET_STOP)
        );
        LocalBroadcastManager.getInstance(this).registerReceiver(
                vpnStateReceiver,
                new IntentFilter(BROADCAST_REQ_ERROR)
        );
        LocalBroadcastManager.getInstance(this).registerReceiver(
                vpnStateReceiver,
                new IntentFilter(BROADCAST_LOGOUT)
        );
        LocalBroadcastManager.getInstance(this).registerReceiver(
                vpnStateReceiver,
                new IntentFilter(BROADCAST_RIP)
        );
    }
    //ブロードキャストレシーバー解除
    private void DeleteVpnStateReceiver(){
        Log.d("vnet","DeleteVpnStateReceiver");
        LocalBroadcastManager.getInstance(this).unregisterReceiver(vpnStateReceiver);

    }

    //ログアウトアラーム停止
    private void DeleteReqCheck(){
        // Cancels the alarm and then the pending intent itself; setting the field to null makes a
        // second call do nothing.
        if(reqCheckpendingIntent != null) {
            AlarmManager alarmManager = (AlarmManager) getApplicationContext().getSystemService(ALARM_SERVICE);
            alarmManager.cancel(reqCheckpendingIntent);
            reqCheckpendingIntent.cancel();
            reqCheckpendingIntent = null;
        }
    }

    /**
     * The inputs are locked first. The worker thread stops the tunnel if one is up, waits one
     * second, then posts the logout. Only after that does the main thread cancel the check alarm
     * and unlock the inputs.
     */
    private void executeStopAndLogout() {
        Log.d("vnet", "executeStopAndLogout started.");
        enableButton(false);

        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        executor.execute(() -> {
            Log.d("vnet", "doInBackground part started.");
            String result = "";
            // vnetClass is created in onStart, so it can be null before the first start.
            if (isStartTun && vnetClass != null) {
                Log.d("vnet", "Calling StopTun...");
                vnetClass.StopTun();
                isStartTun = false;
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    // Puts back the interrupt flag that sleep cleared; the logout still runs
                    // afterwards.
                    Thread.currentThread().interrupt();
                }
                Log.d("vnet", "Waited 1s for StopTun to complete.");
            }

            Log.d("vnet", "Performing logout communication after StopTun.");
            Logout();

            handler.post(() -> {
                if (result != null && !result.isEmpty()) {
                    Log.d("vnet", "Logout successful. Server response: " + result);
                } else {
                    Log.d("vnet", "Logout failed or had no response.");
                }
                DeleteReqCheck();
                enableButton(true);
                Log.d("vnet", "PostExecute part finished.");
            });
        });
        // shutdown only stops new tasks; the task already submitted still runs to the end.
        executor.shutdown();
    }

    /**
     * Only the inserted text is checked. Typing "a" passes. Pasting "ab c" inserts nothing,
     * because the space fails the pattern. A deletion has empty source, which fails the pattern,
     * so "" is returned and the deletion goes ahead.
     */
    public class FQDNInputFilter implements InputFilter {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            String str = source.toString();

            // 正規表現パターン: アルファベット、数字、アンダースコア、ドット、ハイフンのみを許可
            if (str.matches("[A-Za-z0-9_.-]+")) {
                return str;
            } else {
                // 不適切な文字が入力された場合、空文字列を返す
                return "";
            }
        }
    }

    /**
     * Returns true when the storage permission is granted, or when the request dialog has just
     * been shown. Returns false when the system says a rationale should be shown, and in that case
     * nothing is requested.
     */
    private boolean permissionCheck(){
        boolean res = false;
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            //すでに許可されている
            permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {

            // 拒否済みの場合は何もしない
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                //許可ダイアログを出す
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE);
                res = true;
            }

        }else{
            res = true;
        }
        return res;
    }
    
    
}

package com.example.VnProject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

import stubs.AsServer;
import stubs.Host;

/** The host for each test: the stand-ins, the app's start and its background tasks. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    static final String ALICE = "alice.0001.vnet-primary.example";
    final PausedExecutorService executor = new PausedExecutorService();
    AsServer as;

    @Before
    public void startHost() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(executor);
        // the app's static state lives as long as the process: each test starts a new one
        ReflectionHelpers.setStaticField(MainActivity.class, "isStartTun", false);
        ReflectionHelpers.setStaticField(ReqCheckTimer.class, "vip", "");
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(LocalVPNService.class, "running", false);
        LocalVPNService.setPausing(true);
        as = Host.start();
    }

    @After
    public void stopHost() {
        as.stop();
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("DataSave", Context.MODE_PRIVATE);
    }

    /** The app's start: SplashActivity, then the screen it opens after its 1 s delay. */
    <T extends Activity> ActivityController<T> start(Class<T> expected) {
        Intent next = Host.launch();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(expected, next).setup();
        settle();
        return controller;
    }

    /** The main screen of an app whose owner number is saved. */
    MainActivity main() {
        prefs().edit().putString("ownerName", "0001").commit();
        return start(MainActivity.class).get();
    }

    /** LocalVPNService from the intent that the app handed to Android, started as Android would. */
    static LocalVPNService service() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        return Robolectric.buildService(LocalVPNService.class, intent).create().startCommand(0, 1).get();
    }

    /** Types the user and password and turns the VNET switch on. */
    static void connect(MainActivity main, String user, String pass) {
        ((EditText) main.findViewById(R.id.userName)).setText(user);
        ((EditText) main.findViewById(R.id.pass)).setText(pass);
        ((Switch) main.findViewById(R.id.switch1)).setChecked(true);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static AlertDialog dialog(FragmentActivity activity, String tag) {
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        return fragment == null ? null : (AlertDialog) fragment.getDialog();
    }

    /** Runs the app's background tasks and its main looper until nothing is left. */
    void settle() {
        do {
            shadowOf(Looper.getMainLooper()).idle();
        } while (executor.runAll() > 0);
    }

    /** Settles until done holds, for work that the app hands to threads of its own. */
    void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            settle();
        }
        assertTrue(done.getAsBoolean());
    }
}

/*
 * The host's part for the app's start and the tests (not the app's code): what the device and
 * the network give the app here. Registers the keystore stand-in, gives the VPN consent, starts
 * the AS replacement and points the app's settings at this machine (its AS and DNS servers), as
 * a user would in the settings screen.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.example.VnProject.SplashActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVpnService;

import java.time.Duration;

public class Host {
    public static AsServer start() throws Exception {
        AndroidKeyStoreProvider.install();
        ShadowVpnService.setPrepareResult(null); // the user has agreed to the VPN once
        AsServer as = new AsServer("stubs/accounts.txt", "1.0.70");
        RuntimeEnvironment.getApplication().getSharedPreferences("DataSave", Context.MODE_PRIVATE)
                .edit().putString("primaryServer", as.url())
                .putString("primary", "127.0.0.53").putString("secondary", "127.0.0.54").commit();
        return as;
    }

    /** The app's start: launches SplashActivity and gives the intent it opens after its 1 s delay. */
    public static Intent launch() {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return shadowOf(splash).getNextStartedActivity();
    }
}

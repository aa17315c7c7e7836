/*
 * Checks how the VPN service and MainActivity stop, pause and restart the tunnel, and that the
 * settings screen saves the values the service is built from. Most tests connect through
 * MainActivity and then fetch the service with service(). Where logout is seen only some time
 * after the call that causes it, the tests wait with await.
 */
package com.example.VnProject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.EditText;
import android.widget.Switch;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import stubs.ShadowVpnBuilder;

public class ServiceTest extends AppTestBase {
    @Test
    public void switchOffStopsTunnelAndLogsOut() throws Exception {
        MainActivity main = main();
        connect(main, "alice", "secret1");
        settle();
        LocalVPNService service = service();
        assertTrue(LocalVPNService.isRunning());
        ((Switch) main.findViewById(R.id.switch1)).setChecked(false);
        // Switching off must release the account and stop the service, then reset the screen: name
        // field enabled and VIP label empty.
        await(() -> !as.inUse(ALICE) && shadowOf(service).isStoppedBySelf());
        assertTrue(main.findViewById(R.id.userName).isEnabled());
        assertEquals("", text(main, R.id.vip));
    }

    @Test
    public void taskRemovedMakesMainActivityLogOut() throws Exception {
        MainActivity main = main();
        connect(main, "alice", "secret1");
        settle();
        service().onTaskRemoved(new Intent());
        // The logout receiver must be registered as not exported, so other apps cannot send to it.
        assertEquals(Context.RECEIVER_NOT_EXPORTED, shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .filter(r -> r.intentFilter.hasAction(MainActivity.BROADCAST_LOGOUT)).findFirst().get().flags);
        await(() -> !as.inUse(ALICE));
        assertTrue(main.findViewById(R.id.userName).isEnabled());
    }

    @Test
    public void dreamingPausesOnlyRunningServiceAndScreenOnRequestsRoute() {
        connect(main(), "alice", "secret1");
        settle();
        service();
        Application app = RuntimeEnvironment.getApplication();
        AtomicInteger pauses = new AtomicInteger();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                pauses.incrementAndGet();
            }
        }, new IntentFilter("pauseCall"));
        app.sendBroadcast(new Intent(Intent.ACTION_DREAMING_STARTED));
        settle();
        // Dreaming sends no pauseCall until setPausing(false); after that the same broadcast sends
        // one.
        assertEquals(0, pauses.get());
        LocalVPNService.setPausing(false);
        app.sendBroadcast(new Intent(Intent.ACTION_DREAMING_STARTED));
        settle();
        assertEquals(1, pauses.get());

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        settle();
        // the engine announced the VIP again, which starts the tunnel anew
        assertNotNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void settingsShowAndSaveWhatTheServiceBuildsFrom() {
        prefs().edit().putString("ownerName", "0001").commit();
        ActivityController<MainActivity> controller = start(MainActivity.class);
        MainActivity main = controller.get();
        shadowOf(main).clickMenuItem(R.id.setting);
        controller.pause().stop();
        // The settings screen is built from the intent main started and shows the server, domain,
        // MTU 1300 and primary DNS saved so far.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals(as.url(), text(settings, R.id.txtprimaryServer));
        assertEquals("vnet-primary.example", text(settings, R.id.txtDomain));
        assertEquals("1300", text(settings, R.id.txtMTU));
        assertEquals("127.0.0.53", text(settings, R.id.txtprimary));
        ((EditText) settings.findViewById(R.id.txtDomain)).setText("corp.example");
        ((EditText) settings.findViewById(R.id.txtMTU)).setText("1400");
        ((EditText) settings.findViewById(R.id.txtprimary)).setText("127.0.0.55");
        ((EditText) settings.findViewById(R.id.txtsecondary)).setText("127.0.0.56");
        ((Switch) settings.findViewById(R.id.switch2)).setChecked(true);
        // Saving finishes the screen and stores the new MTU as an int.
        settings.SetetingButton(null);
        assertTrue(settings.isFinishing());
        assertEquals(1400, prefs().getInt("mtu", 0));
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ((EditText) settings.findViewById(R.id.txtMTU)).setText("");
        settings.SetetingButton(null); // an empty MTU keeps the saved one
        assertEquals(1400, prefs().getInt("mtu", 0));
        assertEquals("https://corp.example", prefs().getString("asFqdn", null));
        assertTrue(prefs().getBoolean("general", false));

        controller.restart().resume();
        connect(main, "carol", "secret5");
        settle();
        // The account name now ends in the new domain.
        assertTrue(as.inUse("carol.0001.corp.example"));
        service();
        // The tunnel takes the saved VIP as a single /32 address and uses the two DNS servers just
        // saved.
        assertEquals(Arrays.asList(prefs().getString("vip", null) + "/32"), ShadowVpnBuilder.addresses);
        assertEquals(Arrays.asList("127.0.0.55", "127.0.0.56"), ShadowVpnBuilder.dnsServers);
        assertTrue(ShadowVpnBuilder.routes.containsAll(Arrays.asList("127.0.0.55/32", "198.18.0.0/15")));
        assertFalse(ShadowVpnBuilder.routes.contains("64.6.64.6/32"));
    }
}

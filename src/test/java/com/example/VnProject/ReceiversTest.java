/*
 * Checks what MainActivity and the VPN service do with broadcasts and engine messages: the
 * ServiceAlive answer to another app, toasts and notifications for engine reports, and how many
 * ScreenOn receivers stay registered. Notifications are counted on channel 5 only, so a test can
 * require exactly one however many messages arrive.
 */
package com.example.VnProject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.widget.Switch;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.util.Arrays;

import stubs.ShadowVpnBuilder.C;

public class ReceiversTest extends AppTestBase {
    @Test
    public void serviceAliveAnswersAnotherApp() {
        connect(main(), "alice", "secret1");
        settle();
        Application app = RuntimeEnvironment.getApplication();
        // An explicit broadcast to ServiceAlive; its answer is then picked out of the app's
        // broadcast intents by action.
        app.sendBroadcast(new Intent().setClassName(app, ServiceAlive.class.getName()));
        settle();
        Intent answer = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "com.example.videophone".equals(i.getAction())).findFirst().get();
        assertEquals("com.example.videophone", answer.getPackage()); // no other app gets the password
        assertEquals(ALICE, answer.getStringExtra("FQDN"));
        assertTrue(answer.getBooleanExtra("tun", false));
        assertEquals("https://vnet-primary.example", answer.getStringExtra("asFqdn"));
        // The pass extra is the stored pref value, not the typed password.
        assertEquals(prefs().getString("pass", null), answer.getStringExtra("pass"));
    }

    static long notifications(Activity activity) {
        return shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications().stream()
                .filter(n -> "5".equals(n.getChannelId())).count();
    }

    @Test
    public void engineReportsPacketsToAnotherGroupWithToastAndOneNotification() throws Exception {
        MainActivity main = main();
        connect(main, "alice", "secret1");
        settle();
        service();
        int device = PacketRoutingTest.tun();
        // Resolves a name in group 0002 through the tunnel's DNS address; the address is the last
        // four bytes of the answer.
        byte[] query = PacketRoutingTest.udp("127.0.0.53", 40002, 53, PacketRoutingTest.query("dave.0002.vnet-primary.example"));
        C.INSTANCE.write(device, query, query.length);
        byte[] answer = new byte[512];
        int n = (int) C.INSTANCE.read(device, answer, answer.length);
        String dave = InetAddress.getByAddress(Arrays.copyOfRange(answer, n - 4, n)).getHostAddress();
        byte[] ping = PacketRoutingTest.ip(dave, 1, new byte[] {8, 0, 0, 0, 0, 7, 0, 1});
        // Each ping must raise exactly one more toast, while the notification count is still one
        // after both.
        for (int sent = 1; sent <= 2; sent++) {
            C.INSTANCE.write(device, ping, ping.length);
            int shown = sent;
            await(() -> ShadowToast.shownToastCount() == shown);
            assertEquals("グループが違うアカウント同士で、通信を行うことはできません。", ShadowToast.getTextOfLatestToast());
        }
        assertEquals(1, notifications(main));
    }

    @Test
    public void engineMessagesShowToastOneNotificationAndErrorDialog() {
        MainActivity main = main();
        VnetClass.Clibrary.DREListener engine = new VnetClass.Clibrary.DREListener();
        // A003 only toasts its mapped text, while E100 toasts its raw text and also opens
        // my_dialog; the two messages still give one notification.
        engine.ShowDRE("A003:id");
        settle();
        assertEquals("そのようなVNET IDは存在しません。", ShadowToast.getTextOfLatestToast());
        assertNull(dialog(main, "my_dialog"));
        engine.ShowDRE("E100:failure");
        settle();
        assertEquals("E100:failure", ShadowToast.getTextOfLatestToast());
        assertNotNull(dialog(main, "my_dialog"));
        assertEquals(1, notifications(main));
    }

    static long screenOnReceivers() {
        // Counts ScreenOn receivers the application still has registered for SCREEN_ON.
        return shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .filter(r -> r.broadcastReceiver instanceof ScreenOn && r.intentFilter.hasAction(Intent.ACTION_SCREEN_ON)).count();
    }

    @Test
    public void recreatedMainScreenConnectsWithOneSetOfScreenReceivers() {
        prefs().edit().putString("ownerName", "0001").commit();
        // Recreating before connecting must not leave the first instance's receivers behind.
        MainActivity main = start(MainActivity.class).recreate().get();
        connect(main, "alice", "secret1");
        settle();
        assertTrue(ConnectTest.connected(main));
        for (int i = 0; i < 2; i++) {
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
            settle();
        }
        // Two screen-on broadcasts still find a single receiver, and turning the switch off
        // removes it.
        assertEquals(1, screenOnReceivers());
        ((Switch) main.findViewById(R.id.switch1)).setChecked(false);
        assertEquals(0, screenOnReceivers());
    }
}

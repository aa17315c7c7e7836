package com.example.VnProject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class ReceiversTest extends AppTestBase {
    @Test
    public void serviceAliveAnswersAnotherApp() {
        connect(main(), "alice", "secret1");
        settle();
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent().setClassName(app, ServiceAlive.class.getName()));
        settle();
        Intent answer = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "com.example.videophone".equals(i.getAction())).findFirst().get();
        assertTrue(answer.getStringExtra("FQDN").startsWith(ALICE));
        assertTrue(answer.getBooleanExtra("tun", false));
        assertEquals("https://vnet-primary.example", answer.getStringExtra("asFqdn"));
        assertEquals(prefs().getString("pass", null), answer.getStringExtra("pass"));
    }

    @Test
    public void engineMessagesShowToastOneNotificationAndErrorDialog() {
        MainActivity main = main();
        VnetClass.Clibrary.DREListener engine = new VnetClass.Clibrary.DREListener();
        engine.ShowDRE("A002:group");
        settle();
        assertEquals("グループが違うアカウント同士で、通信を行うことはできません。", ShadowToast.getTextOfLatestToast());
        engine.ShowDRE("A003:id");
        settle();
        assertEquals("そのようなVNET IDは存在しません。", ShadowToast.getTextOfLatestToast());
        assertNull(dialog(main, "my_dialog"));
        engine.ShowDRE("E100:failure");
        settle();
        assertEquals("E100:failure", ShadowToast.getTextOfLatestToast());
        assertNotNull(dialog(main, "my_dialog"));
        assertEquals(1, shadowOf(main.getSystemService(NotificationManager.class)).getAllNotifications().size());
    }
}

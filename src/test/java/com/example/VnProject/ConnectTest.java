/*
 * Drives MainActivity's connect switch through login outcomes and checks the screen, toasts and
 * dialogs that follow. Each test calls connect with an account and password, then settle before
 * asserting, so the work the login posted has run. The helpers on and connected read the result
 * back from the switch and the VIP label. Tests that log in twice first turn the switch off and
 * await the account's release, because the second login depends on the first session having ended.
 */
package com.example.VnProject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.widget.Switch;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class ConnectTest extends AppTestBase {
    /**
     * True when the connect switch is checked; every failed login below must leave it unchecked.
     */
    static boolean on(MainActivity main) {
        return ((Switch) main.findViewById(R.id.switch1)).isChecked();
    }

    static boolean connected(MainActivity main) {
        return text(main, R.id.vip).matches("VIP:198\\.1[89]\\.\\d+\\.\\d+");
    }

    @Test
    public void acceptedLoginStartsEngineAndShowsVipAndRip() {
        MainActivity main = main();
        connect(main, "alice", "secret1");
        settle();
        assertTrue(text(main, R.id.vip), connected(main));
        assertEquals("RIP:127.0.0.1", text(main, R.id.rip));
        assertTrue(as.inUse(ALICE));
        assertFalse(main.findViewById(R.id.userName).isEnabled());
        assertEquals(main.getString(R.string.VNETON), text(main, R.id.switch1));
    }

    @Test
    public void loginErrorsShowTheirToastAndTurnSwitchOff() {
        MainActivity main = main();
        // Three failures in turn, each checked by the latest toast: a five-character password,
        // then a wrong one, then the correct one after as.stop().
        connect(main, "alice", "short");
        settle();
        assertEquals("パスワードは最低でも6文字以上です", ShadowToast.getTextOfLatestToast());
        assertFalse(on(main));
        connect(main, "alice", "wrong-password");
        settle();
        assertEquals("VNETIDまたはパスワードを確認してください。", ShadowToast.getTextOfLatestToast());
        assertFalse(on(main));
        as.stop();
        connect(main, "alice", "secret1");
        settle();
        assertEquals("認証に失敗しました。\nASアドレスを確認してください。", ShadowToast.getTextOfLatestToast());
        assertFalse(on(main));
        assertFalse(connected(main));
    }

    @Test
    public void inUseElsewhereAsksThroughRunningDialog() throws Exception {
        // A second client logs ALICE in first, so the screen's login meets an account already in
        // use and raises my_dialog.
        PostData otherDevice = new PostData();
        otherDevice.SetPostData(as.url(), ALICE, "secret1", "", "login", "0");
        new Login().HttpsConnect(otherDevice);
        MainActivity here = main();
        connect(here, "alice", "secret1");
        settle();
        // Declining the question leaves the switch off.
        dialog(here, "my_dialog").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle();
        assertFalse(on(here));
        await(() -> !as.inUse(ALICE)); // turning the switch off logs the account out
        // The second client logs in again so the same question is asked once more, and this time
        // it is accepted.
        new Login().HttpsConnect(otherDevice);
        connect(here, "alice", "secret1");
        settle();
        dialog(here, "my_dialog").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(connected(here));
    }

    @Test
    public void oneTimeCheckAccountConnectsAfterOtpDialog() {
        prefs().edit().putString("ownerName", "0001").commit();
        ActivityController<MainActivity> controller = start(MainActivity.class);
        MainActivity main = controller.get();
        connect(main, "otp", "secret3");
        settle();
        // The OTP account stays unconnected until its dialog is confirmed.
        assertFalse(connected(main));
        controller.recreate(); // a rotation brings the dialog back
        settle();
        main = controller.get();
        dialog(main, "otp_dialog").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(connected(main));
    }

    @Test
    public void httpServerAddressLogsInOverHttps() {
        prefs().edit().putString("primaryServer", as.url().replace("https:", "http:")).commit();
        MainActivity main = main();
        connect(main, "alice", "secret1");
        settle();
        assertTrue(connected(main));
    }

    @Test
    public void engineWithoutVipMakesReqCheckTimerReportFailureAfterEarlierSession() throws Exception {
        // With auto-scheduling on, alarms fire once the looper's clock reaches their time, so
        // idling the main looper can run them.
        ShadowAlarmManager.setAutoSchedule(true);
        MainActivity main = main();
        connect(main, "alice", "secret1");
        settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the VIP check's alarm
        ((Switch) main.findViewById(R.id.switch1)).setChecked(false);
        await(() -> !as.inUse(ALICE) && main.findViewById(R.id.userName).isEnabled());
        // The noad account gets no VIP, so the check timer from the earlier session reports a
        // registration failure, turns the switch off and frees the name field.
        connect(main, "noad", "secret4");
        settle();
        assertEquals("登録処理に失敗しました。", ShadowToast.getTextOfLatestToast());
        assertFalse(on(main));
        assertTrue(main.findViewById(R.id.userName).isEnabled());
    }
}

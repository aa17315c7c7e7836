/*
 * Checks the remember-password box and the PassReset password change. Remembering is seen through
 * the pass pref and through the pass field on the next start; the change flow opens PassReset from
 * MainActivity's menu, confirms its dialog, hands the result back and then logs in with the new
 * password.
 */
package com.example.VnProject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Switch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class PasswordTest extends AppTestBase {
    @Test
    public void rememberedPasswordIsKeptEncryptedAndRestoredOnNextStart() {
        prefs().edit().putString("ownerName", "0001").commit();
        ActivityController<MainActivity> first = start(MainActivity.class);
        ((CheckBox) first.get().findViewById(R.id.isAuto)).setChecked(true);
        connect(first.get(), "alice", "secret1");
        settle();
        // Stopping with the box checked stores the pass pref, which must be non-empty and must not
        // hold the password in plain text.
        first.pause().stop();
        String stored = prefs().getString("pass", "");
        assertFalse(stored.isEmpty() || stored.contains("secret1"));

        ActivityController<MainActivity> next = start(MainActivity.class);
        assertEquals("secret1", text(next.get(), R.id.pass));
        ((CheckBox) next.get().findViewById(R.id.isAuto)).setChecked(false);
        next.pause().stop();
        assertEquals("", prefs().getString("pass", null));
    }

    /**
     * Fills the current, new and repeated new password fields of PassReset.
     */
    static void type(Activity activity, String old, String new1, String new2) {
        ((EditText) activity.findViewById(R.id.txtPass)).setText(old);
        ((EditText) activity.findViewById(R.id.txtNewPass)).setText(new1);
        ((EditText) activity.findViewById(R.id.txtNewPass2)).setText(new2);
    }

    @Test
    public void inputChecksStopPasswordChange() {
        prefs().edit().putString("userName", "bob").commit();
        PassReset reset = Robolectric.buildActivity(PassReset.class).setup().get();
        // Each input breaks one rule in turn: an empty new password, a three-character one below
        // the six minimum, two different new ones, and a trailing space.
        type(reset, "secret2", "", "");
        reset.DialogRes("OK");
        assertEquals("新パスワードを入力してください", ShadowToast.getTextOfLatestToast());
        type(reset, "secret2", "new", "new");
        reset.DialogRes("OK");
        assertEquals("パスワードは最低でも6文字以上です", ShadowToast.getTextOfLatestToast());
        type(reset, "secret2", "newpass1", "newpass2");
        reset.DialogRes("OK");
        assertEquals("新パスワードが一致しません", ShadowToast.getTextOfLatestToast());
        type(reset, "secret2", "newpass1 ", "newpass1 ");
        reset.DialogRes("OK");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("パスワードに使用できる文字は"));
    }

    @Test
    public void saltedChangeThroughDialogThenConnectSendsHashAndRemembersTypedPassword() {
        prefs().edit().putString("userName", "bob").commit();
        prefs().edit().putString("ownerName", "0001").commit();
        ActivityController<MainActivity> controller = start(MainActivity.class);
        MainActivity main = controller.get();
        ((CheckBox) main.findViewById(R.id.isAuto)).setChecked(true);
        shadowOf(main).clickMenuItem(R.id.passreset);
        // The PassReset intent is kept so it can both build that screen and carry its result back
        // to main.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        controller.pause().stop();
        PassReset reset = Robolectric.buildActivity(PassReset.class, intent).setup().get();
        type(reset, "secret2", "newpass1", "newpass1");
        ((CheckBox) reset.findViewById(R.id.checkBox2)).setChecked(true);
        reset.SetetingButton(null);
        settle();
        dialog(reset, "my_dialog").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("パスワードを変更しました。", ShadowToast.getTextOfLatestToast());
        // The salted change must write a pref under this alias.
        String alias = "vnet-primary.example_bob.0001.vnet-primary.example";
        assertFalse(prefs().getString(alias, "").isEmpty());

        reset.onSupportNavigateUp();
        ((EditText) main.findViewById(R.id.pass)).setText("secret2");
        shadowOf(main).receiveResult(intent, Activity.RESULT_OK, shadowOf(reset).getResultIntent());
        controller.restart().resume();
        assertEquals("", text(main, R.id.pass));
        controller.pause().stop().destroy();

        ActivityController<MainActivity> next = start(MainActivity.class);
        // The new password, remembered through PassReset, is restored on the next start and logs
        // bob in.
        assertEquals("newpass1", text(next.get(), R.id.pass));
        ((Switch) next.get().findViewById(R.id.switch1)).setChecked(true);
        settle();
        assertTrue(ConnectTest.connected(next.get()));
        assertTrue(as.inUse("bob.0001.vnet-primary.example"));
        next.pause().stop().destroy();
        // Stopping again keeps it.
        assertEquals("newpass1", text(start(MainActivity.class).get(), R.id.pass));
    }
}

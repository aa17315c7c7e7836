/*
 * Robolectric tests of the app's first screens: owner-number entry, the main screen's version
 * label, its connection and video-phone link, the menu route back to owner entry, the user-name
 * input filter and the update prompt. Each test builds activities through AppTestBase helpers,
 * drives them with clicks and text, and checks toasts, started intents, view texts and the server
 * field as.
 */
package com.example.VnProject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class StartTest extends AppTestBase {
    @Test
    public void freshInstallAsksOwnerThenMainScreenUsesIt() {
        OwnerSwitching owner = start(OwnerSwitching.class).get();
        // Before any owner is entered, the domain preference already holds the primary default.
        assertEquals("vnet-primary.example", prefs().getString("domain", null));
        // With the owner field empty, OK only shows this toast and the activity stays open.
        owner.OkButton(null);
        assertEquals("名義人番号を入力してください", ShadowToast.getTextOfLatestToast());
        assertFalse(owner.isFinishing());
        ((EditText) owner.findViewById(R.id.txtOwnerName)).setText("0001");
        owner.OkButton(null);
        // Once an owner number is given, OK finishes the activity and starts MainActivity.
        assertTrue(owner.isFinishing());
        Intent next = shadowOf(owner).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // Building MainActivity from the started intent passes on whatever OwnerSwitching put in
        // it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertEquals("Ver:1.0.70", text(main, R.id.ver));
        connect(main, "alice", "secret1");
        settle();
        // connect sends the login query, and a successful login marks the user in use on the
        // server, so this shows the login went through.
        assertTrue(as.inUse(ALICE));
        Spanned link = (Spanned) ((TextView) main.findViewById(R.id.videoPhoneLink)).getText();
        // The link's URL ends with the logged-in user's id.
        assertEquals("https://service.example/videophone/?id=" + ALICE,
                link.getSpans(0, link.length(), URLSpan.class)[0].getURL());
    }

    @Test
    public void menuOpensOwnerSwitchingWithSavedOwner() {
        MainActivity main = main();
        shadowOf(main).clickMenuItem(R.id.ownerswitching);
        Intent intent = shadowOf(main).getNextStartedActivity();
        OwnerSwitching owner = Robolectric.buildActivity(OwnerSwitching.class, intent).setup().get();
        // The owner field opens filled with the owner number already saved.
        assertEquals("0001", ((EditText) owner.findViewById(R.id.txtOwnerName)).getText().toString());
    }

    @Test
    public void userNameDropsChunkWithCharacterOutsideFqdn() {
        EditText userName = main().findViewById(R.id.userName);
        // A chunk with a space is dropped whole rather than trimmed, so the field stays empty,
        // while letters, digits, underscore, dot and hyphen pass.
        userName.setText("al ice");
        assertEquals("", userName.getText().toString());
        userName.setText("alice_1.b-c");
        assertEquals("alice_1.b-c", userName.getText().toString());
    }

    @Test
    public void newerVersionOpensVerCheckDialogAndDownloadPage() {
        // While the server's version equals the app's 1.0.70, no update dialog appears.
        assertNull(dialog(main(), "ver_dialog"));
        // The version must be raised before a new main screen is built, as that screen's check
        // then finds 1.0.71, which is newer.
        as.version = "1.0.71";
        MainActivity main = main();
        dialog(main, "ver_dialog").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // The positive button opens the download page on the saved domain.
        assertEquals("https://vnet-primary.example/users/download#android",
                shadowOf(main).getNextStartedActivity().getDataString());
    }
}

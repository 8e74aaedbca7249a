/*
 * Opens account e-mail links while MainActivity runs and completes the page each link leads to.
 * One test covers activation, the other a password reset. Both wait for sign-in, read the stored
 * account back from the server to check what it received, and then check that the page closed with
 * RESULT_OK. The server is seeded once for the class with the accounts these links refer to.
 */
package ca.dalvenia.teleporte.account;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.google.gson.JsonObject;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import ca.dalvenia.teleporte.MainActivity;
import ca.dalvenia.teleporte.R;
import ca.dalvenia.teleporte.activities.ActivateAccountActivity;
import ca.dalvenia.teleporte.activities.RecoverAccountActivity;
import ca.dalvenia.teleporte.controls.PhoneNumberControl;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DeepLinksTest extends AccountScreens {

    @BeforeClass
    public static void backend() throws Exception {
        startBackend("src/test/resources/account/deep-links.json");
    }

    /** The link is opened from the e-mail while the app runs. */
    private static void openLink(String link) {
        // newIntent hands the link to the running MainActivity instead of starting a new one.
        mainController().newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        idle();
    }

    private static void type(Activity page, int id, String text) {
        ((EditText) page.findViewById(id)).setText(text);
    }

    private static void finishPage(Activity page) {
        // Advancing the clock one second lets the delayed close run before the page is checked.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1)); // the spinner's close animation
        assertTrue(page.isFinishing());
        // RESULT_OK tells the main screen that the flow completed.
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
    }

    @Test
    public void activationLinkSetsUpAccountAndSignsIn() {
        MainActivity main = openApp();
        openLink("https://north.locks.example/activate_account/act-631?email=noa.bell%40example.com&language=en");
        ActivateAccountActivity page = follow(main, ActivateAccountActivity.class);
        // The percent-encoded e-mail in the link's query arrives decoded in the e-mail field.
        assertEquals("noa.bell@example.com", ((EditText) page.findViewById(R.id.editEmail)).getText().toString());

        ((PhoneNumberControl) page.findViewById(R.id.customPhoneNumberControl)).setPhoneNumber("5145550155");
        // The confirmation is typed first, so when the password is typed both match and only the
        // password rule can keep the button disabled.
        type(page, R.id.editPasswordConfirmation, "lowercase1");
        type(page, R.id.editPassword, "lowercase1"); // no upper-case letter: the hint shows
        assertEquals(View.VISIBLE, page.findViewById(R.id.tvPasswordHint).getVisibility());
        assertFalse(page.findViewById(R.id.btnActivateAccount).isEnabled());
        // The password changes before its confirmation, then the confirmation matches it again,
        // and the hint is gone.
        type(page, R.id.editPassword, "Harbor42");
        type(page, R.id.editPasswordConfirmation, "Harbor42");
        assertEquals(View.GONE, page.findViewById(R.id.tvPasswordHint).getVisibility());
        type(page, R.id.editFName, "Noa");
        type(page, R.id.editLName, "Bell"); // the names, typed last, complete the form
        assertTrue(page.findViewById(R.id.btnActivateAccount).isEnabled());
        page.findViewById(R.id.btnActivateAccount).performClick();
        // Pressing activate opens the terms dialog; both boxes are checked before accepting.
        Dialog terms = ShadowDialog.getLatestDialog();
        ((CheckBox) terms.findViewById(R.id.chkTermsOfUse)).setChecked(true);
        ((CheckBox) terms.findViewById(R.id.chkPrivacy)).setChecked(true);
        terms.findViewById(R.id.btnAccept).performClick();
        waitFor("signed in", () -> user().isLoggedIn());

        // The server's stored record shows what the app sent during activation.
        JsonObject account = backend.account("noa.bell@example.com");
        assertEquals("active", account.get("status").getAsString());
        assertEquals("Noa", account.get("first_name").getAsString());
        assertEquals("Harbor42", account.get("password").getAsString());
        finishPage(page);
    }

    @Test
    public void passwordResetLinkSetsPasswordAndSignsIn() {
        MainActivity main = openApp();
        openLink("https://north.locks.example/password_reset/rst-632?email=eli.park%40example.com&language=en");
        // The reset link leads to the recovery page, with no name fields to fill.
        RecoverAccountActivity page = follow(main, RecoverAccountActivity.class);

        ((PhoneNumberControl) page.findViewById(R.id.customPhoneNumberControl)).setPhoneNumber("5145550156");
        type(page, R.id.editPassword, "Lantern77");
        type(page, R.id.editPasswordConfirmation, "Lantern77");
        page.findViewById(R.id.btnRecoverAccount).performClick();
        waitFor("signed in", () -> user().isLoggedIn());

        // The stored password and the signed-in account's e-mail confirm that the reset reached
        // the server and the user is logged in.
        assertEquals("Lantern77", backend.account("eli.park@example.com").get("password").getAsString());
        assertEquals("eli.park@example.com", user().getTwsAccount().getEmail());
        finishPage(page);
    }
}

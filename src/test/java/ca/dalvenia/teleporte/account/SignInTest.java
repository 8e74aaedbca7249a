package ca.dalvenia.teleporte.account;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import ca.dalvenia.teleporte.MainActivity;
import ca.dalvenia.teleporte.R;
import ca.dalvenia.teleporte.activities.AddAccountActivity;
import ca.dalvenia.teleporte.activities.ForgotPasswordActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SignInTest extends AccountScreens {

    private static final String EMAIL = "lea.roy@example.com";

    @BeforeClass
    public static void backend() throws Exception {
        startBackend("src/test/resources/account/sign-in.json");
    }

    @After
    public void serverClockBack() {
        backend.setClockOffset(0);
    }

    @Test
    public void signInCreatesSessionRecordsVisitAndShowsAccount() {
        int before = backend.sessions().size();
        MainActivity main = signInFromStart("Lea.Roy@example.com", "blue-lantern", "5145550142");

        assertEquals(before + 1, backend.sessions().size());
        waitFor("visit recorded", () -> backend.visits().size() > 0);
        assertTrue(user().isLoggedIn());
        List<String> shown = texts(main.findViewById(R.id.accountDetails));
        assertTrue(shown.toString(), shown.contains(EMAIL));
        assertTrue(shown.toString(), shown.contains("East Yard"));
    }

    @Test
    public void wrongPasswordShowsAuthFailedAndKeepsNoAccount() {
        MainActivity main = openApp();
        press(AlertDialog.BUTTON_POSITIVE);
        AddAccountActivity page = follow(main, AddAccountActivity.class);

        signIn(page, EMAIL, "red-lantern", "5145550142");
        waitFor("answer", () -> dialogTexts().contains(main.getString(R.string.account_auth_fail_body)));

        assertFalse(page.isFinishing());
        assertNull(user().getTwsAccount());
    }

    @Test
    public void restartWithStoredSessionExtendsIt() throws Exception {
        MainActivity main = signInFromStart(EMAIL, "blue-lantern", "5145550142");
        restartApp();
        int extensions = backend.requests("/v3/sessions/extend").size();

        main = openApp();
        waitFor("session extended", () -> backend.requests("/v3/sessions/extend").size() == extensions + 1);
        idle();

        assertEquals(200, backend.requests("/v3/sessions/extend").get(extensions).status);
        assertTrue(user().isLoggedIn());
        assertTrue(texts(main.findViewById(R.id.accountDetails)).contains(EMAIL));
    }

    @Test
    public void sessionRefusedOnRestartSignsOutAndAsksToSignInAgain() throws Exception {
        MainActivity main = signInFromStart(EMAIL, "blue-lantern", "5145550142");
        restartApp();
        backend.setClockOffset(40L * 86400); // the server no longer takes the stored token: 401

        MainActivity reopened = openApp();
        waitFor("action-needed dialog",
                () -> dialogTexts().contains(reopened.getString(R.string.dialog_action_needed_description)));
        assertNull(user().getTwsAccount());

        press(AlertDialog.BUTTON_POSITIVE);
        AddAccountActivity page = follow(reopened, AddAccountActivity.class);
        assertEquals(EMAIL, ((android.widget.EditText) page.findViewById(R.id.editEmail)).getText().toString());
    }

    @Test
    public void forgotPasswordRequestsResetAndConfirms() {
        MainActivity main = openApp();
        press(AlertDialog.BUTTON_POSITIVE);
        AddAccountActivity signInPage = follow(main, AddAccountActivity.class);
        signInPage.findViewById(R.id.btnForgotPassword).performClick();
        ForgotPasswordActivity page = follow(signInPage, ForgotPasswordActivity.class);

        ((android.widget.EditText) page.findViewById(R.id.editEmail)).setText(EMAIL);
        page.findViewById(R.id.btnResetAccount).performClick();
        try { waitFor("reset answered", page::isFinishing); } finally {
            System.out.println("REQ " + backend.requests());
            try { System.out.println(new String(java.nio.file.Files.readAllBytes(new java.io.File(app().getFilesDir(), "logs/main.log").toPath()))); } catch (Exception e) {}
        }

        assertEquals(1, backend.requests("/v3/accounts/" + EMAIL + "/password_reset").size());
        assertEquals(page.getString(R.string.password_reset_success), ShadowToast.getTextOfLatestToast());
    }
}

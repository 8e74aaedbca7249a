/*
 * Drives sign-in, session restore, password reset and sign-out through the real screens against a
 * backend seeded from sign-in.json. Tests sign in with signInFromStart, or open the app and follow
 * the start dialog to AddAccountActivity. They then check the backend's logs of sessions, visits
 * and requests, the user's state and the app's SQLite tables. restartApp followed by openApp
 * simulates a cold start that must reuse the stored session.
 */
package ca.dalvenia.teleporte.account;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import ca.dalvenia.teleporte.LocalPreferences;
import ca.dalvenia.teleporte.MainActivity;
import ca.dalvenia.teleporte.R;
import ca.dalvenia.teleporte.activities.AddAccountActivity;
import ca.dalvenia.teleporte.activities.ForgotPasswordActivity;
import ca.dalvenia.teleporte.service.KeyChain;
import ca.dalvenia.teleporte.service.Teleporte;
import ca.dalvenia.teleporte.service.User;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SignInTest extends AccountScreens {

    private static final String EMAIL = "lea.roy@example.com";

    @BeforeClass
    public static void backend() throws Exception {
        startBackend("src/test/resources/account/sign-in.json");
    }

    /**
     * Tests move the shared backend's clock; resetting it after each one keeps later tokens valid.
     */
    @After
    public void serverClockBack() {
        backend.setClockOffset(0);
    }

    @Test
    public void signInCreatesSessionRecordsVisitAndShowsAccount() {
        // Counts are taken first because the backend is shared and earlier tests may already have
        // signed in.
        int before = signIns();
        int visits = backend.visits().size();
        // The email is typed with capitals, while the shown details are expected to contain the
        // lowercase EMAIL.
        MainActivity main = signInFromStart("Lea.Roy@example.com", "blue-lantern", "5145550142");

        assertEquals(before + 1, signIns());
        waitFor("visit recorded", () -> backend.visits().size() > visits);
        assertTrue(user().isLoggedIn());
        List<String> shown = texts(main.findViewById(R.id.accountDetails));
        assertTrue(shown.toString(), shown.contains(EMAIL));
        assertTrue(shown.toString(), shown.contains("East Yard"));
    }

    @Test
    public void wrongPasswordShowsAuthFailedAndKeepsNoAccount() {
        MainActivity main = openApp();
        // The positive button of the dialog shown to a user with no account leads to the sign-in
        // page.
        press(AlertDialog.BUTTON_POSITIVE);
        AddAccountActivity page = follow(main, AddAccountActivity.class);

        signIn(page, EMAIL, "red-lantern", "5145550142");
        waitFor("answer", () -> dialogTexts().contains(main.getString(R.string.account_auth_fail_body)));

        // After a failed sign-in the page stays open for another try.
        assertFalse(page.isFinishing());
        assertNull(user().getTwsAccount());
    }

    @Test
    public void restartWithStoredSessionExtendsIt() throws Exception {
        MainActivity main = signInFromStart(EMAIL, "blue-lantern", "5145550142");
        restartApp();
        // Counted after the restart so that index extensions is the request made by this start.
        int extensions = backend.requests("/v3/sessions/extend").size();

        main = openApp();
        // Waits for exactly one more, so a start that extends twice would fail.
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
        // The sign-in page opens with the signed-out user's email already filled in.
        assertEquals(EMAIL, ((EditText) page.findViewById(R.id.editEmail)).getText().toString());
    }

    @Test
    public void restartWithoutNetworkKeepsTheStoredSessionAndMemberships() throws Exception {
        signInFromStart(EMAIL, "blue-lantern", "5145550142");
        // Points the gateway at a local port before the restart, so the session extension fails
        // the way it would without network.
        new LocalPreferences(app()).getEditor().putString("GatewayEnvironment", "http://127.0.0.1:9").commit();
        restartApp();

        List<User.Event.Type> events = new ArrayList<>();
        // Subscribes before openApp so the SESSION_OFFLINE event sent during start-up is not
        // missed.
        user().observe().subscribe(event -> events.add(event.getType()));

        MainActivity main = openApp();
        waitFor("extension given up", () -> events.contains(User.Event.Type.SESSION_OFFLINE));
        idle();

        // The user stays signed in and the stored membership East Yard is still shown.
        assertTrue(user().isLoggedIn());
        assertTrue(texts(main.findViewById(R.id.accountDetails)).contains("East Yard"));
    }

    @Test
    public void forgotPasswordRequestsResetAndConfirms() {
        MainActivity main = openApp();
        press(AlertDialog.BUTTON_POSITIVE);
        AddAccountActivity signInPage = follow(main, AddAccountActivity.class);
        signInPage.findViewById(R.id.btnForgotPassword).performClick();
        ForgotPasswordActivity page = follow(signInPage, ForgotPasswordActivity.class);

        ((EditText) page.findViewById(R.id.editEmail)).setText(EMAIL);
        page.findViewById(R.id.btnResetAccount).performClick();
        String done = page.getString(R.string.password_reset_success);
        waitFor("reset answered", () -> toastTexts().contains(done));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1)); // the spinner's close animation

        assertTrue(page.isFinishing());

        // The reset request goes to a path holding the email, and only one is sent.
        assertEquals(1, backend.requests("/v3/accounts/" + EMAIL + "/password_reset").size());
    }

    @Test
    public void signOutRemovesStoredAccountKeysAndMembershipsAndWorkSessionButton() {
        MainActivity main = signInFromStart("max.ortiz@example.com", "tall-fence", "5145550143");
        // Waits for the single seeded key to be stored and every chain to be idle, so sign-out is
        // tested with a full local store.
        waitFor("keys synchronized", () -> rows("keys") == 1 && Teleporte.getInstance().getKeyChainManager()
                .getKeyChains().stream().noneMatch(KeyChain::isSynchronizing));
        assertTrue(main.findViewById(R.id.fabWorkSession).isShown());

        main.findViewById(R.id.btnSignOut).performClick();
        press(AlertDialog.BUTTON_POSITIVE);

        assertNull(user().getTwsAccount());
        // The four tables are summed, so any leftover row in any of them fails the check.
        assertEquals(0, rows("tws_accounts") + rows("tws_tokens") + rows("tws_memberships") + rows("keys"));
        assertTrue(main.findViewById(R.id.noAccountView).isShown());
        assertFalse(main.findViewById(R.id.fabWorkSession).isShown());
    }

    /**
     * Counts only sessions of kind sign-in, leaving out those the backend logs for other kinds
     * such as extensions.
     */
    private static int signIns() {
        return (int) backend.sessions().stream().filter(s -> s.get("kind").getAsString().equals("sign-in")).count();
    }

    /**
     * Opens teleporte.db read-only and counts a table's rows; the table name is concatenated into
     * the SQL, so callers pass fixed names only. Try-with-resources closes the cursor and then the
     * database.
     */
    private static int rows(String table) {
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(app().getDatabasePath("teleporte.db").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
             Cursor c = db.rawQuery("SELECT COUNT(*) FROM " + table, null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }
}

/*
 * Checks how locks of an organization that keeps work sessions behave. Without a session, tapping
 * the lock asks for one and opens no page. Ending a session while a lock is still open demands a
 * note and can list the lock. A session past its time limit keeps the lock shut. A lock that
 * relatched before the end lets the session close as confirmed. Each test signs in as its own
 * member through startWithIntroClosed, and startSession and workSessionPage walk the work session
 * page. serverSession and dialogWith poll the backend and the shown dialogs.
 */
package ca.dalvenia.teleporte.locks;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonObject;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import ca.dalvenia.teleporte.MainActivity;
import ca.dalvenia.teleporte.R;
import ca.dalvenia.teleporte.activities.WorkSessionActivity;
import ca.dalvenia.teleporte.service.Teleporte;
import lock.LockDevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Locks of an organization that keeps work sessions: opened only during one, and tracked until it ends. */
@RunWith(RobolectricTestRunner.class)
public class WorkSessionLocksTest extends LockJobsTestSupport {

    private static final String WS_SEED = "src/test/resources/ws-locks-seed.json";

    @BeforeClass
    public static void backend() throws Exception {
        startBackend(WS_SEED);
    }

    @Test
    public void lockOpensOnlyOnceAWorkSessionIsStarted() throws Exception {
        MainActivity main = startWithIntroClosed("opener@example.com", "open-sesame");
        LockDevice device = discover(main, LockDevice.fromSeed(WS_SEED, 4660));

        tap(main, "Depot gate");
        // dialogWith matches any shown dialog whose text contains this string.
        AlertDialog required = (AlertDialog) dialogWith("NORTH DEPOT");
        assertEquals(main.getString(R.string.work_session_title),
                ((TextView) required.findViewById(R.id.tvHeader)).getText().toString());
        // No lock page was started while no session was open.
        assertNull(shadowOf(main).getNextStartedActivity());
        required.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        startSession(main);
        openThroughItsPage(main, device, "Depot gate");
    }

    @Test
    public void endingWithALockStillOpenAsksForANoteAndListsTheLock() throws Exception {
        MainActivity main = startWithIntroClosed("closer@example.com", "close-sesame");
        LockDevice device = discover(main, LockDevice.fromSeed(WS_SEED, 4660));
        String id = startSession(main);
        openThroughItsPage(main, device, "Depot gate");

        WorkSessionActivity page = workSessionPage(main);
        page.findViewById(R.id.btnEndSession).performClick();
        idle();
        // The warning is the dialog showing this string resource.
        AlertDialog warning = (AlertDialog) dialogWith(page.getString(R.string.work_session_warning_dial_1));
        Button end = warning.getButton(AlertDialog.BUTTON_POSITIVE);
        EditText note = warning.findViewById(R.id.edWorkSessionNotes);
        note.setText(" gate ");
        // With only " gate " typed, the end button stays disabled; the test expects that note to
        // be refused.
        assertFalse(end.isEnabled());

        warning.findViewById(R.id.btnShowLocks).performClick();
        idle();
        AlertDialog list = (AlertDialog) ShadowDialog.getLatestDialog();
        // The list's body ends with a bullet, a tab and the open lock's name.
        assertTrue(((TextView) list.findViewById(R.id.tvBody)).getText().toString().endsWith("\u2022\tDepot gate"));
        list.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Closing the list returns to the warning, which stays open.
        assertTrue(warning.isShowing());

        note.setText("Gate left open for the crew");
        end.performClick();
        idle();
        waitFor("the end on the server", () -> serverSession(id).has("ended_at_time"));
        assertEquals("Gate left open for the crew", serverSession(id).get("comments").getAsString());
        // The lock was still open when the session ended, so the end is not confirmed as closed.
        assertFalse(serverSession(id).get("close_confirmed").getAsBoolean());
    }

    @Test
    public void sessionOverItsTimeLimitKeepsTheLockShut() throws Exception {
        MainActivity main = startWithIntroClosed("late@example.com", "late-sesame");
        // The backend already holds a session for this member, "ten-hours-ago"; the test waits
        // until the app has taken it over as its first session.
        waitFor("the server's session taken over", () -> "ten-hours-ago".equals(
                Teleporte.getInstance().getWorkSessionManager().getAllWorkSessions().get(0).getSessionId()));
        discover(main, LockDevice.fromSeed(WS_SEED, 4660));

        tap(main, "Depot gate");
        // Only the expired message is shown, and the next line checks that no lock page was
        // started.
        dialogWith(main.getString(R.string.work_session_specific_expired_2));
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void lockThatRelatchedNoLongerHoldsTheSessionOpen() throws Exception {
        MainActivity main = startWithIntroClosed("relatch@example.com", "shut-sesame");
        LockDevice device = discover(main, LockDevice.fromSeed(WS_SEED, 4660));
        String id = startSession(main);
        openThroughItsPage(main, device, "Depot gate");
        // Five seconds is long enough for the lock to relatch on its own; the assertion checks
        // that it did.
        elapse(5000);
        assertFalse(device.isOpened());

        WorkSessionActivity page = workSessionPage(main);
        page.findViewById(R.id.btnEndSession).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        waitFor("the end on the server", () -> serverSession(id).has("ended_at_time"));
        // With the lock shut again, the session ends confirmed as closed.
        assertTrue(serverSession(id).get("close_confirmed").getAsBoolean());
    }

    // ---- steps ----

    /**
     * Signed in (each test as its own member, so no session is left open for the next), Bluetooth
     * on: the main screen, past the work sessions intro naming the organization.
     */
    private static MainActivity startWithIntroClosed(String email, String password) {
        Teleporte.getInstance().getUser().createTwsSession(email, password, "+15145550160");
        waitFor("session", () -> Teleporte.getInstance().hasValidTwsSession());
        grantLocation();
        bluetoothOn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((AlertDialog) dialogWith("North Depot")).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        return main;
    }

    /** Starts the organization's session from its page; returns its id once the server has it. */
    private static String startSession(MainActivity main) {
        WorkSessionActivity page = workSessionPage(main);
        page.findViewById(R.id.btnStartSession).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Takes the first session the manager holds, so this assumes the member has just this one.
        String id = Teleporte.getInstance().getWorkSessionManager().getAllWorkSessions().get(0).getSessionId();
        // The id is known locally at once; the wait is for the backend to hold it too.
        waitFor("the session on the server", () -> serverSession(id) != null);
        return id;
    }

    private static WorkSessionActivity workSessionPage(MainActivity main) {
        main.findViewById(R.id.fabWorkSession).performClick();
        WorkSessionActivity page = next(main, WorkSessionActivity.class);
        ListView list = page.findViewById(R.id.lstWorkSessions);
        // A ListView has children only after measure and layout; measure(0, 0) passes UNSPECIFIED
        // specs.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        idle();
        return page;
    }

    private static JsonObject serverSession(String id) {
        // Linear search by session_id; null when the backend has no such session yet, which the
        // waitFor conditions rely on.
        for (JsonObject session : backend.workSessions())
            if (session.get("session_id").getAsString().equals(id))
                return session;
        return null;
    }

    private static Dialog dialogWith(String text) {
        // A one-slot array lets the lambda record its find, since captured locals must be
        // effectively final; if several showing dialogs match, the last one scanned wins.
        Dialog[] found = new Dialog[1];
        waitFor("a dialog with " + text, () -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs())
                if (dialog.isShowing() && hasText(dialog.getWindow().getDecorView(), text))
                    found[0] = dialog;
            return found[0] != null;
        });
        return found[0];
    }

    private static boolean hasText(View view, String part) {
        // Depth-first search through the view tree for a TextView whose text contains the part.
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(part))
            return true;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (hasText(((ViewGroup) view).getChildAt(i), part))
                    return true;
        return false;
    }
}

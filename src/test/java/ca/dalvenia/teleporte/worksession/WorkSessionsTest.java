package ca.dalvenia.teleporte.worksession;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonObject;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;

import ca.dalvenia.teleporte.BackendTestSupport;
import ca.dalvenia.teleporte.IssueType;
import ca.dalvenia.teleporte.MainActivity;
import ca.dalvenia.teleporte.R;
import ca.dalvenia.teleporte.activities.WorkSessionActivity;
import ca.dalvenia.teleporte.service.Teleporte;
import ca.dalvenia.teleporte.service.WorkSession;
import ca.dalvenia.teleporte.support.SupportZip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WorkSessionsTest extends BackendTestSupport {

    @BeforeClass
    public static void startStandIn() throws IOException {
        startBackend("src/test/resources/worksessions-seed.json");
    }

    @Test
    public void startAndEndFromTheWorkSessionPage() {
        Activity main = signedInMainScreen("ws@example.com", "pw-ws");

        String id = startFromWorkSessionPage(main);
        // Starting is sent to the server asynchronously, so the test polls until the session
        // appears there.
        waitFor("the session on the server", () -> serverSession(id) != null);
        waitFor("the start snackbar", () -> findText(main, "started") != null);
        JsonObject started = serverSession(id);
        assertEquals("m-ws", started.get("membership_id").getAsString());
        // An open session has no end time on the server.
        assertFalse(started.has("ended_at_time"));

        Activity page = openWorkSessionPage(main);
        assertEquals(View.VISIBLE, page.findViewById(R.id.layoutActiveSession).getVisibility());
        String remaining = ((TextView) page.findViewById(R.id.tvTimeRemaining)).getText().toString();
        // Only the first character is checked, so the minutes that pass during the test do not
        // change the result.
        assertTrue(remaining, remaining.startsWith("7"));

        page.findViewById(R.id.btnEndSession).performClick();
        // Ending asks for confirmation; the positive button sends the end.
        clickPositive(latestDialog());
        waitFor("the end on the server", () -> serverSession(id).has("ended_at_time"));
        waitFor("the end snackbar", () -> findText(main, "ended") != null);
        // The end is sent with close_confirmed set to true.
        assertTrue(serverSession(id).get("close_confirmed").getAsBoolean());
    }

    @Test
    public void introIsShownOnceListingTheOrganizations() {
        Activity main = signedInMainScreen("ws@example.com", "pw-ws");
        // The dialog and token counts are taken before the extension, so later changes can be
        // compared against them.
        int shown = ShadowDialog.getShownDialogs().size();
        int tokens = backend.sessions().size();

        // Each extension adds one session token on the server, which is what the wait below
        // counts.
        Teleporte.getInstance().extendSession();
        waitFor("the extension", () -> backend.sessions().size() == tokens + 1);
        idle();
        // No new dialog appeared, so the intro is not shown again after the extension.
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
        assertNotNull(main);
    }

    @Test
    public void anExpiredSessionFromTheServerEndsWithANote() {
        signIn("shared@example.com", "pw-shared");
        // Waits until the live session is the seed's open session from another device, not one
        // started here.
        waitFor("the server's open session", () -> "other-device-session".equals(liveSession().getSessionId()));
        Activity main = mainScreen();

        // Starting the main screen shows the expiry dialog; its positive button opens the work
        // session page.
        clickPositive(dialogWith("Work session expired"));
        Activity page = pageStartedBy(main);
        assertEquals("Expired", ((TextView) page.findViewById(R.id.tvTimeRemaining)).getText().toString());

        page.findViewById(R.id.btnEndSession).performClick();
        AlertDialog warning = (AlertDialog) dialogWith("has expired");
        EditText note = warning.findViewById(R.id.edWorkSessionNotes);
        note.setText("  done ");
        // A blank-padded four-letter note leaves the positive button disabled, while the longer
        // note below enables it.
        assertFalse(warning.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        note.setText("Gate 3 left open");
        clickPositive(warning);

        waitFor("the end on the server", () -> serverSession("other-device-session").has("ended_at_time"));
        // The note reaches the server as the session's comments.
        assertEquals("Gate 3 left open", serverSession("other-device-session").get("comments").getAsString());
    }

    @Test
    public void aStartTheServerMissedIsReportedAndSentAgain() throws Exception {
        Activity main = signedInMainScreen("ws@example.com", "pw-ws");
        backend.failNext("/v3/public/work_sessions", 503);
        int reports = backend.supportPackages().size();

        startFromWorkSessionPage(main);
        // The failed start produces an automatic support report with the FAILED_WORK_SESSION issue
        // type.
        waitFor("the error report", () -> backend.supportPackages().size() == reports + 1);
        JSONObject report = SupportZip.summary(backend.supportPackages().get(reports)).getJSONObject("user_data");
        assertEquals("[AUTO] Failed to start a work session", report.getString("description"));
        assertEquals(String.valueOf(IssueType.FAILED_WORK_SESSION.ordinal()), report.getString("issue_type"));

        // The session exists locally even though the server never stored it.
        String id = liveSession().getSessionId();
        assertNull(serverSession(id));
        // The reminder resends the missed start.
        Teleporte.getInstance().getWorkSessionManager().onReminder();
        waitFor("the retried start", () -> serverSession(id) != null);
    }

    @Test
    public void anEndTheServerMissedIsSentLaterLeavingTheNextSessionAlone() {
        Activity main = signedInMainScreen("ws2@example.com", "pw-ws2");
        String first = startFromWorkSessionPage(main);
        waitFor("the first start on the server", () -> serverSession(first) != null);

        // The 503 now falls on the end request of the first session.
        backend.failNext("/v3/public/work_sessions", 503);
        Activity page = openWorkSessionPage(main);
        page.findViewById(R.id.btnEndSession).performClick();
        clickPositive(latestDialog());
        // The local live session is replaced even though the server never recorded the end.
        waitFor("the live session reset", () -> !liveSession().getSessionId().equals(first));

        String second = startFromWorkSessionPage(main);
        waitFor("the second start on the server", () -> serverSession(second) != null);

        // The reminder resends the first session's missed end.
        Teleporte.getInstance().getWorkSessionManager().onReminder();
        waitFor("the missed end", () -> serverSession(first).has("ended_at_time"));
        idle();
        // Sending the late end leaves the second session as the live one and still active.
        assertEquals(second, liveSession().getSessionId());
        assertTrue(liveSession().isActive());
    }

    // ---- helpers ----

    private static void signIn(String email, String password) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Teleporte.getInstance().getUser().createTwsSession(email, password, "+15145550160");
        // Also waits for a local work session to exist, so liveSession's get(0) has an element to
        // return.
        waitFor("sign-in", () -> Teleporte.getInstance().getUser().isLoggedIn()
                && !Teleporte.getInstance().getWorkSessionManager().getAllWorkSessions().isEmpty());
    }

    /** The main screen, after the work sessions intro the first session event brings. */
    private static Activity mainScreen() {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The intro dialog lists the organizations and is found by one organization's name; its
        // negative button dismisses it.
        AlertDialog intro = (AlertDialog) dialogWith("North Depot");
        intro.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        return main;
    }

    private static Dialog dialogWith(String text) {
        // Polls until some showing dialog contains the text, then scans again to return that
        // dialog.
        waitFor("a dialog with " + text, () -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs())
                if (dialog.isShowing() && findText(dialog.getWindow().getDecorView(), text) != null)
                    return true;
            return false;
        });
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog.isShowing() && findText(dialog.getWindow().getDecorView(), text) != null)
                return dialog;
        return null;
    }

    private static Activity signedInMainScreen(String email, String password) {
        signIn(email, password);
        return mainScreen();
    }

    private static Activity openWorkSessionPage(Activity main) {
        // The floating button starts WorkSessionActivity, which pageStartedBy then builds.
        main.findViewById(R.id.fabWorkSession).performClick();
        return pageStartedBy(main);
    }

    /** Starts the session from its page, as the user does; returns the session's id. */
    private static String startFromWorkSessionPage(Activity main) {
        openWorkSessionPage(main).findViewById(R.id.btnStartSession).performClick();
        clickPositive(latestDialog());
        return liveSession().getSessionId();
    }

    private static Activity pageStartedBy(Activity main) {
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(WorkSessionActivity.class.getName(), intent.getComponent().getClassName());
        Activity page = Robolectric.buildActivity(WorkSessionActivity.class, intent).setup().get();
        ListView list = page.findViewById(R.id.lstWorkSessions);
        // A ListView creates no rows until it is measured and laid out, so it is given a full 1080
        // by 1920 layout here.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        idle();
        return page;
    }

    private static WorkSession liveSession() {
        // The live session is always the first entry of the manager's list.
        return Teleporte.getInstance().getWorkSessionManager().getAllWorkSessions().get(0);
    }

    /**
     * Linear search by session_id; returns null while the server has no session with that id.
     */
    private static JsonObject serverSession(String id) {
        for (JsonObject session : backend.workSessions())
            if (session.get("session_id").getAsString().equals(id))
                return session;
        return null;
    }

    private static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    private static void clickPositive(Dialog dialog) {
        // Fails with a clear assertion when no dialog was found, instead of a cast or null error.
        assertNotNull(dialog);
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static TextView findText(Activity activity, String part) {
        return findText(activity.getWindow().getDecorView(), part);
    }

    /**
     * Depth-first search that checks the view itself before its children and returns the first
     * TextView whose text contains part, or null.
     */
    private static TextView findText(View view, String part) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(part))
            return (TextView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), part);
                if (found != null)
                    return found;
            }
        return null;
    }
}

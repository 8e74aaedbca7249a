package ca.dalvenia.teleporte.support;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

import backend.BackendServer;
import ca.dalvenia.teleporte.BackendTestSupport;
import ca.dalvenia.teleporte.IssueType;
import ca.dalvenia.teleporte.LockHelperManager;
import ca.dalvenia.teleporte.MainActivity;
import ca.dalvenia.teleporte.R;
import ca.dalvenia.teleporte.activities.SupportActivity;
import ca.dalvenia.teleporte.service.LockNote;
import ca.dalvenia.teleporte.service.Teleporte;
import ca.dalvenia.teleporte.service.managers.LockNotesManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SupportTicketTest extends BackendTestSupport {

    @BeforeClass
    public static void startStandIn() throws IOException {
        startBackend("src/test/resources/support-seed.json");
    }

    @Test
    public void aTicketGoesThroughThePagesToTheServerAndShowsItsId() throws Exception {
        Activity main = signedInMainScreen();
        SupportActivity support = openSupport(main);
        ViewPager pages = support.findViewById(R.id.supportViewPager);
        // The organization name comes from the backend seed and is shown on the first page.
        assertTrue(text(support, R.id.tvOrganizations).contains("South Yard"));

        support.findViewById(R.id.btnSupportContinue).performClick();
        assertEquals(1, pages.getCurrentItem());
        support.findViewById(R.id.rdLockWontOpen).performClick();
        tap(support, R.id.btnProblemTypeNext);
        // Choosing a lock that will not open leads to page 3, the lock selection.
        assertEquals(3, pages.getCurrentItem());
        RadioGroup locks = support.findViewById(R.id.rdgLockSelect);
        // Picks the last lock choice, whose free text from editOther is reported in the summary as
        // the lock's user_provided value.
        locks.getChildAt(locks.getChildCount() - 1).performClick();
        ((EditText) support.findViewById(R.id.editOther)).setText("Back door");
        tap(support, R.id.btnLockSelectNext);
        assertEquals(4, pages.getCurrentItem());
        // Counted before submitting, so the package read below is the one this ticket creates.
        int before = backend.supportPackages().size();
        fillDetailsAndContact(support);

        // The upload runs asynchronously; the status text shows the support id once the server
        // answers.
        waitFor("the support id", () -> text(support, R.id.tvSubmissionStatus).contains("support-"));
        BackendServer.SupportPackage ticket = backend.supportPackages().get(before);
        assertTrue(text(support, R.id.tvSubmissionStatus).contains(ticket.id));
        // Two entries: the JSON summary and the application log, both found by name prefix through
        // SupportZip.
        assertEquals(2, ticket.entryNames.size());
        assertTrue(SupportZip.entry(ticket, "application-logs-" + ticket.clientId + ".log").contains("Application Started"));
        JSONObject user = SupportZip.summary(ticket).getJSONObject("user_data");
        // The issue type is sent as the enum's ordinal, written as a string.
        assertEquals(String.valueOf(IssueType.LOCK_WONT_OPEN.ordinal()), user.getString("issue_type"));
        assertEquals("Back door", user.getJSONObject("lock").getString("user_provided"));
        assertEquals("Handle spins freely", user.getString("additional_details"));
        assertEquals("help@example.com", user.getString("contact_email"));
        // The summary's server field carries the organization name shown on the first page.
        assertEquals("South Yard", user.getString("server"));
    }

    @Test
    public void aFailedSubmissionShowsTheError() {
        SupportActivity support = openSupport(signedInMainScreen());
        backend.failNext("/v3/columbo", 500);
        toDetailsWithoutALock(support);
        fillDetailsAndContact(support);

        waitFor("the error", () -> text(support, R.id.tvSubmissionStatus).contains("failed"));
        assertEquals("Submission failed: 500", text(support, R.id.tvSubmissionStatus));
    }

    @Test
    public void aNoteUploadFailureIsReportedWithTheTicketsContact() throws Exception {
        Activity main = signedInMainScreen();
        SupportActivity support = openSupport(main);
        toDetailsWithoutALock(support);
        fillDetailsAndContact(support);
        // This first ticket has to reach the server before the note failure, whose report reuses
        // its contact details.
        waitFor("the ticket", () -> text(support, R.id.tvSubmissionStatus).contains("support-"));
        // Counted after the ticket, so the next package is the automatic report.
        int before = backend.supportPackages().size();

        LockNote note = new LockNote.Builder().setTwsMembershipId("m-help").setLockName("Cage 4").setMessage("hinge").build();
        // Reports a note upload as failed with REQUEST_ERROR directly, without any real note
        // upload.
        LockHelperManager.getInstance().noteUploadFailed(LockNotesManager.NoteStatus.REQUEST_ERROR, note);

        waitFor("the report", () -> backend.supportPackages().size() == before + 1);
        JSONObject user = SupportZip.summary(backend.supportPackages().get(before)).getJSONObject("user_data");
        assertEquals("[AUTO] Note upload failure", user.getString("description"));
        assertEquals("m-help", user.getString("membership"));
        assertEquals("Cage 4", user.getString("lock"));
        // The phone is the one typed into the ticket's contact page, not the one used at sign-in.
        assertEquals("5145550199", user.getString("contact_phone"));
    }

    // ---- helpers ----

    static Activity signedInMainScreen() {
        Teleporte.getInstance().getUser().createTwsSession("help@example.com", "pw-help", "+15145550170");
        // Sign-in finishes asynchronously; the main screen is built only after it does.
        waitFor("sign-in", () -> Teleporte.getInstance().getUser().isLoggedIn());
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static SupportActivity openSupport(Activity main) {
        shadowOf(main).clickMenuItem(R.id.action_support);
        Intent intent = shadowOf(main).getNextStartedActivity();
        SupportActivity support = Robolectric.buildActivity(SupportActivity.class, intent).setup().get();
        // Lets the support page's posted startup work run before the first page is read.
        idle();
        return support;
    }

    private static void toDetailsWithoutALock(SupportActivity support) {
        support.findViewById(R.id.btnSupportContinue).performClick();
        support.findViewById(R.id.rdOther).performClick();
        tap(support, R.id.btnProblemTypeNext);
        // "Other" needs no lock: straight to the additional details
        assertEquals(4, ((ViewPager) support.findViewById(R.id.supportViewPager)).getCurrentItem());
    }

    /**
     * Fills the details and contact pages in order; the last tap submits the ticket.
     */
    private static void fillDetailsAndContact(SupportActivity support) {
        ((EditText) support.findViewById(R.id.edtAdditionalComments)).setText("Handle spins freely");
        tap(support, R.id.btnAdditionalDetailsNext);
        ((EditText) support.findViewById(R.id.etPhone)).setText("5145550199");
        tap(support, R.id.btnSubmitContact);
    }

    /** A finger's tap: the touch the pages read their input on, then the click. */
    private static void tap(Activity activity, int id) {
        View button = activity.findViewById(id);
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0);
        button.dispatchTouchEvent(down);
        // Returns the event to the pool once it has been dispatched.
        down.recycle();
        button.performClick();
        // Lets the page change and any posted submission work run before the caller asserts on the
        // result.
        idle();
    }

    /**
     * The view must be a TextView; its current text is returned as a String.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}

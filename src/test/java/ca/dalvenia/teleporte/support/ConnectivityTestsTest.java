package ca.dalvenia.teleporte.support;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import backend.BackendServer;
import ca.dalvenia.teleporte.BackendTestSupport;
import ca.dalvenia.teleporte.R;
import ca.dalvenia.teleporte.activities.AboutActivity;
import ca.dalvenia.teleporte.activities.ConnectivityTestsActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ConnectivityTestsTest extends BackendTestSupport {

    @BeforeClass
    public static void startStandIn() throws IOException {
        // The seed lacks lock 69000, so one request of each round is answered 404: lost.
        startBackend("src/test/resources/support-seed.json");
    }

    @Test
    public void bothRoundsAreTimedListedAndSubmitted() throws Exception {
        Activity main = SupportTicketTest.signedInMainScreen();
        shadowOf(main).clickMenuItem(R.id.action_about);
        Activity about = Robolectric.buildActivity(AboutActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        shadowOf(about).clickMenuItem(R.id.action_run_connectivity_tests);
        Intent intent = shadowOf(about).getNextStartedActivity();
        Activity tests = Robolectric.buildActivity(ConnectivityTestsActivity.class, intent).setup().get();

        // Waits round by round, each time for at least that many timing lines, so a stall reports
        // which round never finished.
        for (int round = 1; round <= 4; round++) {
            // A per-iteration copy, because the lambda cannot capture the changing loop variable.
            int done = round;
            waitFor("round " + round, () -> timings(tests).size() >= done);
        }
        // The submit button becomes enabled only once the results are ready; the timings are read
        // after that point.
        waitFor("the results", () -> tests.findViewById(R.id.btnConnectivityTestsSubmitLogs).isEnabled());
        List<String> timings = timings(tests);
        assertEquals(timings.toString(), 4, timings.size());
        for (String line : timings)
            assertTrue(line, line.endsWith("ms, 1 request lost"));
        TreeSet<String> paths = new TreeSet<>();
        for (BackendServer.Recorded r : backend.requests("/v1/locks/"))
            paths.add(r.path);
        // 10 distinct lock paths, each requested once in each of the 4 rounds, give the 40
        // requests checked next.
        assertEquals(10, paths.size());
        assertEquals(40, backend.requests("/v1/locks/").size());

        // The backend is shared by the whole class, so the package count is taken first and the
        // new package is read at that index.
        int before = backend.supportPackages().size();
        tests.findViewById(R.id.btnConnectivityTestsSubmitLogs).performClick();
        waitFor("the support id", () -> lines(tests).toString().contains("Support ID: support-"));
        JSONObject summary = SupportZip.summary(backend.supportPackages().get(before));
        JSONObject rounds = summary.getJSONObject("latency_test_results").getJSONObject("latency_tests").getJSONObject("tests_summary");
        // With one of the ten locks missing from the seed, each round counts 9 of 10 requests
        // received and 1 of 10 lost.
        assertEquals("9/10", rounds.getJSONObject("scanning_enabled_sequential").getString("received_requests"));
        assertEquals("1/10", rounds.getJSONObject("scanning_disabled_simultaneous").getString("lost_requests"));
    }

    /**
     * Keeps only the average-response lines, one per finished round.
     */
    private static List<String> timings(Activity tests) {
        List<String> timings = new ArrayList<>();
        for (String line : lines(tests))
            if (line.startsWith("Average response time"))
                timings.add(line);
        return timings;
    }

    /**
     * Reads every child of the log container as a TextView, in the order shown.
     */
    private static List<String> lines(Activity tests) {
        ViewGroup logs = tests.findViewById(R.id.connectivityTestsLogs);
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < logs.getChildCount(); i++)
            lines.add(((TextView) logs.getChildAt(i)).getText().toString());
        return lines;
    }
}

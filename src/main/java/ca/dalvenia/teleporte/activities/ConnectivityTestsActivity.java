/*
 * Runs the connectivity test suite and shows its progress as a growing list of text lines. The
 * activity receives both the suite's progress callbacks and the support package's submission
 * callbacks. Each callback appends a TextView to testingLogs and scrolls to the bottom. On
 * completion the latency results are kept so the submit button can send them in a support ticket,
 * while Run again clears the lines and results and starts a fresh suite. Both buttons are off
 * while tests run and on after completion; submit goes off while a ticket is sent and comes back
 * on if sending fails.
 */
package ca.dalvenia.teleporte.activities;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import ca.dalvenia.teleporte.IssueType;
import ca.dalvenia.teleporte.R;
import ca.dalvenia.teleporte.service.ConnectivityTestSuite;
import ca.dalvenia.teleporte.service.Teleporte;
import ca.dalvenia.teleporte.service.TwsAccount;
import ca.dalvenia.teleporte.service.utils.SupportPackage;

import org.json.JSONObject;

public class ConnectivityTestsActivity extends BaseActivity implements ConnectivityTestSuite.TestingProgressCallbacks, SupportPackage.LogSubmittedCallback {
	private LinearLayout testingLogs;
	private Button submitTestLogsButton;
	private Button runAgainButton;
	/**
	 * This is null until onTestsComplete delivers results, and Run again resets it to null; while
	 * it is null the submit handler does nothing.
	 */
	private JSONObject latencyTestResults;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		testingLogs = findViewById(R.id.connectivityTestsLogs);
		submitTestLogsButton = findViewById(R.id.btnConnectivityTestsSubmitLogs);
		runAgainButton = findViewById(R.id.btnConnectivityTestsRunAgain);

		runTests();
	}

	private void runTests() {
		ConnectivityTestSuite testSuite = new ConnectivityTestSuite();
		// A false return means the suite did not start, so Run again is enabled at once to let the
		// user retry.
		boolean are_running = testSuite.runTests(this);

		if (!are_running) {
			addTestingLog(R.string.connectivity_tests_error_running_tests);

			runAgainButton.setEnabled(true);
		}
		else {
			runAgainButton.setEnabled(false);
		}

		// Submit stays off until results arrive in onTestsComplete.
		submitTestLogsButton.setEnabled(false);
	}

	private void addTestingLog(String log) {
		TextView textView = new TextView(this);
		textView.setText(log);
		testingLogs.addView(textView);

		focusDownScrollView();
	}

	private void addTestingLog(int logResourceId) {
		TextView textView = new TextView(this);
		textView.setText(logResourceId);
		testingLogs.addView(textView);

		focusDownScrollView();
	}

	private void addBoldTestingLog(String log) {
		TextView textView = new TextView(this);
		textView.setText(log);
		textView.setTypeface(null, Typeface.BOLD);
		testingLogs.addView(textView);

		focusDownScrollView();
	}

	private void focusDownScrollView() {
		final ScrollView scrollView = findViewById(R.id.connectivityTestsScrollview);

		// Posting defers the scroll until the new line has been laid out, so the scroll reaches
		// it.
		scrollView.post(() -> scrollView.fullScroll(View.FOCUS_DOWN));
	}

	@Override
	public void scanningEnabled() {
		// The empty line separates this block from earlier output.
		addTestingLog("");
		addTestingLog(R.string.connectivity_tests_scanning_enabled);
	}

	@Override
	public void scanningDisabled() {
		addTestingLog(R.string.connectivity_tests_scanning_disabled);
	}

	@Override
	public void simultaneousTestStart() {
		addTestingLog(R.string.connectivity_tests_simultaneous_test_start);
	}

	@Override
	public void sequentialTestStart() {
		addTestingLog(R.string.connectivity_tests_sequential_test_start);
	}

	@Override
	public void onTestsComplete(JSONObject latencyResults) {
		addTestingLog(R.string.connectivity_tests_all_tests_complete);
		addTestingLog("");

		latencyTestResults = latencyResults;

		submitTestLogsButton.setEnabled(true);
		runAgainButton.setEnabled(true);
	}

	@Override
	public void onTimingsResults(int totalRequests, int lostRequests, double averageTimeMs) {
		// This case is checked first, so when there were no requests at all the all-lost message
		// is shown instead of an average.
		if (totalRequests == 0) {
			addTestingLog(R.string.connectivity_tests_all_requests_lost);
		}
		else if (lostRequests != 0){
			Resources res = getResources();
			// The plural form is chosen by lostRequests, and the text is formatted with the
			// average time and then the lost count, so 2 lost requests at 35.5 ms use the
			// resource's quantity-2 form filled with 35.5 and 2.
			String text = res.getQuantityString(R.plurals.connectivity_average_timing_result_lost_requests, lostRequests, averageTimeMs, lostRequests);

			addTestingLog(text);
		}
		else {
			addTestingLog(getResources().getString(R.string.connectivity_average_timing_result, averageTimeMs));
		}
	}

	@Override
	public void logSubmitted(String body) {
		addBoldTestingLog(getResources().getString(R.string.connectivity_tests_support_ticket_submitted, body));
	}

	@Override
	public void logError(String body) {
		// A body of "-1" gets the no-internet-connection message, and any other body is shown
		// inside the generic error text.
		if (body.equalsIgnoreCase("-1")) {
			addBoldTestingLog(getResources().getString(R.string.connectivity_tests_support_ticket_error_no_internet_connection));
		}
		else {
			addBoldTestingLog(getResources().getString(R.string.connectivity_tests_support_ticket_error, body));
		}

		// Submit is turned back on so the user can retry after a failed submission.
		submitTestLogsButton.setEnabled(true);
	}

	@Override
	public int getLayoutId() {
		return R.layout.include_connectivity_tests;
	}

	@Override
	public int getTitleId() {
		return R.string.activity_run_connectivity_tests;
	}

	@Override
	protected boolean isScrollable() {
		// The log area has its own ScrollView, which focusDownScrollView scrolls.
		return false;
	}

	public void onClickDoneButton(View view) {
		finish();
	}

	public void onClickSubmitTestLogsButton(View view) {
		if (latencyTestResults == null) {
			return;
		}

		addTestingLog("Submitting support ticket with test results...");

		Teleporte teleporte = Teleporte.getInstance();
		TwsAccount twsAccount = teleporte.getUser().getTwsAccount();
		SupportPackage supportPackage = new SupportPackage(this, this);
		SharedPreferences prefs = getSharedPreferences(SupportActivity.CONTACT_PREFERENCES, MODE_PRIVATE);
		// Contact details come from the support page's preferences and default to empty strings.
		String last_contact_email_address = prefs.getString("last_contact_email_address", "");
		String last_contact_phone_number = prefs.getString("last_contact_phone_number", "");

		// The issue type is sent as its enum ordinal, so reordering IssueType changes the value
		// sent. The kept latency results go as the last argument.
		supportPackage.submitApplicationLogs(twsAccount, last_contact_email_address, last_contact_phone_number, "",
				"", String.valueOf(IssueType.CONNECTIVITY_TESTS_RUN.ordinal()), "[AUTO] Connectivity tests completed", "",
				"Results attached under 'latency_tests'", latencyTestResults);

		// Submit stays disabled until logError turns it back on, so one tap sends one ticket.
		submitTestLogsButton.setEnabled(false);
	}

	public void onClickRunAgainButton(View view) {
		testingLogs.removeAllViews();

		latencyTestResults = null;

		runTests();
	}
}

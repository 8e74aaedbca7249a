/*
 * Shows the current work sessions in a list fed by the shared work-session manager and listens to
 * that manager for session results and lock-state changes. Lock updates refresh the list. A start
 * or end reported with a response code of 300 or more sends an automatic support report, built
 * from the current account and the contact details last saved by the support screen. Observers are
 * attached on creation and detached on destroy.
 */
package ca.dalvenia.teleporte.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.ListView;

import ca.dalvenia.teleporte.IssueType;
import ca.dalvenia.teleporte.R;
import ca.dalvenia.teleporte.adapters.WorkSessionAdapter;
import ca.dalvenia.teleporte.service.LockState;
import ca.dalvenia.teleporte.service.Teleporte;
import ca.dalvenia.teleporte.service.TwsAccount;
import ca.dalvenia.teleporte.service.User;
import ca.dalvenia.teleporte.service.WorkSession;
import ca.dalvenia.teleporte.service.managers.WorkSessionManager;
import ca.dalvenia.teleporte.service.utils.Logger;
import ca.dalvenia.teleporte.service.utils.SupportPackage;

public class WorkSessionActivity extends BaseActivity implements WorkSessionManager.WorkSessionSynchronizationObservers,
    WorkSessionManager.LockStateObserver {
  private ListView lvWorkSessions;
  private WorkSessionAdapter workSessionAdapter;
  private WorkSessionManager workSessionManager;

  @Override protected void onCreate(Bundle savedInstanceState) {
    Logger.debug(this, "WorkSessionActivity created");
    super.onCreate(savedInstanceState);
    findViewById(R.id.work_session_view);
    setupListView();

  }

  @Override protected void onDestroy() {
    super.onDestroy();
    Logger.debug(this,"Destroying work session activity");
    if (workSessionManager != null) {
      Logger.debug(this,"Detaching as an observer");
      // Both observers attached in setupListView are removed here, so the manager stops calling
      // this destroyed activity.
      workSessionManager.detachWorkSessionObserver(this);
      workSessionManager.detachLockStateObserver(this);
    }
  }

  private void setupListView() {
    // Manager, adapter and list are created only once, while observer attachment and refresh run
    // on every call.
    if (lvWorkSessions == null) {
      workSessionManager = Teleporte.getInstance().getWorkSessionManager();
      workSessionAdapter = new WorkSessionAdapter(workSessionManager, this);
      lvWorkSessions = findViewById(R.id.lstWorkSessions);
      lvWorkSessions.setAdapter(workSessionAdapter);
    }

    workSessionManager.attachWorkSessionObserver(this);
    workSessionManager.attachLockStateObserver(this);
    workSessionAdapter.refresh(this);
  }

  @Override public void onWorkSessionStarted(WorkSession session, int responseCode) {
    // Example: 201 sends nothing, while 409 or 500 sends a report.
    if (responseCode >= 300) {
      sendErrorReport(session, "Failed to start a work session");
    }
  }

  @Override public void onWorkSessionEnded(WorkSession session, int responseCode) {
    if (responseCode >= 300) {
      sendErrorReport(session, "Failed to end a work session");
    }
  }

  private void sendErrorReport(WorkSession session, String errorDescription) {
    User user = Teleporte.getInstance().getUser();
    // A missing user or account skips the report, leaving only a log entry.
    if (user == null) {
      Logger.error(this, "Failed to obtain user reference when sending an error report.");
      return;
    }

    TwsAccount twsAccount = user.getTwsAccount();
    if (twsAccount == null) {
      Logger.error(this, "Failed to obtain account reference when sending an error report.");
      return;
    }
    SupportPackage supportPackage = new SupportPackage(this);

    // The same preferences file SupportActivity writes contact details into; each value falls back
    // to an empty string if never saved.
    SharedPreferences sharedPreferences = getSharedPreferences(SupportActivity.CONTACT_PREFERENCES, Context.MODE_PRIVATE);

    // The issue type is sent as the enum's ordinal in text form, so reordering IssueType changes
    // the value sent, and the description is prefixed with [AUTO].
    supportPackage.submitApplicationLogs(
        twsAccount,
        sharedPreferences.getString("last_contact_email_address", ""),
        sharedPreferences.getString("last_contact_phone_number", ""),
        twsAccount.getEmail(),
        session.getTenantName(),
        String.valueOf(IssueType.FAILED_WORK_SESSION.ordinal()),
        "[AUTO] " + errorDescription,
        "n/a",
        ""
    );
  }

  @Override public void lockStateUpdated(LockState lockState, WorkSession workSession) {
    if (workSessionAdapter != null) workSessionAdapter.refresh(this);
  }

  @Override public int getLayoutId() {
    return R.layout.include_work_sessions;
  }

  @Override public int getTitleId() {
    return R.string.work_session_title;
  }
}

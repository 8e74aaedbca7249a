/*
 * Shows a request form for the lock passed in as page extra data and submits the typed notes
 * through the access-solicitations manager. A busy spinner links the two halves. The submit click
 * disables the button and shows the spinner, and the request callback records the outcome in the
 * success flag and completes the spinner. The spinner's state observer then re-enables the button
 * and closes the screen only after a created request.
 */
package ca.dalvenia.teleporte.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import ca.dalvenia.teleporte.R;
import ca.dalvenia.teleporte.UiHelper;
import ca.dalvenia.teleporte.controls.BusySpinner;
import ca.dalvenia.teleporte.service.Teleporte;
import ca.dalvenia.teleporte.service.locks.Lock;
import ca.dalvenia.teleporte.service.utils.Logger;

/**
 * Lets the user submit an access request, with optional notes, for a lock.
 */

public class RequestKeyActivity extends BaseActivity {

  /**
   * Set by the request callback before the spinner completes, and read by the spinner observer to
   * decide whether to close.
   */
  boolean success = false;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Logger.info(this, "RequestKey activity created");

    TextView description = findViewById(R.id.tvRequestDescr);
    EditText notes = findViewById(R.id.etRequestAccessNotes);
    Button btnSubmit = findViewById(R.id.btnRequestAccess);

    Object extra = getMainApplication().getPageExtraData(RequestKeyActivity.class);

    final Lock targetLock;
    // Without a lock there is nothing to request, so the screen reports an error and closes before
    // any view is wired.
    if (extra == null) {
      Logger.error(this, "Lock is null");
      UiHelper.showToast(this, R.string.error);
      finish();
      return;
    }
    targetLock = (Lock) extra;

    BusySpinner busySpinner = findViewById(R.id.busySpinner);
    busySpinner.setVisibility(View.INVISIBLE);

    description.setText(getString(R.string.access_request_description, targetLock.getName()));

    busySpinner.setStateObserver(() -> {
      btnSubmit.setEnabled(true);

      // A failed request leaves the form open, with its notes and an enabled button.
      if (success) {
        finish();
      }
    });

    btnSubmit.setOnClickListener(v -> {
      hideSoftKeyBoard();
      btnSubmit.setEnabled(false);
      busySpinner.show();

      String userNotes = notes.getText().toString();

      // Create AccessRequest and send it to Backend
      Teleporte.getInstance().getAccessSolicitationsManager()
          .requestAccess(targetLock, userNotes, (response, accessSolicitation) -> {

            // Only CREATED and FAILED give feedback; any other response just completes the
            // spinner.
            switch (response) {
              case CREATED:
                UiHelper.showToast(this, R.string.access_request_submit_success, Toast.LENGTH_LONG);
                success = true;
                break;
              case FAILED:
                UiHelper.showAlertDialogDismiss(this, null, R.string.dialog_title_error,
                    R.string.access_request_submit_fail_not_created);
                break;
            }

            // Must come after success is set, because completing the spinner triggers the observer
            // that reads it.
            busySpinner.complete();
          });

    });
  }

  @Override public int getLayoutId() {
    return R.layout.include_request_key;
  }

  @Override public int getTitleId() {
    return R.string.activity_request_access;
  }

  @Override protected boolean isScrollable() {
    return true;
  }
}

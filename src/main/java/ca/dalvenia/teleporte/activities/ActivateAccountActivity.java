/*
 * Completes account activation. The calling intent supplies an activation email and token; the
 * user fills in name, password and phone, accepts the terms in a dialog, and the user service is
 * asked to activate the account. The flow then follows user events: ACCOUNT_ACTIVATED with HTTP
 * 200 opens a session with the same credentials, and SESSION_CREATED records success and completes
 * the busy spinner. The spinner's observer re-enables submit and, when success is set, finishes
 * with RESULT_OK. A shared text watcher keeps submit disabled until every field passes its check.
 */
package ca.dalvenia.teleporte.activities;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import ca.dalvenia.teleporte.R;
import ca.dalvenia.teleporte.UiHelper;
import ca.dalvenia.teleporte.controls.BusySpinner;
import ca.dalvenia.teleporte.controls.PhoneNumberControl;
import ca.dalvenia.teleporte.service.AccountIntentData;
import ca.dalvenia.teleporte.service.Teleporte;
import ca.dalvenia.teleporte.service.User;
import ca.dalvenia.teleporte.service.utils.Logger;

import java.net.HttpURLConnection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ActivateAccountActivity extends BaseActivity implements View.OnClickListener {

  private EditText fNameText;
  private EditText lNameText;
  private EditText emailText;
  private EditText passwordText;
  private EditText passwordConfirmationText;
  private TextView passwordRequirement;
  private TextView passwordConfirmationRequirement;
  private PhoneNumberControl phoneNumberControl;
  private Button submitBtn;
  /**
   * Activation email and token read from the calling intent.
   */
  AccountIntentData activationData;
  /**
   * Form values built when the terms are accepted; kept so the session can be opened with the same
   * credentials.
   */
  private AccountIntentData data;
  private String activationToken = "";
  private User user;
  /**
   * Set only by the session-created handler and read by the spinner observer to decide whether to
   * finish.
   */
  boolean success = false;
  private BusySpinner busySpinner;
  private TextWatcher formWatcher = new TextWatcher() {
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
      // Runs for edits to first and last name, email, password, confirmation and phone.
      String fName = fNameText.getText().toString();
      String lName = lNameText.getText().toString();
      String email = emailText.getText().toString();
      String newPassword = passwordText.getText().toString();
      // For example, "Abcd12" hides the password hint, and submit can only enable once the
      // confirmation also reads "Abcd12".
      String passwordConfirmation = passwordConfirmationText.getText().toString();

      // check if it looks like a valid password; reveal password requirement
      passwordRequirement.setVisibility(
              isPasswordAcceptable(newPassword) ? View.GONE : View.VISIBLE);
      //check if confirmation password is the same as the new password; reveal hint
      passwordConfirmationRequirement.setVisibility(
              newPassword.equals(passwordConfirmation) ? View.GONE : View.VISIBLE);

      // enable submit button when all the fields are filled in and password
      // matches the confirmation.
      submitBtn.setEnabled(!fName.isEmpty() && !lName.isEmpty() && !email.isEmpty() &&
              isPasswordAcceptable(newPassword) && newPassword.equals(passwordConfirmation) &&
              phoneNumberControl.isValidPhoneNumber());

    }

    @Override
    public void afterTextChanged(Editable s) {
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Abort and show error if presented with null data in intent
    final Intent callingIntent = getIntent();
    // Without activation data the page closes before any view is wired.
    activationData = callingIntent.getParcelableExtra("activation_data");
    if (null == activationData) {
      Logger.error(this, "Unable to activate an account with null data");
      finish();
      return;
    }

    phoneNumberControl = findViewById(R.id.customPhoneNumberControl);
    phoneNumberControl.setVisibility(View.VISIBLE);
    fNameText = findViewById(R.id.editFName);
    lNameText = findViewById(R.id.editLName);
    emailText = findViewById(R.id.editEmail);
    passwordText = findViewById(R.id.editPassword);
    passwordConfirmationText = findViewById(R.id.editPasswordConfirmation);
    passwordRequirement = findViewById(R.id.tvPasswordHint);
    passwordConfirmationRequirement = findViewById(R.id.tvPasswordConfirmationHint);
    submitBtn = findViewById(R.id.btnActivateAccount);
    // Submit starts disabled; the watcher enables it once the form is valid.
    submitBtn.setEnabled(false);
    passwordRequirement.setVisibility(View.GONE);
    passwordConfirmationRequirement.setVisibility(View.GONE);

    busySpinner = findViewById(R.id.busySpinner);
    busySpinner.setVisibility(View.INVISIBLE);
    // Re-enables submit when the spinner completes, on failure as well as on success.
    busySpinner.setStateObserver(() -> {
      submitBtn.setEnabled(true);

      // Move forward on success
      if (success) {
        setResult(RESULT_OK);
        finish();
      }
    });

    fNameText.addTextChangedListener(formWatcher);
    lNameText.addTextChangedListener(formWatcher);
    emailText.addTextChangedListener(formWatcher);
    passwordText.addTextChangedListener(formWatcher);
    passwordConfirmationText.addTextChangedListener(formWatcher);
    // The phone control feeds the same watcher, so phone edits re-check the whole form too.
    phoneNumberControl.addTextWatcher(formWatcher);

    setupUser();
  }

  private void setupUser() {
    user = Teleporte.getInstance().getUser();

    // isLoggedIn is tested first, so getTwsAccount is only read for a logged-in user.
    if (user.isLoggedIn() && user.getTwsAccount().matches(activationData)) {
      // The logged in account is the one being activated here.
      // Show error and prompt to exit.
      UiHelper.showAlertDialog(this, (result, tag, extra) -> {
                    setResult(RESULT_CANCELED);
                    finish();
                  }, R.string.account_activation_fail_title,
              R.string.account_already_activated);
    } else {
      emailText.setText(activationData.email);
      // The token is kept for the activation request built in the terms dialog.
      activationToken = activationData.token;
      fNameText.requestFocus();
      // User events are subscribed only in this branch, so an already activated account never
      // reaches the event handlers.
      disposables.add(user.observe().subscribe(this::onUserEvent));
    }
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.btnActivateAccount:
        Logger.info(this, "Account activation required");
        termsOfServicePrompt();
        break;
    }
  }

  private boolean isPasswordAcceptable(String password) {
    boolean acceptable = false;

    // A null password is rejected before the pattern is applied.
    if (null == password) {
      return false;
    }

    // 6 to 20 characters, with a lower case letter, an upper case letter and a digit
    Pattern p = Pattern.compile("^(?=.*[a-z])(?=.*[A-Z])(?=.*[0-9]).{6,20}");

    Matcher m = p.matcher(password);

    // matches requires the whole string to fit, so "Abcdef1234567890123456" at 22 characters
    // fails, "abc12" fails for length and a missing capital, and "Abcd12" passes.
    if (m.matches()) {
      acceptable = true;
    }

    return acceptable;
  }

  /**
   * Accept stays disabled until both the terms and the privacy boxes are checked; each box's
   * listener checks the other's state, so unchecking either one disables Accept again.
   */
  private void termsOfServicePrompt() {
    final Dialog tosDialog = new Dialog(this);

    tosDialog.setContentView(R.layout.dialog_terms_and_privacy);
    CheckBox chkTermsOfUse = tosDialog.findViewById(R.id.chkTermsOfUse);
    final CheckBox chkPrivacy = tosDialog.findViewById(R.id.chkPrivacy);
    final Button btnAccept = tosDialog.findViewById(R.id.btnAccept);
    btnAccept.setEnabled(false);

    chkTermsOfUse.setOnCheckedChangeListener((compoundButton, b) -> {
      if (b && chkPrivacy.isChecked()) {
        btnAccept.setEnabled(true);
      } else {
        btnAccept.setEnabled(false);
      }
    });

    chkPrivacy.setOnCheckedChangeListener((compoundButton, b) -> {
      if (b && chkTermsOfUse.isChecked()) {
        btnAccept.setEnabled(true);
      } else {
        btnAccept.setEnabled(false);
      }
    });

    btnAccept.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        Logger. info (this, "Account activation required");
        // The spinner is shown before the request; it completes from whichever event handler ends
        // the attempt.
        busySpinner.show();
        AccountIntentData.Builder builder = new AccountIntentData.Builder();
        builder.setEmail(emailText.getText().toString());
        builder.setFName(fNameText.getText().toString());
        builder.setLName(lNameText.getText().toString());
        builder.setPassword(passwordText.getText().toString());
        builder.setPasswordConfirmation(passwordConfirmationText.getText().toString());
        builder.setToken(activationToken);
        builder.setPhoneNumber(phoneNumberControl.getPhoneNumber());
        // Stored in the field because handleAccountActivation reuses its email, password and phone
        // to open the session.
        data = builder.build();
        user.activateAccount(data);
        tosDialog.cancel();
      }
    });


    // stretch the dialog to the window width
    WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
    lp.copyFrom(tosDialog.getWindow().getAttributes());
    lp.width = WindowManager.LayoutParams.MATCH_PARENT;
    lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

    // The full-width params copied above are applied only after show.
    tosDialog.show();
    tosDialog.getWindow().setAttributes(lp);
    tosDialog.setCanceledOnTouchOutside(false);

    TextView tvToS = tosDialog.findViewById(R.id.tvToS);
    tvToS.setMovementMethod(LinkMovementMethod.getInstance());

    TextView tvPrivacy = tosDialog.findViewById(R.id.tvPrivacy);
    tvPrivacy.setMovementMethod(LinkMovementMethod.getInstance());

    // Releasing back in the dialog cancels the whole activation and closes the page; returning
    // false still lets the dialog handle the key.
    tosDialog.setOnKeyListener((dialogInterface, i, keyEvent) -> {
      if (i == KeyEvent.KEYCODE_BACK && keyEvent.getAction() == KeyEvent.ACTION_UP) {
        setResult(RESULT_CANCELED);
        finish();
      }
      return false;
    });
  }

  /**
   * Event types other than these two are ignored.
   */
  private void onUserEvent(User.Event event) {
    switch (event.getType()) {
      case SESSION_CREATED:
        handleSessionCreation(event);
        break;
      case ACCOUNT_ACTIVATED:
        handleAccountActivation(event);
        break;
    }
  }

  private void handleSessionCreation(User.Event event) {
    // The local flag starts false, so a malformed success argument counts as failure when it is
    // copied to the field.
    boolean success = false;
    try {
      success = event.getBooleanArg("success");
      if (success) {
        UiHelper.showToast(this, R.string.account_activation_success, Toast.LENGTH_LONG);
      } else {
        UiHelper.showAlertDialog(this, null, R.string.account_activation_fail_title,
                R.string.account_activation_fail_body);
      }
    } catch (User.Event.ArgumentException e) {
      Logger.error(this, "Failed to parse session created event: %s", e.getMessage());
      UiHelper.showAlertDialog(this, null, R.string.account_activation_fail_title,
              R.string.account_activation_fail_body);
    }
    this.success = success;
    // The field is set before the spinner completes, so its observer sees this result.
    busySpinner.complete();
  }

  private void handleAccountActivation(User.Event event) {
    try {
      int response = event.getIntArg("response");
      if (response == HttpURLConnection.HTTP_OK) {
        // On 200 the spinner is not completed here; it stays busy until the session event arrives.
        user.createTwsSession(data.email, data.password, data.phoneNumber);
      } else {
        UiHelper.showAlertDialog(this, null, R.string.account_activation_fail_title,
                R.string.account_activation_fail_body);
        // Any other response code ends the busy state without a session attempt.
        busySpinner.complete();
      }
    } catch (User.Event.ArgumentException e) {
      Logger.error(this, "Failed to parse account activation event: %s", e.getMessage());
      UiHelper.showAlertDialog(this, null, R.string.account_activation_fail_title,
              R.string.account_activation_fail_body);
      busySpinner.complete();
    }
  }

  @Override
  protected boolean isScrollable() {
    return true;
  }

  @Override
  public int getLayoutId() {
    return R.layout.include_activate_account;
  }

  @Override
  public int getTitleId() {
    return R.string.activity_activate_account;
  }
}

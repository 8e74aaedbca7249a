/*
 * Signs in an existing account from an email, password and phone number and reports the outcome to
 * the caller. An account passed in the page extra data under "TAG_ADD_ACCOUNT" pre-fills the email
 * and phone. saveAccount asks the user service to create a session, and the result arrives as a
 * SESSION_CREATED event. On success the email is saved as the previous email and the page finishes
 * with RESULT_OK; on failure the user is signed out and an error is chosen by response code. The
 * busy spinner's observer re-enables submit after each event.
 */
package ca.dalvenia.teleporte.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import ca.dalvenia.teleporte.R;
import ca.dalvenia.teleporte.UiHelper;
import ca.dalvenia.teleporte.controls.BusySpinner;
import ca.dalvenia.teleporte.controls.PhoneNumberControl;
import ca.dalvenia.teleporte.service.Teleporte;
import ca.dalvenia.teleporte.service.TeleporteConfigurations;
import ca.dalvenia.teleporte.service.TwsAccount;
import ca.dalvenia.teleporte.service.User;
import ca.dalvenia.teleporte.service.utils.Logger;

import java.net.HttpURLConnection;
import java.util.HashMap;

public class AddAccountActivity extends BaseActivity implements View.OnClickListener {
  private EditText email;
  private EditText password;
  private Button submitBtn;
  private BusySpinner busySpinner;
  private PhoneNumberControl phoneNumberControl;
  private ImageView passwordVisibility;
  private boolean isPwordVisible;
  private User user;
  private boolean success = false;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    HashMap<String, Object> pageExtraData = (HashMap<String, Object>) getMainApplication().getPageExtraData(AddAccountActivity.class);

    email = findViewById(R.id.editEmail);
    password = findViewById(R.id.editPassword);
    passwordVisibility = findViewById(R.id.imgPasswordVisibility);
    passwordVisibility.setOnClickListener(this);
    phoneNumberControl = findViewById(R.id.customPhoneNumberControl);
    phoneNumberControl.setVisibility(View.VISIBLE);
    submitBtn = findViewById(R.id.btnAddAccount);

    busySpinner = findViewById(R.id.busySpinner);
    busySpinner.setVisibility(View.INVISIBLE);
    busySpinner.setStateObserver(() -> {
      submitBtn.setEnabled(true);
      // Return OK result on success
      if (success) {
        setResult(RESULT_OK, new Intent());
        finish();
      }
    });

    // If an account was passed in, fill in the
    // email and phone number and focus on password
    if (null != pageExtraData) {
      TwsAccount oldAccount = (TwsAccount) pageExtraData.get("TAG_ADD_ACCOUNT");
      if (null != oldAccount) {
        email.setText(oldAccount.getEmail());
        // Focus moves to the password since the email is already filled in.
        password.requestFocus();
        phoneNumberControl.setPhoneNumber(oldAccount.getPhoneNumber());
      }
    }

    // Unlike activation, submit starts enabled; saveAccount checks the fields when it is tapped.
    submitBtn.setEnabled(true);
    user = Teleporte.getInstance().getUser();
    disposables.add(user.observe().subscribe(this::handleSessionCreated));
  }

  @Override
  public void onBackPressed() {
    // Hides the keyboard before the normal back handling.
    hideSoftKeyBoard();
    super.onBackPressed();
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.btnAddAccount:
        hideSoftKeyBoard();
        saveAccount();
        break;
      case R.id.btnForgotPassword:
        hideSoftKeyBoard();
        getMainApplication().pushPage(ForgotPasswordActivity.class, this);
        break;
      case R.id.imgPasswordVisibility:
        togglePassword();
        break;

    }
  }

  /**
   * Both branches put the cursor back at the end of the text after switching the transformation
   * method.
   */
  private void togglePassword() {
    if (isPwordVisible) { // hide password
      isPwordVisible = false;
      password.setTransformationMethod(PasswordTransformationMethod.getInstance());
      password.setSelection(password.getText().length());
      passwordVisibility.setImageDrawable(getResources().getDrawable(R.drawable.ic_visibility_on));

    } else { // show password
      isPwordVisible = true;
      password.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
      password.setSelection(password.getText().length());
      passwordVisibility.setImageDrawable(getResources().getDrawable(R.drawable.ic_visibility_off));
    }
  }

  private void saveAccount() {
    String emailValue = email.getText().toString();
    String passwordValue = password.getText().toString();
    // Fields are not empty and contain a valid phone number
    if (!emailValue.isEmpty() && !passwordValue.isEmpty() &&
            phoneNumberControl.isValidPhoneNumber()) {
      // Submit is disabled while the request is out, so repeated taps send nothing more until the
      // spinner completes.
      submitBtn.setEnabled(false);
      busySpinner.show();
      user.createTwsSession(emailValue, passwordValue, phoneNumberControl.getPhoneNumber());
    } else {
      // Otherwise a toast reports missing information and no request is sent.
      UiHelper.showToast(this, R.string.form_add_account_missing_information);
    }
  }

  private void handleSessionCreated(User.Event event) {
    if (event.getType() == User.Event.Type.SESSION_CREATED) {
      try {
        boolean success = event.getBooleanArg("success");
        int result = event.getIntArg("response");
        if (success) {
          UiHelper.showToast(this, R.string.account_added_success, Toast.LENGTH_LONG);
          TeleporteConfigurations configurations =
                  getMainApplication().getTeleporteConfigurations();
          // The stored email is read from the signed-in account rather than from the form field.
          configurations.setPreviousEmail(user.getTwsAccount().getEmail());
          getMainApplication().saveTeleporteConfigurations(configurations);
          setResult(RESULT_OK);
          finish();
        } else {
          user.signOut(); // remove reference to failed account on session fail

          // 401 and 403 are authentication failures; anything else is an activation failure
          if (result == HttpURLConnection.HTTP_UNAUTHORIZED || result == HttpURLConnection.HTTP_FORBIDDEN) {
            UiHelper.showAlertDialogDismiss(this, null,
                    R.string.dialog_title_error, R.string.account_auth_fail_body);
          } else {
            UiHelper.showAlertDialogDismiss(this, null,
                    R.string.dialog_title_error, R.string.failed_activation);
          }
        }
      } catch (User.Event.ArgumentException e) {
        // A malformed event is only logged; no dialog is shown.
        Logger.error(this, "Failed to parse session created event: %s", e.getMessage());
      }
    }
    // The spinner completes for every user event, including types other than SESSION_CREATED,
    // which re-enables submit.
    busySpinner.complete();
  }

  @Override
  protected boolean isScrollable() {
    return true;
  }

  @Override
  public int getLayoutId() {
    return R.layout.include_add_account;
  }

  @Override
  public int getTitleId() {
    return R.string.activity_add_account;
  }
}

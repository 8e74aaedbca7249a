/*
 * Collects an email, a new password with confirmation, and a phone number to recover an account,
 * preloading the email and token from the launching intent. A text watcher enables submit only
 * when every field passes. Submitting sends the form to User.recoverAccount and shows the spinner.
 * A successful ACCOUNT_RECOVERED event then creates a session with the same credentials, and the
 * SESSION_CREATED event records the outcome. Completing the spinner re-enables submit and, on
 * success, finishes with RESULT_OK.
 */
package ca.dalvenia.teleporte.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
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

public class RecoverAccountActivity extends BaseActivity implements View.OnClickListener {

    private User user;
    /**
     * Stays empty if the intent carried no activation data, and is sent as is.
     */
    private String activationToken = "";

    /**
     * Set on submit. handleAccountRecovery reads its credentials, so it must be set before the
     * recovery event arrives.
     */
    private AccountIntentData data;

    // UI Views
    private EditText emailText;
    private EditText passwordText;
    private EditText passwordConfirmationText;
    private Button submitBtn;
    private BusySpinner busySpinner;
    private TextView passwordRequirement;
    private TextView passwordConfirmationRequirement;
    private PhoneNumberControl phoneNumberControl;
    /**
     * Read by the spinner observer once the spinner completes; it decides whether the activity
     * finishes.
     */
    boolean success = false;

    private TextWatcher formWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        // Runs on a change to any of the four inputs and re-evaluates the whole form. Each hint is
        // hidden when its rule passes. An empty password shows the password hint, but matching
        // empty fields hide the confirmation hint.
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            String email = emailText.getText().toString();
            String password = passwordText.getText().toString();
            String passwordConfirmation = passwordConfirmationText.getText().toString();

            passwordRequirement.setVisibility(
                    isPasswordAcceptable(password) ? View.GONE : View.VISIBLE);

            passwordConfirmationRequirement
                    .setVisibility(password.equals(passwordConfirmation) ? View.GONE : View.VISIBLE);

            // Submit needs a non-empty email, an acceptable password, a matching confirmation and
            // a valid phone number.
            submitBtn.setEnabled(!email.isEmpty() && isPasswordAcceptable(password) && password
                    .equals(passwordConfirmation) && phoneNumberControl.isValidPhoneNumber());
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent dataIntent = getIntent();
        // Get the account data from the intent
        AccountIntentData intentData =
                dataIntent.getParcelableExtra("activation_data");

        // Init the phone number control
        phoneNumberControl = findViewById(R.id.customPhoneNumberControl);
        phoneNumberControl.setVisibility(View.VISIBLE);
        emailText = findViewById(R.id.editEmail);
        passwordText = findViewById(R.id.editPassword);
        passwordConfirmationText = findViewById(R.id.editPasswordConfirmation);
        passwordRequirement = findViewById(R.id.tvPasswordHint);
        passwordConfirmationRequirement = findViewById(R.id.tvPasswordConfirmationHint);
        submitBtn = findViewById(R.id.btnRecoverAccount);
        // Disabled until the watcher sees a valid form; the spinner observer re-enables it after
        // each attempt.
        submitBtn.setEnabled(false);
        passwordRequirement.setVisibility(View.GONE);
        passwordConfirmationRequirement.setVisibility(View.GONE);
        busySpinner = findViewById(R.id.busySpinner);
        busySpinner.setVisibility(View.INVISIBLE);
        // Runs when the spinner completes. Submit is always re-enabled, but the activity closes
        // only after a successful session.
        busySpinner.setStateObserver(() -> {
            submitBtn.setEnabled(true);
            if (success) {
                hideSoftKeyBoard();
                setResult(RESULT_OK);
                finish();
            }
        });

        // Pre-load the form with this data.
        if (intentData != null) {
            emailText.setText(intentData.email);
            activationToken = intentData.token;
            passwordText.requestFocus();

        } else {
            Logger.error(this, "Was expecting user activation data. Got null");
        }

        emailText.addTextChangedListener(formWatcher);
        passwordText.addTextChangedListener(formWatcher);
        passwordConfirmationText.addTextChangedListener(formWatcher);
        phoneNumberControl.addTextWatcher(formWatcher);

        user = Teleporte.getInstance().getUser();
        // The subscription is added to disposables, which the base activity presumably manages.
        disposables.add(user.observe().subscribe(this::onUserEvent));
    }

    @Override
    protected boolean isScrollable() {
        return true;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btnRecoverAccount) {
            Logger.info(this, "Account activation required");

            // Shows the spinner before the request; every failure path later calls complete so the
            // form comes back.
            busySpinner.show();

            AccountIntentData.Builder builder = new AccountIntentData.Builder();
            builder.setEmail(emailText.getText().toString());
            builder.setPassword(passwordText.getText().toString());
            builder.setPasswordConfirmation(passwordConfirmationText.getText().toString());
            builder.setToken(activationToken);
            builder.setPhoneNumber(phoneNumberControl.getPhoneNumber());

            data = builder.build();
            user.recoverAccount(data);
        }
    }

    private boolean isPasswordAcceptable(String pass) {

        if (pass == null) {
            return false;
        }

        Pattern pattern;
        Matcher matcher;

        // The whole string must contain a lowercase letter, an uppercase letter and a digit, with
        // 6 to 20 characters. "Abc123" passes. "abc123" fails for lack of an uppercase letter, and
        // a 21 character string fails because matches checks the full input.
        final String PASSWORD_PATTERN = "^(?=.*[a-z])(?=.*[A-Z])(?=.*[0-9]).{6,20}";

        pattern = Pattern.compile(PASSWORD_PATTERN);
        matcher = pattern.matcher(pass);

        return matcher.matches();
    }

    /**
     * Other event types are ignored.
     */
    private void onUserEvent(User.Event userEvent) {
        switch (userEvent.getType()) {

            case SESSION_CREATED:
                handleNewSession(userEvent);
                break;
            case ACCOUNT_RECOVERED:
                handleAccountRecovery(userEvent);
                break;
        }
    }

    /**
     * A missing or unparsable success argument counts as failure and shows the failure alert.
     */
    private void handleNewSession(User.Event userEvent) {
        boolean didSucceed = false;
        try {
            didSucceed = userEvent.getBooleanArg("success");
        } catch (User.Event.ArgumentException e) {
            Logger.error(this, "Failed to parse the session created event %s", e.getMessage());
        }
        if (didSucceed) {
            // Fire off a message
            UiHelper.showToast(this, R.string.account_activation_success, Toast.LENGTH_LONG);
        } else {
            UiHelper.showAlertDialog(this, null, R.string.account_activation_fail_title,
                    R.string.account_activation_fail_body);
        }
        this.success = didSucceed;
        busySpinner.complete();
    }

    private void handleAccountRecovery(User.Event userEvent) {
        try {
            int responseCode = userEvent.getIntArg("response");
            // HTTP 200 or 201 continues to session creation; the outcome is reported later through
            // SESSION_CREATED. Any other code, or a bad event argument, fails at once and
            // completes the spinner.
            if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_CREATED) {
                // The account was recovered, so create a session with it.
                user.createTwsSession(data.email, data.password, data.phoneNumber);
            } else {
                // This didn't work
                UiHelper.showAlertDialog(this, null, R.string.account_activation_fail_title,
                        R.string.account_activation_fail_body);
                success = false;
                busySpinner.complete();
            }
        } catch (User.Event.ArgumentException e) {
            Logger.error(this, "Failed to parse the account recovery event %s", e.getMessage());
            UiHelper.showAlertDialog(this, null, R.string.account_activation_fail_title,
                    R.string.account_activation_fail_body);
            success = false;
            busySpinner.complete();
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.include_recover_account;
    }

    @Override
    public int getTitleId() {
        return R.string.reset_password;
    }
}

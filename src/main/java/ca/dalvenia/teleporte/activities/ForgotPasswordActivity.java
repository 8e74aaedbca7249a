/*
 * Lets the user request a password reset by email. The reset button is enabled only while the
 * field has text. Tapping it hides the keyboard, disables the button, shows the busy spinner and
 * asks the shared User to reset the password. The outcome comes back as a PASSWORD_RESET event on
 * the User's stream, which shows a toast, records success and completes the spinner. The spinner's
 * state observer re-enables the button and closes the screen if success was set.
 */
package ca.dalvenia.teleporte.activities;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import ca.dalvenia.teleporte.R;
import ca.dalvenia.teleporte.UiHelper;
import ca.dalvenia.teleporte.controls.BusySpinner;
import ca.dalvenia.teleporte.service.Teleporte;
import ca.dalvenia.teleporte.service.TwsAccount;
import ca.dalvenia.teleporte.service.User;
import ca.dalvenia.teleporte.service.utils.Logger;

import java.net.HttpURLConnection;

public class ForgotPasswordActivity extends BaseActivity implements View.OnClickListener {
    private EditText emailEdit;
    private Button submitBtn;
    private BusySpinner busySpinner;
    private User user;

    /**
     * This is set only by a PASSWORD_RESET event with an HTTP 200 response, and the spinner's
     * state observer reads it to decide whether to finish.
     */
    boolean success = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        submitBtn = findViewById(R.id.btnResetAccount);
        emailEdit = findViewById(R.id.editEmail);

        submitBtn.setEnabled(false);
        // The watcher field is initialized when the activity is constructed, so it is already set
        // here.
        emailEdit.addTextChangedListener(textWatcher);

        busySpinner = findViewById(R.id.busySpinner);
        busySpinner.setVisibility(View.INVISIBLE);
        busySpinner.setStateObserver(()->{
            submitBtn.setEnabled(true);

            if (success) {
                finish();
            }
        });

        user = Teleporte.getInstance().getUser();
        // The subscription is added to disposables so BaseActivity.onDestroy clears it.
        this.disposables.add(this.user.observe().subscribe(this::onUserEvent));
    }

    @Override
    public void onClick(View v) {
        // Views are compared by id, so only the reset button starts a reset.
        if (v.getId() == submitBtn.getId()) {
            hideSoftKeyBoard();
            resetUserAccount();
        }
    }

    // enables the reset button only while an email address is entered
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            // Empty text disables the button, so a reset cannot be started from a click with no
            // address.
            submitBtn.setEnabled(!emailEdit.getText().toString().isEmpty());
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };


    private void resetUserAccount() {
        String email = emailEdit.getText().toString();

        // This second check catches resetUserAccount running while the field is empty.
        if (email.isEmpty()) {
            UiHelper.showToast(this, R.string.form_reset_password_missing_information);
        } else {
            submitBtn.setEnabled(false);
            busySpinner.show();
            TwsAccount twsAccount = new TwsAccount();
            twsAccount.setEmail(email);
            // The result does not come back from this call; it arrives later through onUserEvent.
            this.user.resetPassword(twsAccount);
        }
    }

    private void onUserEvent(User.Event event) {
        // Any other event type from the shared User is ignored.
        if (event.getType() == User.Event.Type.PASSWORD_RESET) {
            try {
                int response = event.getIntArg("response");
                if (response == HttpURLConnection.HTTP_OK) {
                    UiHelper.showToast(this, R.string.password_reset_success, Toast.LENGTH_LONG);
                    success = true;
                } else {
                    UiHelper.showToast(this, R.string.password_reset_failed, Toast.LENGTH_LONG);
                }
            } catch (User.Event.ArgumentException e) {
                Logger.error(this, "Failed to parse password reset event %s", e.getMessage());
                UiHelper.showToast(this, R.string.password_reset_failed, Toast.LENGTH_LONG);
            }
            // This runs after success, failure and bad arguments alike, so the spinner is always
            // completed.
            busySpinner.complete();
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.include_forgot_password;
    }

    @Override
    public int getTitleId() {
        return R.string.activity_forgot_password;
    }
    @Override
    protected boolean isScrollable() {
        return true;
    }
}

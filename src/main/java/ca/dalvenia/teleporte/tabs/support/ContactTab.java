/*
 * Collects the contact email and phone number to attach to a support request, prefilled from the
 * signed-in account and the device support package. Both fields have watchers that show their hint
 * label only while the field has text and re-validate the field; Submit is enabled whenever either
 * the email or the phone number is valid. SupportActivity handles Submit and reads the values
 * through getContactEmail and getContactPhone.
 */
package ca.dalvenia.teleporte.tabs.support;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import ca.dalvenia.teleporte.R;
import ca.dalvenia.teleporte.activities.SupportActivity;
import ca.dalvenia.teleporte.service.Teleporte;
import ca.dalvenia.teleporte.service.TwsAccount;
import ca.dalvenia.teleporte.service.User;
import ca.dalvenia.teleporte.service.utils.PhoneNumberUtils;
import ca.dalvenia.teleporte.service.utils.SupportPackage;
import ca.dalvenia.teleporte.tabs.TabFragment;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ContactTab extends TabFragment implements View.OnClickListener {
    private EditText emailField = null;
    private EditText phoneField = null;
    private Button btnSubmit = null;
    private Button btnCancel = null;
    private boolean validPhoneNumber = false;
    private boolean validEmail = false;

    private static final Pattern VALID_EMAIL =
            Pattern.compile("^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,6}$", Pattern.CASE_INSENSITIVE);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        final TextView emailHint = (TextView) view.findViewById(R.id.tvHintEmail);
        final TextView phoneHint = (TextView) view.findViewById(R.id.tvHintPhone);
        emailHint.setVisibility(View.INVISIBLE);
        phoneHint.setVisibility(View.INVISIBLE);
        emailField = (EditText)view.findViewById(R.id.etEmail);
        phoneField = (EditText)view.findViewById(R.id.etPhone);

        emailField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                //if length of editable string is zero hide hint
                boolean isEmpty = s.length() == 0;
                if(isEmpty)
                {
                    emailHint.setVisibility(View.INVISIBLE);
                }
                else
                {
                    emailHint.setVisibility(View.VISIBLE);
                }

                validEmail = validateEmail(s.toString());

                // Either valid field is enough to submit, so a bad email does not block a good
                // phone number and the reverse.
                if (validPhoneNumber || validEmail) {
                    btnSubmit.setEnabled(true);
                } else {
                    btnSubmit.setEnabled(false);
                }
            }
        });

        phoneField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                //if length of editable string is zero hide hint
                boolean isEmpty = s.length() == 0;
                if(isEmpty)
                {
                    phoneHint.setVisibility(View.INVISIBLE);
                }
                else
                {
                    phoneHint.setVisibility(View.VISIBLE);
                }

                validPhoneNumber = PhoneNumberUtils.isValidPhoneNumberForLocale(s.toString());

                if (validPhoneNumber || validEmail) {
                    btnSubmit.setEnabled(true);
                } else {
                    btnSubmit.setEnabled(false);
                }
            }
        });

        SupportActivity sa = (SupportActivity) getActivity();
        // Submit is looked up before the prefill setText calls below because those calls fire the
        // watchers, which enable or disable btnSubmit.
        btnSubmit = (Button)view.findViewById(R.id.btnSubmitContact);
        btnSubmit.setVisibility(View.VISIBLE);
        btnCancel = (Button)view.findViewById(R.id.btnSubmitContactCancel);

        btnSubmit.setOnClickListener(sa);
        btnCancel.setOnClickListener(this);

        // pull the email from the account and the phone number from the support package.
        User user = Teleporte.getInstance().getUser();
        if(user != null) {
            TwsAccount account = user.getTwsAccount();
            if(account != null) {
                String email = account.getEmail();
                emailField.setText(email);
                validEmail = validateEmail(email);
            }
        }

        SupportPackage supportPackage = new SupportPackage(getContext());
        String phone = supportPackage.getTelephone();
        // Falls back to the phone stored by SupportActivity when the support package has no
        // telephone.
        if (phone.isEmpty()) {
            phone = sa.getStoredContactPhone();
        }

        phoneField.setText(phone);

        validPhoneNumber = PhoneNumberUtils.isValidPhoneNumberForLocale(phone);

        // Sets the initial Submit state from both prefilled values, the same rule the watchers
        // apply on later edits.
        if (validPhoneNumber || validEmail) {
            btnSubmit.setEnabled(true);
        } else {
            btnSubmit.setEnabled(false);
        }

        return view;
    }

    public String getContactEmail() {
        return emailField.getText().toString();
    }

    public String getContactPhone() {
        return phoneField.getText().toString();
    }

    private boolean validateEmail(String emailValue) {
        // find behaves as a whole-string match here because the pattern is anchored at both ends.
        Matcher matcher = VALID_EMAIL.matcher(emailValue);
        return matcher.find();
    }

    @Override
    public void onClick(View v) {
        if (v == btnCancel) {
            getActivity().finish();
        }
    }
}

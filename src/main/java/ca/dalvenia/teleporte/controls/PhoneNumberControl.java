/*
 * Combines a phone number box, a country code label, a hint and a country picker into one widget
 * that checks the number as the user types. After inflation it fills the label with the country
 * and code from PhoneNumberUtils. It prefills the box from SupportPackage's stored telephone when
 * that number is valid. It shows the hint whenever the current number fails PhoneNumberUtils
 * validation. Tapping the change link fills and opens a spinner of locale country names, and
 * picking one rewrites the label. The label's text is parsed back for the code used by the
 * watcher, isValidPhoneNumber and getPhoneNumber, so the label is the state that the picker and
 * the readers share.
 */
package ca.dalvenia.teleporte.controls;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import ca.dalvenia.teleporte.R;
import ca.dalvenia.teleporte.service.utils.PhoneNumberUtils;
import ca.dalvenia.teleporte.service.utils.SupportPackage;
import ca.dalvenia.teleporte.service.utils.Utilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

public class PhoneNumberControl extends ConstraintLayout
    implements AdapterView.OnItemSelectedListener, View.OnClickListener {

    private EditText edPhoneNumber;
    private TextView tvCountry;
    private TextView tvPhoneNumberHint;
    private TextView tvChangeCountry;
    private Spinner spCountries;

    private Context context;

    /**
     * Validity is recomputed from the box's full text on every edit. The code is taken from the
     * label and stripped from the number first, so the hint follows both edits and the chosen
     * country.
     */
    private TextWatcher formWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            //revalidate the number as it changes and update the hint accordingly

            String phoneNumber = edPhoneNumber.getText().toString();
            String countryCode = getCountryCodeFromTextView();
            phoneNumber = Utilities.removeCountryCodeFromPhoneNumber(phoneNumber, countryCode);
            boolean validNumber = PhoneNumberUtils.isValidPhoneNumber(countryCode, phoneNumber);

            tvPhoneNumberHint.setVisibility(validNumber ? GONE : VISIBLE);

        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };

    public PhoneNumberControl(Context con, AttributeSet attrs) {
        super(con, attrs);

        // Kept for reading string resources, building the spinner adapter and creating
        // SupportPackage.
        this.context = con;
        initializePhoneNumberControl(con);
    }

    private void initializePhoneNumberControl(Context con) {
        LayoutInflater inflater = (LayoutInflater) con
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.phone_number_control, this);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        //setup the phone number controls
        edPhoneNumber = findViewById(R.id.editPhoneNumber);
        tvCountry = findViewById(R.id.tvCountryCode);
        tvChangeCountry = findViewById(R.id.tvCountryCodeChange);
        tvPhoneNumberHint = findViewById(R.id.tvPhoneNumberHint);
        spCountries = findViewById(R.id.spinnerCountries);

        tvChangeCountry.setOnClickListener(this);
        spCountries.setOnItemSelectedListener(this);

        // The spinner stays hidden until the user taps the change link.
        spCountries.setVisibility(GONE);

        edPhoneNumber.addTextChangedListener(formWatcher);

        //prepopulate phone number if available
        prepopulatePhoneNumber();
    }

    public void addTextWatcher(TextWatcher watcher)
    {
        edPhoneNumber.addTextChangedListener(watcher);
    }

    /**
     * Never overwrites typed text: the number is written only into an empty box, as given and
     * without formatting.
     */
    public void setPhoneNumber(String phoneNumber)
    {
        if(edPhoneNumber.getText().toString().isEmpty()) {
            edPhoneNumber.setText(phoneNumber);
        }
    }

    /**
     * Reads the stored telephone from SupportPackage and strips the code given by
     * PhoneNumberUtils. The box is filled only when it is empty and the stripped number is
     * non-empty and valid, and then in PhoneNumberUtils' formatted form. The hint and the label
     * are set whatever the outcome, so an invalid or absent stored number leaves the box empty
     * with the hint showing.
     */
    private void prepopulatePhoneNumber()
    {
        SupportPackage sp = new SupportPackage(context);
        String countryCode = PhoneNumberUtils.getCountryCode();
        String phoneNumber = Utilities.removeCountryCodeFromPhoneNumber(sp.getTelephone(), countryCode);
        String country = PhoneNumberUtils.getCountry();
        boolean validPhoneNumber = PhoneNumberUtils.isValidPhoneNumber(countryCode, phoneNumber);

        if(edPhoneNumber.getText().toString().isEmpty() && phoneNumber != null && !phoneNumber.isEmpty())
        {
            if(validPhoneNumber) {

                //get the formatted phone number and display it in the edit box
                phoneNumber = PhoneNumberUtils.getPhoneNumber(phoneNumber);
                edPhoneNumber.setText(phoneNumber);
            }
        }
        tvPhoneNumberHint.setVisibility(validPhoneNumber ? GONE : VISIBLE);
        tvCountry.setText(context.getString(R.string.country_code, countryCode, country));
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        // Position 0 is the empty entry that showCountryCodes puts first, so choosing it leaves
        // the label as it was. This also covers the first entry being selected when a new adapter
        // is set.
        if(i == 0) return;
        String country = (String)adapterView.getItemAtPosition(i);
        String code = PhoneNumberUtils.getCountryCode(country);
        // From here on, every read through getCountryCodeFromTextView returns the picked code.
        tvCountry.setText(context.getString(R.string.country_code, code, country));
        //reevaluate phone number
        String phoneNumber = edPhoneNumber.getText().toString();
        boolean validPhoneNumber = PhoneNumberUtils.isValidPhoneNumber(code, phoneNumber);
        tvPhoneNumberHint.setVisibility(validPhoneNumber ? GONE : VISIBLE);
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    @Override
    public void onClick(View view) {
        if(view == tvChangeCountry) {
            showCountryCodes();
        }
    }

    /**
     * Parses the code back out of the label: it takes the first space-separated word and drops
     * that word's first character. For example, a label reading "+44 Example" yields "44".
     */
    private String getCountryCodeFromTextView()
    {
        String countryCode = tvCountry.getText().toString().split(" ")[0];
        countryCode = countryCode.substring(1);
        return countryCode;
    }

    /**
     * Rebuilds the list on every call from the display country names of all available locales.
     * Locales without a country are skipped, and each name is added once. The empty default stays
     * first after the case-insensitive sort, because the empty string orders before any non-empty
     * one. The spinner is then shown and opened with performClick.
     */
    private void showCountryCodes()
    {
        //Create a spinner with the list of countries
        Locale[] loc = Locale.getAvailableLocales();
        ArrayList<String> countries = new ArrayList<String>();

        //add an empty string as the default
        countries.add("");

        // iterate over all locales, getting the names of it all and putting them in a spinner
        for (Locale l :loc) {
            String country = l.getDisplayCountry();

            if (country.length() > 0 && !countries.contains(country)) {
                countries.add(country);
            }
        }

        spCountries.setVisibility(VISIBLE);
        Collections.sort(countries, String.CASE_INSENSITIVE_ORDER);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, countries);
        this.spCountries.setAdapter(adapter);
        spCountries.performClick();
    }

    /**
     * Uses the same label parsing and code stripping as the text watcher.
     */
    public boolean isValidPhoneNumber()
    {
        String phoneNumber = edPhoneNumber.getText().toString();
        String countryCode = getCountryCodeFromTextView();
        phoneNumber = Utilities.removeCountryCodeFromPhoneNumber(phoneNumber, countryCode);
        return PhoneNumberUtils.isValidPhoneNumber(countryCode, phoneNumber);
    }
    
    public String getPhoneNumber()
    {

        String phoneNumber = edPhoneNumber.getText().toString();
        String countryCode = getCountryCodeFromTextView();
        phoneNumber = Utilities.removeCountryCodeFromPhoneNumber(phoneNumber, countryCode);
        // The code goes directly in front of the stripped number, with no plus sign or separator.
        // For example, code "44" and a stripped number "2071234567" give "442071234567".
        phoneNumber = countryCode.concat(phoneNumber);
        return phoneNumber;
    }
}

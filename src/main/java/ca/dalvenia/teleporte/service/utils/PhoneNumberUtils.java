/*
 * Checks and formats phone numbers with libphonenumber's shared PhoneNumberUtil, for the region of
 * the default Locale, or "US" when that locale has no country. The code-from-name lookup compares
 * display names in the default locale's language, so it matches what getCountry returns.
 */
package ca.dalvenia.teleporte.service.utils;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.Locale;

/**
 * Phone number checks and formatting for the device's region, on libphonenumber. Country codes
 * are calling codes without the '+'; countries are display names as Locale gives them.
 */
public final class PhoneNumberUtils {

    private static final PhoneNumberUtil UTIL = PhoneNumberUtil.getInstance();

    private PhoneNumberUtils() {
    }

    private static String region() {
        String region = Locale.getDefault().getCountry();
        // A locale with only a language, such as "en", has an empty country, and this falls back
        // to "US".
        return region.isEmpty() ? "US" : region;
    }

    public static String getCountryCode() {
        // For example, region CA gives "1".
        return String.valueOf(UTIL.getCountryCodeForRegion(region()));
    }

    public static String getCountry() {
        return new Locale("", region()).getDisplayCountry();
    }

    /**
     * The calling code of the country with this display name, or an empty string if none has it.
     */
    public static String getCountryCode(String countryName) {
        // The first supported region whose display name matches wins; regions that share a calling
        // code, such as US and CA with 1, give the same answer.
        for (String region : UTIL.getSupportedRegions()) {
            if (new Locale("", region).getDisplayCountry().equals(countryName))
                return String.valueOf(UTIL.getCountryCodeForRegion(region));
        }
        return "";
    }

    public static boolean isValidPhoneNumber(String countryCode, String nationalNumber) {
        // The number is built as "+" plus the code plus the national number, for example "1" and
        // "6135550123" give "+16135550123". A null region makes libphonenumber rely on that
        // leading '+'.
        return isValid("+" + countryCode + nationalNumber, null);
    }

    public static boolean isValidPhoneNumberForLocale(String number) {
        return isValid(number, region());
    }

    /**
     * A national number of the device's region formatted for display; unparseable text is
     * returned as it is.
     */
    public static String getPhoneNumber(String nationalNumber) {
        try {
            Phonenumber.PhoneNumber number = UTIL.parse(nationalNumber, region());
            // NATIONAL format leaves out the country code and uses the region's usual grouping.
            return UTIL.format(number, PhoneNumberUtil.PhoneNumberFormat.NATIONAL);
        } catch (NumberParseException e) {
            return nationalNumber;
        }
    }

    private static boolean isValid(String number, String region) {
        if (number == null)
            return false;
        try {
            // Both null and unparseable input count as invalid rather than throwing.
            return UTIL.isValidNumber(UTIL.parse(number, region));
        } catch (NumberParseException e) {
            return false;
        }
    }
}

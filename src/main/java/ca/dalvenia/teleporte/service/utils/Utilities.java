/*
 * Static helpers for converting between bytes, hex text and unsigned numbers, for formatting and
 * parsing dates and durations, for scaling GPS coordinates, for combining or filtering JSON, and
 * for splitting lists. The class holds no mutable state: apart from the two constant patterns,
 * every formatter is built inside the call that uses it. Time helpers differ in unit: some take
 * epoch seconds and multiply by 1000, while others take milliseconds directly. splitTimeIntoUnits
 * builds the map that formatHMLazyTime and formatHMSLazyTime turn into text. Many binary and
 * numeric helpers log through Logger and return a sentinel value instead of throwing.
 */
package ca.dalvenia.teleporte.service.utils;

import android.annotation.SuppressLint;
import android.location.Location;
import android.util.SparseArray;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class Utilities {
    
    /**
     * Group 1 captures the decimal digits after the hwid path, and it may be empty because of the
     * star quantifier.
     */
    public static final Pattern STICKER_URL_PATTERN_V0 = Pattern.compile("sera4\\.com\\/#\\/hwid\\/(\\d*)");
    /**
     * Group 1 captures the hex value of the p parameter and group 2 the decimal value of i; the
     * query parameters must appear in exactly this order to match.
     */
    public static final Pattern STICKER_URL_PATTERN_V1 = Pattern.compile("sera4\\.com\\/hwid\\?v=1&p=([A-Fa-f0-9]*)&i=(\\d*)");
    
    public static String dateToLocalString(Date date) {
        // Uses the device's default locale and time zone, so the same instant renders differently
        // across devices.
        DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
        return dateFormat.format(date);
    }

    public static String dateToISOString(Date date){
        if (date == null) {
            return "";
        }
        // The literal 'Z' is correct only because the zone is forced to UTC on the next line.
        SimpleDateFormat iso_format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        iso_format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return iso_format.format(date);
    }
    public static String dateToLocalString(long time) {
        // Takes epoch seconds, unlike the Date overload, and scales them to the milliseconds Date
        // expects.
        Date date = new Date(time * 1000);
        return dateToLocalString(date);
    }
    
    public static String dateToLocalizedString(long time) {
        DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, Locale.getDefault());
        // DateFormat.format(Object) treats a Number as epoch milliseconds, hence the
        // seconds-to-milliseconds scaling.
        return dateFormat.format(time * 1000);
    }
    
    /**
     * Renders each key followed by "=" and the array contents, with null shown as "null" and an
     * empty array set as "{}".
     */
    public static String toString(final SparseArray<byte[]> bytesArray) {
        if (bytesArray == null) {
            return "null";
        }
        if (bytesArray.size() == 0) {
            return "{}";
        }
        StringBuilder ret = new StringBuilder();
        ret.append('{');
        for (int i = 0; i < bytesArray.size(); i++) {
            ret.append(bytesArray.keyAt(i));
            ret.append("=");
            ret.append(Arrays.toString(bytesArray.valueAt(i)));
        }
        ret.append('}');
        return ret.toString();
    }
    
    /**
     * Produces text such as {7=[1, 2], 9=[3]}, with entries in the map's own iteration order and
     * ", " placed only between entries.
     */
    public static <T> String toString(final Map<T, byte[]> bytesMap) {
        if (bytesMap == null) {
            return "null";
        }
        if (bytesMap.isEmpty()) {
            return "{}";
        }
        StringBuilder builder = new StringBuilder();
        builder.append('{');
        Iterator<Map.Entry<T, byte[]>> iterator = bytesMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<T, byte[]> keyValuePair = iterator.next();
            T key = keyValuePair.getKey();
            builder.append(key);
            builder.append("=");
            builder.append(Arrays.toString(bytesMap.get(key)));
            if (iterator.hasNext()) {
                builder.append(", ");
            }
        }
        builder.append('}');
        return builder.toString();
    }
    
    /**
     * Reads two bytes in the buffer's byte order, moving its position forward by 2. The mask turns
     * a signed short such as -1 into 65535, so real results lie in 0..65535 and -1 can only mean a
     * null or too-short buffer.
     */
    public static int getUnsignedShort(ByteBuffer buffer) {
        if (buffer == null) {
            Logger.error(Utilities.class, "ByteBuffer is null");
            return -1;
        }
        try {
            return ((int) buffer.getShort() & 0xffff);
        } catch (BufferUnderflowException e) {
            Logger.error(Utilities.class, "ByteBuffer must have at least 2 bytes to get short from it");
            return -1;
        }
    }
    
    /**
     * Reads four bytes and widens them to a long so that 0xFFFFFFFF comes out as 4294967295; -1
     * therefore signals only a null buffer or underflow.
     */
    public static long getUnsignedInt(ByteBuffer buffer) {
        if (buffer == null) {
            Logger.error(Utilities.class, "ByteBuffer is null");
            return -1;
        }
        try {
            return ((long) buffer.getInt() & 0xffffffffL);
        } catch (BufferUnderflowException e) {
            Logger.error(Utilities.class, "ByteBuffer must have at least 4 bytes to get int from it");
            return -1;
        }
    }
    
    /**
     * @param bytes
     *            array of bytes
     * @param offset
     *            position of the first of the 4 bytes to consider.
     * @return The long value from the 4 bytes (big endian) starting at offset.
     */
    public static long bytesToLong(final byte[] bytes, int offset) throws IndexOutOfBoundsException {
        return bytesToValue(bytes, offset, 4);
    }
    
    /**
     * Reads big-endian, which is ByteBuffer's default order, so {0,0,1,0} gives 256. A length
     * other than 4 logs and returns 0, which looks the same as a genuine zero.
     */
    public static int bytesToInt(byte[] bytes) {
        if (bytes.length != 4) {
            Logger.error(Utilities.class, "bytesToInt - Required 4 bytes for int");
            return 0;
        }
        
        ByteBuffer b = ByteBuffer.allocate(bytes.length);
        b.put(bytes);
        b.flip();
        return b.getInt();
    }
    
    public static byte[] intToBytes(int value) {
        return ByteBuffer.allocate(4).putInt(value).array();
    }
    
    /**
     * Returns 0 for a null or empty array or for length < 1, and throws when the window [offset,
     * offset+length) would pass the end. Big-endian: {0x01, 0x02} at offset 0 with length 2 gives
     * 0x0102 = 258. A length above 8 would shift bytes beyond the 64 bits of a long.
     */
    public static long bytesToValue(final byte[] bytes, final int offset, final int length) throws IndexOutOfBoundsException {
        long value = 0;
        if (bytes == null || bytes.length == 0 || length < 1) {
            return value;
        }
        if (offset < 0 || bytes.length - length < offset) {
            throw new IndexOutOfBoundsException();
        }
        
        for (int i = 0; i < length; ++i) {
            final int shift = (length - 1 - i) * 8;
            // Masking with 0xFF stops sign extension, so byte -1 adds 255 rather than setting
            // every high bit.
            value |= ((long) bytes[i + offset] & 0x000000FF) << shift;
        }
        return value;
    }
    
    /**
     * A null input gives an empty array, while an empty or odd-length string, or any non-hex pair,
     * gives null. Example: "0aFF" becomes {10, -1}.
     */
    public static byte[] byteArrayFromHexString(final String str) {
        byte[] result = null;
        if (str == null) {
            result = new byte[0];
        } else {
            final int l = str.length();
            if ((l & 0x01) == 0 && l > 0) {
                result = new byte[l / 2];
                try {
                    for (int i = 0, b = 0; i < result.length && b < l; i++, b += 2) {
                        final String byteStr = str.substring(b, b + 2);
                        result[i] = (byte) Integer.parseInt(byteStr, 16);
                    }
                } catch (NumberFormatException | IndexOutOfBoundsException e) {
                    Logger.error("Utilities", "Failed to parser hex string");
                    Logger.error("Utilities", e.getMessage());
                    result = null;
                }
            }
        }
        return result;
    }
    
    public static String hexStringFromByteArray(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        if (bytes != null) {
            for (int i = 0; i < bytes.length; i++) {
                // Formatter prints a negative Byte as its unsigned value for %x, so -1 becomes
                // "ff" and each byte yields exactly two lowercase digits.
                sb.append(String.format("%02x", bytes[i]));
            }
        }
        return sb.toString();
    }
    
    /**
     * Both patterns are read as UTC. If the seconds-only pattern fails, the millisecond pattern
     * with a trailing Z is tried, and a ParseException from that second attempt reaches the
     * caller.
     */
    public static Date dateFromUtcString(final String logTime) throws ParseException {
        
        SimpleDateFormat secondsFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        secondsFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return secondsFormat.parse(logTime);
        } catch (ParseException exception) {
            return format.parse(logTime);
        }
    }
    
    public static long logTimeFromString(final String logTime) throws ParseException {
        Date date = dateFromUtcString(logTime);
        // Converts to epoch seconds; integer division drops any milliseconds.
        return (date != null) ? (date.getTime() / 1000) : 0;
    }

    public static String longTimeToString(long time) {

        return longTimeToString(time, "UTC");
    }

    /**
     * Expects epoch seconds; TimeZone.getTimeZone falls back to GMT for an id it does not
     * recognize, so a mistyped id still formats, as UTC.
     */
    public static String longTimeToString(long time, String timezoneId) {

        Date date = new Date(time * 1000);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone(timezoneId));
        return format.format(date);
    }
    
    /**
     * Keys are copied in argument order, so when a key appears in several objects the value from
     * the last object wins. Calling with no arguments gives an empty object.
     */
    public static JSONObject mergeJSON(JSONObject... jsonObjects) throws JSONException {

        JSONObject merged = new JSONObject();

        for (JSONObject json : jsonObjects) {
            Iterator<String> it = json.keys();
            while (it.hasNext()) {
                String key = it.next();
                merged.put(key, json.get(key));
            }
        }

        return merged;
    }
    
    /**
     * Scales a coordinate to millionths by formatting it with six decimals and removing the point:
     * 45.5 becomes "45.500000" and then 45500000, and -73.123456 becomes -73123456. Extra digits
     * are rounded away. Any parse failure, such as an int overflow, logs and returns 0.
     */
    public static int gpsCoordinateIntegerNotation(double coordinate) {
        int intCoordinate = 0;
        try {
            DecimalFormat df = new DecimalFormat("#.000000", new DecimalFormatSymbols(Locale.US));
            intCoordinate = Integer.valueOf(df.format(coordinate).replace(".", ""));
        } catch (NumberFormatException exception) {
            Logger.error(Utilities.class, "Failed to format double: %s", exception.getMessage());
        }
        return intCoordinate;
    }

    /**
     * Reverses gpsCoordinateIntegerNotation by treating the last six digits as the fraction:
     * 45500000 becomes "45" and "500000", giving 45.5. %07d pads small values, so 123 becomes
     * "0000123", giving 0.000123.
     */
    public static double gpsCoordinateDoubleNotation(int coordinate) {
        double doubleCoordinate = 0;
        try {
            String intCoordinateString = String.format(Locale.US, "%07d", coordinate);
            String intIntegralString;
            String intFractionString;
            if (intCoordinateString.length() < 7) {
                intFractionString = intCoordinateString;
                intIntegralString = "0";
            } else {
                intFractionString = intCoordinateString.substring(intCoordinateString.length() - 6);
                intIntegralString = intCoordinateString.substring(0, intCoordinateString.length() - 6);
            }
            String decimalText = String.format(Locale.US, "%s.%s", intIntegralString, intFractionString);
            doubleCoordinate = Double.valueOf(decimalText);
        } catch (NumberFormatException exception) {
            Logger.error(Utilities.class, "Failed to format string: %s", exception.getMessage());
        }
        return doubleCoordinate;
    }

    public static String decimalToHexString(long code) {

        // Pads to at least four uppercase hex digits, so 255 becomes "00FF", while larger values
        // keep every digit.
        return String.format("%04X", code).toUpperCase();
    }

    @SuppressLint("SimpleDateFormat")
    public static String convertLongToDate(long time){
        Date date = new Date(time);
        SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd HH:mm:ss a", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    public static String getLocation(Location location) {
        // %f prints six decimals for each value, separated by ", ".
        return String.format(Locale.US, "%f, %f", location.getLatitude(), location.getLongitude());
    }

    @SuppressLint("SimpleDateFormat")
    public static HashMap<String, String> splitTimeIntoUnits(long time) {

        String hms = String.format(Locale.US, "%02d:%02d:%02d",
                TimeUnit.MILLISECONDS.toHours(time),
                TimeUnit.MILLISECONDS.toMinutes(time) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(time)),
                TimeUnit.MILLISECONDS.toSeconds(time) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(time)));

        HashMap<String, String> timeUnits = new HashMap<>();

        String[] hmsArray = hms.split(":");

        boolean differentThanZeroHours = !hmsArray[0].equals("00");
        boolean differentThanZeroMinutes = !hmsArray[1].equals("00");
        boolean differentThanZeroSeconds = !hmsArray[2].equals("00");

        if (differentThanZeroHours) {
            timeUnits.put("hours", hmsArray[0].replaceAll("^0+", ""));
        }

        if (differentThanZeroMinutes) {
            timeUnits.put("minutes", hmsArray[1].replaceAll("^0+", ""));
        }

        if (differentThanZeroSeconds) {
            timeUnits.put("seconds", hmsArray[2].replaceAll("^0+", ""));
        }

        return timeUnits;
    }

    /**
     * Shows hours and minutes only, and shows seconds only when neither hours nor minutes are
     * present. So {hours=1, seconds=5} gives "1 h", while {seconds=5} gives "5 s", assuming the
     * unit texts "h" and "s". A null, empty or unrecognized map gives "< 1" followed by the
     * seconds text.
     */
    public static String formatHMLazyTime(HashMap<String, String> timeUnits, String hoursText, String minutesText, String secondsText) {
        if (timeUnits == null || timeUnits.isEmpty()) {
            return "< 1 " + secondsText;
        }

        boolean hasOneUnit = false;

        String hmTime = "";

        if (timeUnits.containsKey("hours")) {
            hasOneUnit = true;
            hmTime = hmTime + timeUnits.get("hours") + " " + hoursText;
        }

        if (timeUnits.containsKey("minutes")) {

            if (hasOneUnit) {
                hmTime = hmTime + " ";
            }
            hasOneUnit = true;
            hmTime = hmTime + timeUnits.get("minutes") + " " + minutesText;
        }

        if (timeUnits.containsKey("seconds")) {

            if (!hasOneUnit) {
                hasOneUnit = true;
                hmTime = hmTime + timeUnits.get("seconds") + " " + secondsText;
            }
        }

        if (hmTime.isEmpty()) {

            hmTime = "< 1 " + secondsText;
        }

        return hmTime;
    }

    /**
     * Joins every unit present, separated by single spaces, in hour, minute, second order;
     * {minutes=2, seconds=5} gives "2 min 5 s". A null, empty or unrecognized map gives "< 1"
     * followed by the seconds text.
     */
    public static String formatHMSLazyTime(HashMap<String, String> timeUnits, String hoursText, String minutesText, String secondsText) {
        if (timeUnits == null || timeUnits.isEmpty()) {
            return "< 1 " + secondsText;
        }

        boolean hasOneUnit = false;

        String time = "";

        if (timeUnits.containsKey("hours")) {
            hasOneUnit = true;
            time = time + timeUnits.get("hours") + " " + hoursText;
        }

        if (timeUnits.containsKey("minutes")) {

            if (hasOneUnit) {
                time = time + " ";
            }
            hasOneUnit = true;
            time = time + timeUnits.get("minutes") + " " + minutesText;
        }

        if (timeUnits.containsKey("seconds")) {

            if (hasOneUnit) {
                time = time + " ";
            }
            hasOneUnit = true;
            time = time + timeUnits.get("seconds") + " " + secondsText;
        }

        if (time.isEmpty()) {

            time = "< 1 " + secondsText;
        }

        return time;
    }

    /**
     * Both arguments must be non-null. A leading "+" is removed from each, and then the code is
     * removed from the front if it matches: "+15551234" with "+1" gives "5551234". If it does not
     * match, the number is returned with only its "+" removed.
     */
    public static String removeCountryCodeFromPhoneNumber(String phoneNumber, String phoneCountryCode) {

        if (phoneNumber.startsWith("+")) {
            phoneNumber = phoneNumber.substring(1);
        }

        if (phoneCountryCode.startsWith("+")) {
            phoneCountryCode = phoneCountryCode.substring(1);
        }

        if ((phoneNumber.length() >= phoneCountryCode.length()) && (!phoneCountryCode.isEmpty()) && (phoneNumber.startsWith(phoneCountryCode))) {
            phoneNumber = phoneNumber.substring(phoneCountryCode.length());
        }

        return phoneNumber;
    }

    /**
     * Reads bytes 4 to 7 as a big-endian int through bytesToInt; arrays shorter than 8 bytes give
     * 0.
     */
    public static int findNumberOfUsers(byte[] value) {
        int number = 0;

        if (value.length >= 8) {
            byte[] numberOfUsersBytes = new byte[4];
            System.arraycopy(value, 4, numberOfUsersBytes, 0, 4);
            number = Utilities.bytesToInt(numberOfUsersBytes);
        }

        return number;
    }

    /**
     * Takes milliseconds and formats in the device's default time zone. The result is the month
     * name, the day, a comma and the year, then three spaces, then the 12-hour hour with its
     * leading zero removed, the minutes and the AM/PM marker.
     */
    public static String getFullFormattedDate(long time) {

        String day = (String)android.text.format.DateFormat.format("dd", time);
        String mth = (String)android.text.format.DateFormat.format("MMM", time);
        String year = (String)android.text.format.DateFormat.format("yyyy", time);

        String hour = (String)android.text.format.DateFormat.format("hh", time);
        String minutesAndMarker = (String)android.text.format.DateFormat.format(":mm a", time);

        mth = mth.replaceFirst("^0+(?!$)", "");

        // The pattern ^0+(?!$) strips leading zeros but keeps a lone "0".
        String ret = mth + " " + day + ", " + year + "   " + hour.replaceFirst("^0+(?!$)", "") + minutesAndMarker.replaceFirst("^0+(?!$)", "");

        return ret;
    }

    public static String getFormattedTimeMonthDayYear(long time) {

        String day = (String)android.text.format.DateFormat.format("dd", time);
        String mth = (String)android.text.format.DateFormat.format("MMM", time);
        String year = (String)android.text.format.DateFormat.format("yyyy", time);

        mth = mth.replaceFirst("^0+(?!$)", "");

        String ret = mth + " " + day + ", " + year;

        return ret;
    }

    /**
     * Maps each byte to the char with its unsigned value (0 to 255), going by way of hex text; a
     * null array gives "".
     */
    public static String byteArrayToReadableString(byte[] bytesArray) {

        StringBuilder readableString = new StringBuilder();

        String result = hexStringFromByteArray(bytesArray).trim();

        for (int i = 0; i < result.length(); i += 2) {
            String str = result.substring(i, i + 2);
            int iStr = Integer.parseInt(str, 16);
            char character = (char) iStr;
            readableString.append(character);
        }

        return readableString.toString();
    }

    /**
     * Returns null, not an empty list, when the chunk size is not positive or the list is null or
     * empty. Each chunk is a subList view of the input: with size 5 and chunkSize 2, the chunks
     * are [0,2), [2,4) and [4,5).
     */
    public static <T> List<List<T>> chunckedList(List<T> list, int chunkSize) {

        List<List<T>> chunkedList = null;

        if ((chunkSize > 0) && (list != null) && (list.size() > 0)) {

            chunkedList = new ArrayList<>(list.size() / chunkSize);
            for (int i = 0; i < list.size(); i += chunkSize) {
                chunkedList.add(list.subList(i, Math.min(i + chunkSize, list.size())));
            }
        }

        return chunkedList;
    }
    
    public static JSONObject pick(JSONObject object, String[] params) {
        if (object == null) {
            return null;
        }

        // Keeps only the keys listed in params, removing all others in place
        Iterator<String> iterator = object.keys();
        List<String> paramList = Arrays.asList(params);
        // Removals are collected first so the object is not changed while its key iterator is
        // still in use.
        List<String> keysToRemove = new ArrayList<>();

        while (iterator.hasNext()) {
            String key = iterator.next();
            if (!paramList.contains(key)) {
                keysToRemove.add(key);
            }
        }

        for (String key : keysToRemove) {
            object.remove(key);
        }

        return object;
    }

    /*
     * This will return if the bit located in position bitNumber
     * from the byte b is on (1).
     * @param b the byte to test the bit against.
     * @param bitNumber the bit number of the bit to be tested.
     */
    public static boolean isBitOn(byte b, int bitNumber) {
        // Bit 0 is the least significant: for b = 5 (binary 101) and bitNumber 2, 5 >> 2 = 1 and
        // masking gives 1, so the result is true.
        return 1 == (b >> bitNumber & 1);
    }

}

/*
 * Builds a support ticket as a JSONObject of contact and issue fields and hands it, with optional
 * latency results, to Teleporte.submitApplicationLogs. The three public overloads differ only in
 * how the lock is given and whether latency is sent. The result is posted to the main thread's
 * looper and handed to the callback, if one was given, so callers may submit from any thread.
 */
package ca.dalvenia.teleporte.service.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.json.JSONException;
import org.json.JSONObject;

import ca.dalvenia.teleporte.service.Teleporte;
import ca.dalvenia.teleporte.service.TwsAccount;
import ca.dalvenia.teleporte.service.interfaces.ApplicationLogsCallbacks;

/**
 * A support ticket: the user's contact and problem details, sent with the app's logs through
 * Teleporte.submitApplicationLogs. The result reaches the callback on the main thread.
 */
public class SupportPackage {

    public interface LogSubmittedCallback {
        void logSubmitted(String supportId);

        /**
         * Called on the main thread with the reason the submission failed.
         */
        void logError(String errorCode);
    }

    private final Context context;
    private final LogSubmittedCallback callback;

    public SupportPackage(Context context) {
        this(context, null);
    }

    public SupportPackage(Context context, LogSubmittedCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    /**
     * The device's own number, or an empty string when it is unknown or not readable.
     */
    public String getTelephone() {
        // Reading the line number can throw SecurityException when the app lacks the permission;
        // that case also returns "".
        try {
            TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String number = telephony == null ? null : telephony.getLine1Number();
            return number == null ? "" : number;
        } catch (SecurityException e) {
            Logger.warn(this, "Can't read the device's phone number: %s", e.getMessage());
            return "";
        }
    }

    public void submitApplicationLogs(TwsAccount account, String contactEmail, String contactPhone, String membership,
                                      String server, String issueType, String description, String lockName,
                                      String additionalDetails) {
        submitApplicationLogs(account, contactEmail, contactPhone, membership, server, issueType, description,
                lockName, additionalDetails, null);
    }

    public void submitApplicationLogs(TwsAccount account, String contactEmail, String contactPhone, String membership,
                                      String server, String issueType, String description, String lockName,
                                      String additionalDetails, JSONObject latencyResults) {
        JSONObject userData = userData(account, contactEmail, contactPhone, membership, server, issueType, description,
                additionalDetails);
        // The lock is given here as a plain name.
        put(userData, "lock", lockName);
        submit(userData, latencyResults);
    }

    public void submitApplicationLogs(TwsAccount account, String contactEmail, String contactPhone, String membership,
                                      String server, String issueType, String description, JSONObject lock,
                                      String additionalDetails) {
        JSONObject userData = userData(account, contactEmail, contactPhone, membership, server, issueType, description,
                additionalDetails);
        // The lock is given here as a JSON object, and no latency results are sent.
        put(userData, "lock", lock);
        submit(userData, null);
    }

    private JSONObject userData(TwsAccount account, String contactEmail, String contactPhone, String membership,
                                String server, String issueType, String description, String additionalDetails) {
        JSONObject userData = new JSONObject();
        // A null account gives a null account_email.
        put(userData, "account_email", account == null ? null : account.getEmail());
        put(userData, "contact_email", contactEmail);
        put(userData, "contact_phone", contactPhone);
        put(userData, "membership", membership);
        put(userData, "server", server);
        put(userData, "issue_type", issueType);
        put(userData, "description", description);
        put(userData, "additional_details", additionalDetails);
        return userData;
    }

    private void put(JSONObject object, String key, Object value) {
        try {
            // JSONObject.put with a null value removes the key, so fields the caller left null are
            // absent from the ticket.
            object.put(key, value);
        } catch (JSONException e) {
            // A field that can't be added is logged and left out; the rest of the ticket is still
            // sent.
            Logger.error(this, "Can't add %s to the support package: %s", key, e.getMessage());
        }
    }

    private void submit(JSONObject userData, JSONObject latencyResults) {
        // The latency argument is an array of zero or one element.
        JSONObject[] latency = latencyResults == null ? new JSONObject[0] : new JSONObject[]{latencyResults};
        // The Handler is bound to the main looper, so the results reach the callback on the main
        // thread whichever thread ran the request.
        final Handler main = new Handler(Looper.getMainLooper());
        Teleporte.getInstance().submitApplicationLogs(context, userData, latency, new ApplicationLogsCallbacks() {
            @Override
            public void submitted(String message) {
                main.post(() -> {
                    // With the one-argument constructor the callback is null and the result is
                    // dropped.
                    if (callback != null)
                        callback.logSubmitted(message);
                });
            }

            @Override
            public void failed(String errorReason) {
                main.post(() -> {
                    if (callback != null)
                        callback.logError(errorReason);
                });
            }
        });
    }

}

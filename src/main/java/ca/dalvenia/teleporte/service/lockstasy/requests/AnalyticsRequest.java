/*
 * Posts application logs and internal reports to the server. The outcome comes back through a
 * single callback method carrying an HTTP code and a server-side id. Both submit methods replace
 * the stored callback before posting, and the response handlers read it afterwards. getUrlResolver
 * picks the analytics resolver when the account's server URL equals "analytics", ignoring case.
 * Otherwise it picks the regular Lockstasy resolver.
 */
package ca.dalvenia.teleporte.service.lockstasy.requests;

import ca.dalvenia.teleporte.service.Account;
import ca.dalvenia.teleporte.service.lockstasy.resources.LockstasyAccount;
import ca.dalvenia.teleporte.service.lockstasy.urlresolvers.AnalyticsUrlResolver;
import ca.dalvenia.teleporte.service.lockstasy.urlresolvers.LockstasyUrlResolver;
import ca.dalvenia.teleporte.service.lockstasy.urlresolvers.UrlResolver;
import ca.dalvenia.teleporte.service.utils.Logger;

import com.android.volley.VolleyError;

import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsRequest extends LockstasyRequest {

    public interface Callback {
        void applicationLogsSubmitted(long httpCode, long teleporteId);
    }

    private final LockstasyAccount lockstasyAccount;
    private Callback callback = null;

    AnalyticsRequest(
            LockstasyAccount lockstasyAccount,
            NetworkRequestManager manager) {
        super(manager);

        this.lockstasyAccount = lockstasyAccount;
    }

    public void submitApplicationLogs(final JSONObject logs, AnalyticsRequest.Callback callback) {
        this.callback = callback;
        post(lockstasyAccount, "teleporte_logs", logs);
    }

    public void submitInternalReport(final JSONObject stats, AnalyticsRequest.Callback callback) {

        try {
            // The stats object is nested under report. If building that body throws, nothing is
            // posted and the callback is cleared.
            this.callback = callback;

            JSONObject params = new JSONObject();
            params.put("report", stats);
            post(lockstasyAccount, "internal_reports", params);
        } catch (JSONException e) {
            Logger.error(this, "Cannot submit internal report: %s", e.getMessage());
            this.callback = null;
        }
    }

    @Override
    protected void onRequestError(VolleyError error) {
        super.onRequestError(error);

        if (callback != null) {
            // A value of -1 marks that no HTTP response was received, as with a connection
            // failure. The teleporte id is always -1 on error.
            long httpCode = -1;
            if (networkResponse != null) {
                httpCode = networkResponse.statusCode;
            }

            callback.applicationLogsSubmitted(httpCode, -1);
        }
    }


    @Override
    protected void onJsonResponse(JSONObject jsonObject) {
        super.onJsonResponse(jsonObject);

        // Success always reports 201. If the body has no numeric id, the id stays -1, but success
        // is still reported.
        long id = -1;
        try {
            id = jsonObject.getLong("id");
        } catch (JSONException e) {
            Logger.error(this, "Failed to parse JSON response: %s", e.getMessage());
        }

        if (callback != null) {
            callback.applicationLogsSubmitted(201, id);
        }
    }

    @Override
    public UrlResolver getUrlResolver() {
        if (lockstasyAccount != null) {
            Account userAccount = lockstasyAccount.getAccount();
            if (
                    userAccount != null &&
                    userAccount.getServerUrl().equalsIgnoreCase("analytics")
            ) {
                return new AnalyticsUrlResolver();
            }
        }

        return new LockstasyUrlResolver();
    }
}

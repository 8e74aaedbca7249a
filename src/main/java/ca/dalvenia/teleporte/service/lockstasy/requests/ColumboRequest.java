/*
 * Uploads an application log bundle as JSON to the gateway and reports the outcome as a status
 * plus the server-assigned id. Its URL resolver ignores the base URL and joins the inherited
 * gatewayUrl with the resource, so gateway G gives "G/columbo/teleporte_logs".
 */
package ca.dalvenia.teleporte.service.lockstasy.requests;

import ca.dalvenia.teleporte.service.interfaces.UrlResolver;
import ca.dalvenia.teleporte.service.utils.Logger;

import com.android.volley.VolleyError;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ColumboRequest extends LockstasyRequest {
    private Callback callback = null;

    public interface Callback {
        void applicationLogsSubmitted(long status, String identifier);
    }

    public void submitApplicationLogs(JSONObject logs, Callback callback) {
        this.callback = callback;
        post("columbo/teleporte_logs", logs);
    }

    @Override
    protected void onRequestError(VolleyError error) {
        super.onRequestError(error);

        if (this.callback != null) {
            // Uses the inherited networkResponse's HTTP status, or -1 when none was received; the
            // id reported is then "-1".
            long errorCode = networkResponse != null ? networkResponse.statusCode : -1;
            this.callback.applicationLogsSubmitted(errorCode, "-1");
        }
    }

    @Override
    protected void onJsonResponse(JSONObject object) {
        super.onJsonResponse(object);
        String id;

        try {
            // A response without a string "id" is still reported as success, with id "N/A".
            id = object.getString("id");
        } catch (JSONException e) {
            Logger.error(this, "Failed to parse JSON response: %s", e.getMessage());
            id = "N/A";
        }

        if (this.callback != null) {
            this.callback.applicationLogsSubmitted(201, String.valueOf(id));
        }
    }

    @Override
    public UrlResolver getUrlResolver() {
        return new UrlResolver() {
            @Override
            public String resolve(String baseUrl, String resource) {
                return String.format(Locale.US, "%s/%s", ColumboRequest.this.gatewayUrl, resource);
            }
        };
    }
}

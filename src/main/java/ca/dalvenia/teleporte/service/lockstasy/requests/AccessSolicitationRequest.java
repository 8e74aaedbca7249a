/*
 * Submits an access request for a lock to the server and hands the parsed result to a caller's
 * callback. submitAccessSolicitation stores the callback, builds the JSON body from the lock's
 * hardware id and the fingerprints' service UUID and GPS coordinates, then posts it. The inherited
 * request machinery later calls onJsonResponse or onRequestError, and both report to that stored
 * callback.
 */
package ca.dalvenia.teleporte.service.lockstasy.requests;

import ca.dalvenia.teleporte.service.TeleporteFingerprints;
import ca.dalvenia.teleporte.service.locks.Lock;
import ca.dalvenia.teleporte.service.lockstasy.resources.AccessSolicitation;
import ca.dalvenia.teleporte.service.utils.Logger;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

public class AccessSolicitationRequest extends LockstasyRequest {
    private Callback callback = null;

    public interface Callback {
        void requestSubmittedResult(AccessSolicitation accessSolicitation, int status);
    }

    public void submitAccessSolicitation(Lock lock, String sessionFreeIdentifier, String message, Callback callback) {
        // Stored before posting so the response handlers can reach it; a later call on the same
        // instance replaces it.
        this.callback = callback;

        try {
            TeleporteFingerprints tf = lock.getTeleporteFingerprints();

            JSONObject requestJson = new JSONObject();
            requestJson.put("lock_id", lock.getHardwareId());
            requestJson.put("mobile_uuid", tf.getServiceUuid());
            // org.json drops a key whose value is null, so a null location or message leaves that
            // field out of the body.
            requestJson.put("location", tf.getGpsCoordinates());
            requestJson.put("msg", message);

            if (sessionFreeIdentifier != null) {
                requestJson.put("work_session_id", sessionFreeIdentifier);
            }

            // The request body is wrapped in a resource object named "request".
            JSONObject requestResourceJson = new JSONObject();
            requestResourceJson.put("request", requestJson);

            post("access_requests", requestResourceJson);
        } catch (JSONException e) {
            Logger.error(this, "Failed to submit access request %s", e.getMessage());
        }
    }

    @Override
    protected void onRequestError(VolleyError error) {
        super.onRequestError(error);

        if (callback != null) {
            // A failure reports a null solicitation together with the server's status code.
            callback.requestSubmittedResult(null, serverCode());
        }
    }

    @Override
    protected void onJsonResponse(JSONObject object) {
        super.onJsonResponse(object);

        // If no callback then no need to do anything, really.
        if (callback == null) {
            return;
        }

        try {
            // Success always reports 201 rather than serverCode(); a body that
            // AccessSolicitation.fromJson cannot parse is reported instead as null with the
            // server's code.
            callback.requestSubmittedResult(AccessSolicitation.fromJson(object), 201 /*created*/);
        } catch (JSONException e) {
            Logger.error(this, "Failed to parse access request response");
            Logger.error(this, "Error: %s", e.getMessage());
            Logger.error(this, "Object data: %s", object);
            callback.requestSubmittedResult(null, serverCode());
        } catch (ParseException e) {
            Logger.error(this, "Failed to parse access request response");
            Logger.error(this, "Error: %s", e.getMessage());
            Logger.error(this, "Object data: %s", object);
            callback.requestSubmittedResult(null, serverCode());
        }
    }

    @Override
    protected RetryPolicy getRetryPolicy() {
        // Sets a 10-second timeout, zero retries and a backoff multiplier of 1, so a slow request
        // fails once instead of being sent again.
        return new DefaultRetryPolicy(10000, 0, 1);
    }
}

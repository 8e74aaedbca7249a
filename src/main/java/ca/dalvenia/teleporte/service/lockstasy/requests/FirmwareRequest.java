/*
 * Asks the server for a firmware image for a lock, given the version the lock currently runs, and
 * passes the JSON reply or the server status to a ReplyHandler. getFirmware stores the handler and
 * issues a GET. The handler must be set before a response arrives, because neither handler checks
 * it for null.
 */
package ca.dalvenia.teleporte.service.lockstasy.requests;

import ca.dalvenia.teleporte.service.utils.Logger;

import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class FirmwareRequest extends LockstasyRequest {
    private ReplyHandler replyHandler;

    public interface ReplyHandler {
        void onFirmwareDownloaded(JSONObject firmwareObject);
        void onFirmwareDownloadFail(int serverStatusCode);
    }

    public void getFirmware(long hardwareId, String currentVersion, ReplyHandler replyHandler) {
        this.replyHandler = replyHandler;

        getLockFirmware(hardwareId, currentVersion);
    }

    private void getLockFirmware(long hardwareId, String currentVersion) {
        Logger.debug(this, "Trying to format a server request for a firmware image");

        // Hardware ids from 20000 upwards request the firmware of lock 0.
        long lockId = hardwareId >= 20000 ? 0 : hardwareId;

        try {
            // For example, hardware id 20500 with version "1.2" requests
            // "locks/0/firmware?version=1.2", while id 1234 requests
            // "locks/1234/firmware?version=1.2".
            String resource = "locks/" + lockId + "/firmware?version=" + currentVersion;

            Logger.debug(this, "Requesting firmware image: %s for lock: %d",
                currentVersion,
                hardwareId
            );

            get(resource, null);
        } catch (Exception e) {
            // Any exception while forming or issuing the request is only logged, and the handler
            // is not called.
            Logger.error(this, "Error creating request for firmware image download for lock %d error: %s",
                hardwareId, e.getMessage());
        }
    }

    @Override
    protected void onJsonResponse(JSONObject response) {
        super.onJsonResponse(response);
        replyHandler.onFirmwareDownloaded(response);
    }

    @Override
    protected void onRequestError(VolleyError error) {
        Logger.error(this, "Error requesting firmware from server: " + error.getMessage());
        replyHandler.onFirmwareDownloadFail(serverCode());
    }

    @Override
    protected Map<String, String> requestHeaders() {
        // Without a membership, the request carries only an organization-token Authorization
        // header in place of the inherited headers.
        if (twsMembership == null) {
            Map<String, String> headers = new HashMap<>();
            headers.put("AUTHORIZATION", String.format("Token organization_token=%s", "YOUR_ORGANIZATION_TOKEN"));
            return headers;
        } else {
            return super.requestHeaders();
        }
    }
}

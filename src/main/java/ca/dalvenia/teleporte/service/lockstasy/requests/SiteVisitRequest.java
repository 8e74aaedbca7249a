/*
 * Posts a site visit event to the site_visits endpoint and hands the JSON reply, or the failure
 * code, to a ReplyHandler. siteVisitRequest stores the handler first. formatRequest then builds
 * the body and sends it with the visit's own LockstasyAccount.
 */
package ca.dalvenia.teleporte.service.lockstasy.requests;

import ca.dalvenia.teleporte.service.SiteVisit;
import ca.dalvenia.teleporte.service.utils.Logger;
import ca.dalvenia.teleporte.service.utils.Utilities;

import com.android.volley.VolleyError;

import org.json.JSONException;
import org.json.JSONObject;

public class SiteVisitRequest extends LockstasyRequest {

    public interface ReplyHandler {
        void onJsonDownload(JSONObject jsonObject);
        void onJsonDownloadFail(int error);
    }

    /**
     * Both response handlers call this directly, so it must be non-null by the time a reply or
     * error arrives.
     */
    private ReplyHandler replyHandler;

    SiteVisitRequest(NetworkRequestManager manager) {
        super(manager);
    }


    public void siteVisitRequest(SiteVisit siteVisit, String locksmithUuid, ReplyHandler replyHandler) {
        Logger.debug(this, "Received a site visit request %s", siteVisit.toDebugString());

        this.replyHandler = replyHandler;

        formatRequest(siteVisit, locksmithUuid);
    }

    private void formatRequest(SiteVisit siteVisit, String locksmithUuid) {
        JSONObject params = new JSONObject();
        JSONObject payload = new JSONObject();

        try {
            // The visit fields are nested under site_visit, and event_time is converted with
            // Utilities.convertLongToDate. If any put fails, the method logs and returns, so
            // nothing is sent and the handler is never called.
            payload.put("user_id", siteVisit.getUserId());
            payload.put("locksmith_uuid", locksmithUuid);
            payload.put("location", siteVisit.getLocation());
            payload.put("session_id", siteVisit.getSessionUuid());
            payload.put("event_type", siteVisit.getEventType());
            payload.put("event_time", (Utilities.convertLongToDate(siteVisit.getEventTime())));
        } catch (JSONException e) {
            Logger.error(this, "Failed to create json check-in request object");
            return;
        }

        String url;

        try {
            params.put("site_visit", payload);
            url = "site_visits";
        } catch (JSONException e) {
            Logger.error(this, "Failed to create json check-in request object");
            return;
        }

        this.post(siteVisit.getLockstasyAccount(), url, params);
    }

    // ------------------------------------------------------------------------
    // LockstasyRequest implementation

    @Override
    protected void onJsonResponse(JSONObject jsonObject) {
        super.onJsonResponse(jsonObject);
        replyHandler.onJsonDownload(jsonObject);
    }

    @Override
    protected void onRequestError(VolleyError error) {
        super.onRequestError(error);

        // The failure code is taken from serverCode() of the base class after its own error
        // handling has run.
        replyHandler.onJsonDownloadFail(serverCode());
    }
}

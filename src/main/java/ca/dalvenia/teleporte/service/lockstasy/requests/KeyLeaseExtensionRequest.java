/*
 * Asks the server to extend the lease of a set of keys and passes back either the returned JSON
 * array of keys or the failure status.
 */
package ca.dalvenia.teleporte.service.lockstasy.requests;

import ca.dalvenia.teleporte.service.utils.Logger;

import com.android.volley.VolleyError;

import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

public class KeyLeaseExtensionRequest extends LockstasyRequest {
    // The request callback.
    private ReplyHandler replyHandler = null;

    public interface ReplyHandler {
        void onKeysDownloaded(JSONArray keys);
        void onKeysDownloadFail(int statusCode);
    }

    public void extendLease(List<String> keyIds, ReplyHandler replyHandler) {
        this.replyHandler = replyHandler;

        // Ids ["a","b"] give "keys/extend_lease?page_size=2&id=[a,b]", so page_size matches the id
        // count and one page can hold every requested key; an empty list gives page_size=0&id=[].
        String resource = String.format(Locale.US, "keys/extend_lease?page_size=%d&id=[%s]", keyIds.size(), String.join(",", keyIds));

        getArray(resource, null);
    }

    @Override
    protected void onRequestError(VolleyError error) {
        super.onRequestError(error);
        Logger.error(this, "Got error for key request: %s", error.getMessage());

        if (this.replyHandler != null) {
            this.replyHandler.onKeysDownloadFail(serverCode());
        }
    }

    @Override
    protected void onJsonResponse(JSONArray array) {
        super.onJsonResponse(array);
        // Unlike the error path, this does not check for a null handler, so extendLease must have
        // set one.
        replyHandler.onKeysDownloaded(array);
    }
}

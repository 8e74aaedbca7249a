/*
 * Downloads the user's keys page by page, optionally limited to those updated after a sync marker.
 * getKeys resets to page 1 and fetches. Each response reads the inherited pagination's next_page
 * into nextPage and tells the handler whether more pages exist. Calling getNextKeys then fetches
 * that page with the same filter.
 */
package ca.dalvenia.teleporte.service.lockstasy.requests;

import ca.dalvenia.teleporte.service.utils.Logger;

import com.android.volley.VolleyError;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KeyRequest extends LockstasyRequest {
    // The request callback.
    private ReplyHandler replyHandler = null;
    private int nextPage = 1;
    private String lastSynced = null;

    public interface ReplyHandler {
        void onKeysDownloaded(JSONArray keys, boolean hasMorePages);
        void onKeysDownloadFail(int statusCode);
    }

    public void getKeys(String lastSynced, ReplyHandler replyHandler) {
        this.replyHandler = replyHandler;
        // Must be non-null: an empty string requests all keys, and any other value adds
        // updated_after.
        this.lastSynced = lastSynced;
        this.nextPage = 1;
        getNextKeys();
    }

    public void getNextKeys() {
        // Number of keys requested per page.
        int pageSize = 100;

        String resource = String.format(Locale.US, "keys/my_keys?page_size=%d&page=%d", pageSize, nextPage);


        if (!this.lastSynced.isEmpty()) {
            // For example, page 3 with marker T gives
            // "keys/my_keys?page_size=100&page=3&updated_after=T".
            resource = String.format(Locale.US, "keys/my_keys?page_size=%d&page=%d&updated_after=%s", pageSize, nextPage, lastSynced);
        }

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

        boolean hasMorePages = false;

        // This means we must retrieve multiple pages of keys.
        if (pagination != null && pagination.has("next_page")) {
            Logger.verbose(this, "Response pagination: " + pagination);

            try {
                nextPage = pagination.getInt("next_page");
                hasMorePages = true;
            } catch (JSONException ex) {
                Logger.error(this, "Failed to extract next page from pagination header");
                Logger.error(this, "Pagination: " + pagination.toString());
                Logger.error(this, ex.getMessage());
            }
        }

        // The handler must be set through getKeys, because this path does not check it for null.
        replyHandler.onKeysDownloaded(array, hasMorePages);
    }
}

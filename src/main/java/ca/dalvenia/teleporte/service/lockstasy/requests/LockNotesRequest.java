/*
 * Submits a lock note to the server as a POST to notes/ and reports the outcome to a ReplyHandler.
 * submitLockNotes stores the handler before building the body, and formatParams wraps the note's
 * fields in an object under the key note. The request uses a shorter, single-attempt retry policy,
 * and both the success and the error callbacks forward straight to the handler.
 */
package ca.dalvenia.teleporte.service.lockstasy.requests;

import ca.dalvenia.teleporte.service.LockNote;
import ca.dalvenia.teleporte.service.utils.Logger;
import ca.dalvenia.teleporte.service.utils.Utilities;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;

import org.json.JSONException;
import org.json.JSONObject;

public class LockNotesRequest
    extends LockstasyRequest
{
    // ---------------------------------------------------------------------------------------------
    // region Interface
    // ---------------------------------------------------------------------------------------------

    public interface ReplyHandler
    {
        void onNotesUploaded(JSONObject jsonObject);
        void onNotesUploadedFail(VolleyError error);
    }

    // endregion

    private ReplyHandler replyHandler;

    public void submitLockNotes(LockNote notes,
                                ReplyHandler replyHandler)
    {
        // The handler is set before the post is issued, because either response callback
        // dereferences it.
        this.replyHandler = replyHandler;

        submitNotes(notes);
    }

    private void submitNotes(LockNote notes)
    {
        JSONObject jsonParams = formatParams(notes);

        if (jsonParams != null)
        {
            post("notes/", jsonParams);
        }
        else
        {
            // When formatting fails, no request is sent and the handler is never called.
            Logger.error(this, "Unable to send notes post");
        }
    }

    private JSONObject formatParams(LockNote notes)
    {
        JSONObject innerParams = new JSONObject();
        JSONObject outerParams = new JSONObject();

        try
        {
            innerParams.put("uuid", notes.getUuid());
            innerParams.put("lock_id", notes.getHardwareId());
            innerParams.put("user_id", notes.getUserId());
            innerParams.put("locksmith_uuid", notes.getLocksmithUuid());
            innerParams.put("location", notes.getLocation());
            innerParams.put("message", notes.getMessage());
            innerParams.put("photo", notes.getPhoto());
            // getTakenAt is divided by 1000 before Utilities.longTimeToString formats it, so
            // 1,700,000,000,000 becomes 1,700,000,000.
            innerParams.put("taken_at", Utilities.longTimeToString(notes.getTakenAt() / 1000));

            // work_session_id is left out entirely when it is null or empty, rather than sent
            // blank.
            if (notes.getWorkSessionId() != null && !notes.getWorkSessionId().isEmpty())
                innerParams.put("work_session_id", notes.getWorkSessionId());

            // The body ends up as one object under the note key, holding uuid, lock_id, user_id,
            // locksmith_uuid, location, message, photo, taken_at and, when present,
            // work_session_id.
            outerParams.put("note", innerParams);

            return outerParams;
        }
        catch (JSONException e)
        {
            Logger.error(this,
                         "Failed to format parameters for notes post : %s",
                         e.getMessage());

            return null;
        }
    }

    @Override
    protected RetryPolicy getRetryPolicy()
    {
        // Sets a 10,000 ms timeout with zero retries and a backoff multiplier of 1. A slow upload
        // therefore fails after one 10-second attempt instead of the base class's 30 seconds.
        return new DefaultRetryPolicy(10000, 0, 1f);
    }

    @Override
    protected void onJsonResponse(JSONObject jsonObject)
    {
        super.onJsonResponse(jsonObject);

        replyHandler.onNotesUploaded(jsonObject);
    }

    @Override
    protected void onRequestError(VolleyError error)
    {
        Logger.error(this, "Error submitting notes to server: " + error.getMessage());

        replyHandler.onNotesUploadedFail(error);
    }
}

/*
 * Holds one access request by a requestor for a lock and converts it to and from JSON. fromJson
 * reads the numeric fields and created_at as required keys and the membership and work session ids
 * as optional ones, and toJson writes them back under the same keys. As a WorkSessionEvent it can
 * be stamped with the current work session id, which toJson includes only when that id is
 * non-empty.
 */
package ca.dalvenia.teleporte.service.lockstasy.resources;

import ca.dalvenia.teleporte.service.WorkSession;
import ca.dalvenia.teleporte.service.interfaces.WorkSessionEvent;
import ca.dalvenia.teleporte.service.utils.Logger;
import ca.dalvenia.teleporte.service.utils.Utilities;

import java.text.ParseException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class AccessSolicitation implements WorkSessionEvent {
    private long id = -1;
    private long requestorId = -1;
    private long lockId = -1;
    private long status = -1;
    /**
     * Defaults to the moment of construction, so an object that never gets setCreatedAt reports
     * that time.
     */
    private Date createdAt = new Date();
    private String membershipId = "";
    private String workSessionId = "";

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getMembershipId() {
        return membershipId;
    }

    public void setMembershipId(String membershipId) {
        this.membershipId = membershipId;
    }

    public long getRequestorId() {
        return requestorId;
    }

    public void setRequestorId(long userId) {
        this.requestorId = userId;
    }

    public long getLockId() {
        return lockId;
    }

    public void setLockId(long lockId) {
        this.lockId = lockId;
    }

    public long getStatus() {
        return status;
    }

    public void setStatus(long status) {
        this.status = status;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    /**
     * Milliseconds since the epoch; toJson divides this by 1000 and drops the sub-second part, so
     * 1700000000999 is written as second 1700000000.
     */
    public long getCreatedTime() {
        return createdAt.getTime();
    }

    /**
     * Takes seconds, not milliseconds: 1700000000 becomes a Date at 1700000000000 ms.
     */
    public void setCreatedAt(long createdAt) {
        this.createdAt = new Date(createdAt * 1000);
    }

    public void setWorkSessionId(String id) {
        workSessionId = id;
    }

    public String getWorkSessionId() {
        return workSessionId;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("id", id);
            json.put("requestor_id", requestorId);
            json.put("lock_id", lockId);
            json.put("status", status);
            // Written in the UTC text form that fromJson parses.
            json.put("created_at", Utilities.longTimeToString(getCreatedTime() / 1000));
            json.put("membership_id", membershipId);

            if (!workSessionId.isEmpty()) {
                json.put("work_session_id", workSessionId);
            }
        } catch (JSONException ex) {
            Logger.error(this, "Failed to convert to json");
        }

        return json;
    }

    public static AccessSolicitation fromJson(JSONObject json) throws JSONException, ParseException {
        AccessSolicitation solicitation = new AccessSolicitation();
        // getLong and getString throw JSONException when a key is missing, so id, requestor_id,
        // lock_id, status and created_at must all be present.
        solicitation.setId(json.getLong("id"));
        solicitation.setRequestorId(json.getLong("requestor_id"));
        solicitation.setLockId(json.getLong("lock_id"));
        solicitation.setStatus(json.getLong("status"));
        solicitation.setCreatedAt(Utilities.logTimeFromString(json.getString("created_at")));

        // Optional keys: when absent, the fields keep their empty-string defaults.
        if (json.has("membership_id")) {
            solicitation.setMembershipId(json.getString("membership_id"));
        }

        if (json.has("work_session_id")) {
            solicitation.setWorkSessionId(json.getString("work_session_id"));
        }

        return solicitation;
    }


    @Override
    public void decorate(WorkSession workSession) {
        // Only a started and active session stamps its id; otherwise any earlier id, or the empty
        // default, stays.
        if (workSession.getStartedAtTime() > 0 && workSession.isActive()) {
            workSessionId = workSession.getSessionId();
        }
    }

    @Override
    public String getEventMembershipId() {
        return membershipId;
    }
}

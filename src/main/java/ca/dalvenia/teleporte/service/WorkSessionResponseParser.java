/*
 * Turns one JSON work session reply into a WorkSession through its Builder. Every key is optional,
 * and a missing key leaves the Builder's default. Any JSON type error or time parse error discards
 * the whole session, logs the error and returns null instead of a partial object.
 */
package ca.dalvenia.teleporte.service;

import ca.dalvenia.teleporte.service.utils.Logger;
import ca.dalvenia.teleporte.service.utils.Utilities;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

public class WorkSessionResponseParser {
    /**
     * For example, if Utilities.logTimeFromString returns 1500 for started_at_time, the session
     * stores 1500000.
     */
    public static WorkSession parse(JSONObject woResponseHash){
        WorkSession.Builder builder = new WorkSession.Builder();

        try {

            if (woResponseHash.has("id")) {
                builder.setSessionId(woResponseHash.getString("id"));
            }
            if (woResponseHash.has("membership_id")) {
                builder.setMembershipId(woResponseHash.getString("membership_id"));
            }
            if (woResponseHash.has("started_at_time")) {
                // The 1000L literal makes the multiplication long, so large second counts do not
                // overflow int.
                builder.setStartedAtTime(Utilities.logTimeFromString(woResponseHash.getString("started_at_time"))*1000L);
            }
            if (woResponseHash.has("started_at_location")) {
                // The location must be a JSON object; a plain string value throws JSONException
                // and the parse returns null.
                builder.setStartedAtLocation(woResponseHash.getJSONObject("started_at_location").toString());
            }

            if (woResponseHash.has("ended_at_time")) {
                builder.setEndedAtTime(Utilities.logTimeFromString(woResponseHash.getString("ended_at_time"))*1000L);
            }
            if (woResponseHash.has("ended_at_location")) {
                builder.setEndedAtLocation(woResponseHash.getJSONObject("ended_at_location").toString());
            }
            if (woResponseHash.has("wstl")) {
                // getInt requires the value to fit an int before it is widened for setWstl.
                builder.setWstl(woResponseHash.getInt("wstl"));
            }
            if (woResponseHash.has("comments")) {
                builder.setComments(woResponseHash.getString("comments"));
            }
            if (woResponseHash.has("close_confirmed")) {
                builder.setCloseConfirmed(woResponseHash.getBoolean("close_confirmed"));
            }
            // tenantName, autoSuspend and isActive are not read from the reply, so they keep the
            // defaults null, false and false.
            if (woResponseHash.has("locksmith_uuid")){
                builder.setLocksmithId(woResponseHash.getString("locksmith_uuid"));
            }

            return builder.build();

        } catch (JSONException e){
            Logger.error(WorkSessionResponseParser.class, "Failed to parse json: %s", e.getMessage());
        } catch (ParseException e ){
            Logger.error(WorkSessionResponseParser.class, "Failed to parse time: %s", e.getMessage());
        }
        // Reached only after one of the caught exceptions.
        return null;
    }
}

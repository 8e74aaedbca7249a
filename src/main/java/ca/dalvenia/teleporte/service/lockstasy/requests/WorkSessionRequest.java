/*
 * Sends work-session requests and hands each reply to a ReplyHandler. Starting a session posts its
 * start fields wrapped under "session", ending one puts end fields to the session's own path,
 * end-as-create posts start and end fields together, and a get lists the membership's open
 * sessions. Each public method stores its handler first. A body builder that hits a JSONException
 * returns an empty object, and the caller then logs and sends nothing, so the handler is not
 * called.
 */
package ca.dalvenia.teleporte.service.lockstasy.requests;

import ca.dalvenia.teleporte.service.WorkSession;
import ca.dalvenia.teleporte.service.utils.Logger;
import ca.dalvenia.teleporte.service.utils.Utilities;

import com.android.volley.VolleyError;

import org.json.JSONException;
import org.json.JSONObject;

public class WorkSessionRequest extends LockstasyRequest
{
    public interface ReplyHandler
    {
        /**
         * responseCode comes from serverCode(), letting the caller branch on the HTTP status as
         * well as the body.
         */
        void onSuccess( JSONObject response,
                        int responseCode );

        void onFailure( VolleyError volleyError );
    }

    private ReplyHandler replyHandler;

    public void startWorkSessionRequest( WorkSession session,
                                         ReplyHandler replyHandler )
    {
        this.replyHandler = replyHandler;

        JSONObject jsonPackage = getStartedJson( session );
        // An empty object is the builders' failure signal; a successful start body always has the
        // "session" key.
        if ( jsonPackage.length() > 0 )
        {
            Logger.debug( this, "Sending request to start work session for: %s", session.toDebugString() );
            post( "public/work_sessions", jsonPackage );
        }
        else
        {
            Logger.error( this, "Unable to submit a request to start a work session" );
            Logger.debug( this, session.toDebugString() );
        }
    }

    public void endWorkSessionRequest( WorkSession session,
                                       ReplyHandler replyHandler )
    {
        this.replyHandler = replyHandler;

        JSONObject jsonPackage = getEndedJson( session );
        if ( jsonPackage.length() > 0 )
        {
            Logger.debug( this, "Sending request to end work session for: %s", session.toDebugString() );
            // Session id "abc" gives "public/work_sessions/abc". This body is sent unwrapped, not
            // under "session".
            put( "public/work_sessions/" + session.getSessionId(), jsonPackage );
        }
        else
        {
            Logger.error( this, "Unable to submit a request to end a work session" );
            Logger.debug( this, session.toDebugString() );
        }
    }

    /**
     * Records a finished session in one POST carrying both start and end fields, in the same
     * wrapper as a start.
     */
    public void endWorkSessionAsCreate( WorkSession session,
                                        ReplyHandler replyHandler )
    {
        this.replyHandler = replyHandler;

        JSONObject jsonPackage = getEndedAsCreateJson( session );
        if ( jsonPackage.length() > 0 )
        {
            post( "public/work_sessions", jsonPackage );
        }
        else
        {
            Logger.error( this, "Unable to submit a request to end a work session as a create request" );
            Logger.debug( this, session.toDebugString() );
        }
    }

    public void getActiveWorkSessions( ReplyHandler replyHandler )
    {
        this.replyHandler = replyHandler;

        // Needs twsMembership, which is set only through the factory's two-argument create.
        // Membership id 7 gives "public/users/7/work_sessions?open=true".
        Logger.debug( this, "Sending request for active work sessions for %s", twsMembership.toDebugString() );
        get( "public/users/" + twsMembership.getId() + "/work_sessions?open=true", null );
    }

    @Override
    protected void onJsonResponse( JSONObject response )
    {
        // One handler field serves all four calls, so a reply goes to whichever handler the latest
        // call stored.
        replyHandler.onSuccess( response, serverCode() );
    }

    @Override
    protected void onRequestError( VolleyError volleyError )
    {
        replyHandler.onFailure( volleyError );
    }

    private JSONObject getStartedJson( WorkSession session )
    {
        JSONObject json = new JSONObject();
        JSONObject wrapper = new JSONObject();
        try
        {
            json.put( "session_id", session.getSessionId() );
            json.put( "membership_id", session.getMembershipId() );
            json.put( "locksmith_id", session.getLocksmithId() );
            // Milliseconds become whole seconds before formatting: 90500 gives 90.
            json.put( "started_at_time", Utilities.longTimeToString( session.getStartedAtTime() / 1000 ) );
            json.put( "started_at_location", session.getStartedAtLocation() );
            json.put( "wstl", session.getWstl() );

            wrapper.put("session", json);
        }
        catch ( JSONException jsonEx )
        {
            Logger.error( this, "Failed to format json for work session start" );
            // A fresh empty wrapper replaces the old one, so the caller's length check sees zero
            // and no request is sent.
            wrapper = new JSONObject();
        }

        return wrapper;
    }

    private JSONObject getEndedJson( WorkSession session )
    {
        JSONObject json = new JSONObject();
        try
        {
            json.put( "close_confirmed", session.isCloseConfirmed() );
            json.put( "ended_at_time", Utilities.longTimeToString( session.getEndedAtTime() / 1000 ) );
            json.put( "ended_at_location", session.getEndedAtLocation() );

            // comments is left out when it is null or empty.
            if ( session.getComments() != null && !session.getComments().isEmpty() )
                json.put( "comments", session.getComments() );
        }
        catch ( JSONException jsonEx )
        {
            Logger.error( this, "Failed to format json for work session end" );
            // Resetting to empty makes endWorkSessionRequest send nothing. Without it, a partial
            // body holding only close_confirmed would pass its length check.
            json = new JSONObject();
        }

        return json;
    }

    private JSONObject getEndedAsCreateJson( WorkSession session )
    {
        JSONObject json = new JSONObject();
        JSONObject wrapper = new JSONObject();
        try
        {
            json.put( "session_id", session.getSessionId() );
            json.put( "membership_id", session.getMembershipId() );
            json.put( "locksmith_id", session.getLocksmithId() );
            json.put( "started_at_time", Utilities.longTimeToString( session.getStartedAtTime() / 1000 ) );
            json.put( "started_at_location", session.getStartedAtLocation() );
            json.put( "wstl", session.getWstl() );
            // The end fields match getEndedJson's, so this one body equals a start body plus an
            // end body.
            json.put( "close_confirmed", session.isCloseConfirmed() );
            json.put( "ended_at_time", Utilities.longTimeToString( session.getEndedAtTime() / 1000 ) );
            json.put( "ended_at_location", session.getEndedAtLocation() );

            if ( session.getComments() != null && !session.getComments().isEmpty() )
                json.put( "comments", session.getComments() );

            wrapper.put("session", json);
        }
        catch ( JSONException jsonEx )
        {
            Logger.error( this, "Failed to format json for work session start" );
            wrapper = new JSONObject();
        }

        return wrapper;
    }
}

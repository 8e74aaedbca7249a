/*
 * Posts one lock's real-time status to "locks/<hardware id>/field_updates" and forwards the
 * server's reply or error to a ReplyHandler. submitRealTimeStatus stores the handler, then builds
 * the body. If building fails, nothing is sent and the handler hears nothing.
 */
package ca.dalvenia.teleporte.service.lockstasy.requests;

import ca.dalvenia.teleporte.service.RealTimeStatus;
import ca.dalvenia.teleporte.service.utils.Logger;
import ca.dalvenia.teleporte.service.utils.Utilities;

import com.android.volley.VolleyError;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class RealTimeStatusRequest extends LockstasyRequest
{
    public interface ReplyHandler
    {
        void onStatusUploaded( JSONObject response );

        void onStatusUploadFail( VolleyError error );
    }

    private ReplyHandler replyHandler;

    public void submitRealTimeStatus( RealTimeStatus status,
                                      ReplyHandler replyHandler )
    {
        this.replyHandler = replyHandler;
        submitStatus( status );
    }

    private void submitStatus( RealTimeStatus status )
    {
        JSONObject jsonPackage = createJsonPackage( status );
        if ( jsonPackage != null )
        {
            // Hardware id 1234 gives "locks/1234/field_updates".
            post( String.format( Locale.US, "locks/%d/field_updates", status.getHardwareId() ),
                  jsonPackage );
        }
        else
        {
            Logger.error( this, "Cannot submit real time status update for lock %d", status.getHardwareId() );
        }
    }

    /**
     * Returns null on any JSONException so submitStatus can skip the post. Because org.json's put
     * drops a key whose value is null, a missing trusted time leaves "trusted_time" out of the
     * body.
     */
    private JSONObject createJsonPackage( RealTimeStatus status )
    {
        JSONObject json = new JSONObject();

        try
        {
            json.put( "lock_id", status.getHardwareId() );
            json.put( "update_type", status.getStatusType() );
            json.put( "teleporte_fingerprints", status.getFingerprints() );
            json.put( "raw_data", status.getRawData() );

            String trustedTimeString = getTrustedTime( status );
            json.put( "trusted_time", trustedTimeString );

            // work_session_id is sent only when the status has a non-empty membership id.
            if ( status.getMembershipId() != null && !status.getMembershipId().isEmpty() )
                json.put( "work_session_id", status.getWorkSessionId() );
        }
        catch ( JSONException jsonEx )
        {
            Logger.error( this, "Failed to create json package : %s", jsonEx.getMessage() );
            json = null;
        }

        return json;
    }

    /**
     * Milliseconds are divided by 1000 before formatting, dropping the remainder: 12345 becomes 12
     * seconds. Zero or negative means no trusted time and yields null.
     */
    private String getTrustedTime( RealTimeStatus status )
    {
        // Valid trusted time should be set, the number value should be different than 0 (time stamp epoch)
        return status.getTrustedTime() > 0 ? Utilities.longTimeToString( status.getTrustedTime() / 1000 ) : null;
    }

    @Override
    protected void onJsonResponse( JSONObject response )
    {
        super.onJsonResponse( response );
        // Uses the handler stored by submitRealTimeStatus, which must be non-null here and in
        // onRequestError.
        replyHandler.onStatusUploaded( response );
    }

    @Override
    protected void onRequestError( VolleyError volleyError )
    {
        super.onRequestError( volleyError );
        replyHandler.onStatusUploadFail( volleyError );
    }
}

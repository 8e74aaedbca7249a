/*
 * Uploads one embedded lock log to the server and reports the outcome through a stored callback.
 * pushLog wraps the log's JSON under a "log" key and posts it to "lock_logs". The inherited
 * response hooks then give the callback one of three things: the log parsed from the reply on
 * success, the server's own copy on a 409 conflict, or null on other errors. A second pushLog
 * before the reply arrives replaces the stored callback.
 */
package ca.dalvenia.teleporte.service.lockstasy.requests;

import ca.dalvenia.teleporte.service.logs.EmbeddedLog;
import ca.dalvenia.teleporte.service.utils.Logger;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;

import java.text.ParseException;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class LogRequest extends LockstasyRequest
{
    public interface Callback
    {
        void logPushedResult( EmbeddedLog log );
    }

    private Callback callback = null;

    public void pushLog( final EmbeddedLog log,
                         final Callback callback )
    {
        // A null log returns before the callback is stored, so that callback is not invoked.
        if ( log == null )
            return;

        this.callback = callback;

        // For a log whose toJsonString() gives {"id":5}, the body becomes {"log":{"id":5}}.
        String jsonTemplate = "{\"log\":%s}";
        String jsonString = String.format( Locale.US, jsonTemplate, log.toJsonString() );

        Logger.debug( this, "Pushing log: %s", jsonString );

        try
        {
            // The text is parsed back into the JSONObject that post takes. If the log's text isn't
            // valid JSON, the error is logged, nothing is sent and the callback isn't called.
            JSONObject json = new JSONObject( jsonString );
            post( "lock_logs", json );
        }
        catch ( JSONException jsonEx )
        {
            Logger.error( this, "Failed to convert log to JSON params" );
            Logger.error( this, jsonEx.getMessage() );
        }
    }

    @Override
    protected void onJsonResponse( JSONObject response )
    {
        super.onJsonResponse( response );
        if ( callback == null )
            return;

        try
        {
            // When the reply can't be parsed into a log, the callback is not called and the raw
            // reply is logged instead.
            callback.logPushedResult( EmbeddedLog.fromJSON( response ) );
        }
        catch ( JSONException | ParseException ex )
        {
            Logger.error( this, "Failed to parse log response" );
            Logger.error( this, ex.getMessage() );

            if ( response != null )
                Logger.error( this, response.toString() );
        }
    }

    @Override
    protected void onRequestError( VolleyError error )
    {
        super.onRequestError( error );
        if ( callback == null )
            return;

        NetworkResponse response = networkResponse;
        // 409 Conflict: the server already holds this log
        if ( response != null && response.statusCode == 409 )
        {
            // On 409 the body carries the log the server already has. It is decoded with the
            // platform default charset and handed to the callback like a success, so a duplicate
            // push still yields a log.
            String logString = new String( networkResponse.data );
            Logger.warn( this, "The lock log is already on the server" );
            Logger.debug( this, "\t" + logString );

            try
            {
                callback.logPushedResult( EmbeddedLog.fromJSON( logString ) );
            }
            catch ( JSONException | ParseException ex )
            {
                Logger.error( this, "Failed to parse log response" );
                Logger.error( this, ex.getMessage() );
            }
        }
        else
        {
            Logger.warn( this, "Got an unexpected error after pushing a log. Is the server reachable?" );
            // Any other error, including one with no network response, reports null.
            callback.logPushedResult( null );
        }
    }
}

/*
 * Fetches the server's time from the "time" endpoint. It passes the JSON reply, or the status code
 * from serverCode() on failure, to the callback stored by getServerTime; with a null callback both
 * outcomes are dropped.
 */
package ca.dalvenia.teleporte.service.lockstasy.requests;

import com.android.volley.VolleyError;

import org.json.JSONObject;

public class ServerTimeRequest extends LockstasyRequest
{
    public interface Callback
    {
        void onSuccess( JSONObject serverTime );
        void onError( int statusCode );
    }

    private Callback callback = null;

    /**
     * Calling again before the reply arrives replaces the stored callback.
     */
    public void getServerTime( final Callback callback )
    {
        this.callback = callback;
        get( "time", null );
    }

    @Override
    protected void onJsonResponse( JSONObject response )
    {
        super.onJsonResponse( response );
        notifySuccess( response );
    }

    @Override
    protected void onRequestError( VolleyError error )
    {
        super.onRequestError( error );
        notifyFailed( serverCode() );
    }

    private void notifySuccess( JSONObject serverTime )
    {
        if ( callback != null )
            callback.onSuccess( serverTime );
    }

    private void notifyFailed( int statusCode )
    {
        if ( callback != null )
            callback.onError( statusCode );
    }
}

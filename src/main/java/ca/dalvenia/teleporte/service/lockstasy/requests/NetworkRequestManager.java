/*
 * Holds the Volley request queue that requests share and submits requests to it, each tagged with
 * a caller-given id. When no queue is supplied, one is built over an HTTP stack whose connections
 * don't follow redirects. A 3xx reply therefore reaches Volley as the response instead of being
 * followed to another URL.
 */
package ca.dalvenia.teleporte.service.lockstasy.requests;

import android.content.Context;

import ca.dalvenia.teleporte.service.utils.Logger;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class NetworkRequestManager
{
    Context ctx = null;
    RequestQueue requestQueue = null;

    public NetworkRequestManager( Context context )
    {
        this( context, null );
    }

    /**
     * A non-null queue is used as given; null builds the default queue below.
     */
    public NetworkRequestManager( Context context,
                                  RequestQueue requestQueue )
    {
        this.ctx = context;

        if ( requestQueue == null )
        {
            HurlStack httpStack = new HurlStack()
            {
                @Override
                protected HttpURLConnection createConnection( URL url )
                        throws IOException
                {
                    HttpURLConnection connection = super.createConnection( url );
                    connection.setInstanceFollowRedirects( false );
                    return connection;
                }
            };

            this.requestQueue = Volley.newRequestQueue( context, httpStack );
        }
        else
        {
            this.requestQueue = requestQueue;
        }
    }

    public <T> void performRequest( Request<T> netRequest,
                                    String requestId )
    {
        Logger.debug( this, "Performing request. Id=%s. Url=%s ", requestId, netRequest.getUrl() );
        // The tag is what Volley's RequestQueue.cancelAll(tag) matches, so requests can be
        // cancelled by this id.
        netRequest.setTag( requestId );
        requestQueue.add( netRequest );
    }
}

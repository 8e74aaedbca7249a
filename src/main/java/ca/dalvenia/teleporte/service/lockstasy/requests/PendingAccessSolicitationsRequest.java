/*
 * Downloads pending access solicitations for the membership's tenant user, 50 per page, filtered
 * by requestor id and status 0. getPendingRequests stores the handler and restarts at page 1. Each
 * reply reads the inherited pagination object, records its "next_page", and tells the handler
 * whether another page exists; the caller then calls getNextPendingRequests to fetch it. Errors go
 * to the handler's failure method.
 */
package ca.dalvenia.teleporte.service.lockstasy.requests;

import ca.dalvenia.teleporte.service.utils.Logger;

import com.android.volley.VolleyError;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

public class PendingAccessSolicitationsRequest extends LockstasyRequest
{
    public interface ReplyHandler
    {
        void onPendingRequestDownloaded( JSONArray downloadedRequests,
                                         boolean nextPageAvailable );

        void onPendingRequestDownloadFail();
    }

    private ReplyHandler replyHandler = null;
    private int nextPage = 1;

    public void getPendingRequests( final ReplyHandler replyHandler )
    {
        this.replyHandler = replyHandler;
        nextPage = 1;
        getNextPendingRequests();
    }

    /**
     * Needs twsMembership set through the factory's two-argument create. It also needs a handler
     * stored by getPendingRequests, since every reply is delivered to it.
     */
    public void getNextPendingRequests()
    {
        try
        {
            int membershipAccountId = twsMembership.getTenantUserId();
            // For tenant user id 42 the filter is {"requestor_id":42,"status":0}. It is encoded to
            // %7B%22requestor_id%22%3A42%2C%22status%22%3A0%7D and sent as
            // access_requests?page=1&page_size=50&filter=...
            String filterJson = String.format( Locale.US,
                                               "{\"requestor_id\":%d,\"status\":0}",
                                               membershipAccountId );
            String encodedFilterJson = URLEncoder.encode( filterJson, "UTF-8" );

            String url = String.format( Locale.US,
                                        "access_requests?page=%d&page_size=%d&filter=%s",
                                        this.nextPage,
                                        50,
                                        encodedFilterJson );

            getArray( url, null );
        }
        catch ( UnsupportedEncodingException usEx )
        {
            Logger.error( this, "Failed to build key request params" );
            Logger.error( this, usEx.getMessage() );
        }
    }

    @Override
    protected void onRequestError( VolleyError volleyError )
    {
        super.onRequestError( volleyError );
        Logger.error( this, "Got error for pending requests" );

        if ( replyHandler != null )
            replyHandler.onPendingRequestDownloadFail();
    }

    @Override
    protected void onJsonResponse( JSONArray response )
    {
        super.onJsonResponse( response );

        boolean nextPageAvailable = false;

        // No pagination, or pagination without a "next_page" key, marks the last page.
        if ( pagination == null || !pagination.has( "next_page" ) )
        {
            Logger.debug( this,
                          "Downloaded all pending requests for membership: %s",
                          twsMembership.getLoggingIdentifier() );
        }
        else
        {
            Logger.verbose( this, "Response pagination: " + pagination );
            nextPageAvailable = true;

            try
            {
                // With pagination {"next_page":3}, the next getNextPendingRequests asks for
                // page=3.
                nextPage = pagination.getInt( "next_page" );
            }
            catch ( JSONException ex )
            {
                // A non-integer next_page reports no further pages and leaves nextPage unchanged.
                nextPageAvailable = false;
                Logger.error( this, "Failed to extract next page from pagination header" );
                Logger.error( this, "Pagination: " + pagination.toString() );
                Logger.error( this, ex.getMessage() );
            }
        }

        replyHandler.onPendingRequestDownloaded( response, nextPageAvailable );
    }
}

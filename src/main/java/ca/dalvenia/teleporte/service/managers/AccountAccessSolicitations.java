/*
 * Keeps one membership's access solicitations, both in memory and in persistence, and sends new
 * solicitations to the server. Each refresh first reloads the stored list and then downloads the
 * server's pending solicitations, which replace the cache once the last page arrives. A successful
 * submission is appended to the cache and stored right away, so it can be found by hardware id
 * before the next refresh. Lookups only read the in-memory list, so they see nothing until init or
 * refresh has run restore.
 */
package ca.dalvenia.teleporte.service.managers;

import ca.dalvenia.teleporte.service.TwsMembership;
import ca.dalvenia.teleporte.service.enums.AccessRequestResponseFromServer;
import ca.dalvenia.teleporte.service.locks.Lock;
import ca.dalvenia.teleporte.service.lockstasy.requests.AccessSolicitationRequest;
import ca.dalvenia.teleporte.service.lockstasy.requests.PendingAccessSolicitationsRequest;
import ca.dalvenia.teleporte.service.lockstasy.requests.RequestFactory;
import ca.dalvenia.teleporte.service.lockstasy.resources.AccessSolicitation;
import ca.dalvenia.teleporte.service.persistence.Persistence;
import ca.dalvenia.teleporte.service.persistence.PersistenceException;
import ca.dalvenia.teleporte.service.utils.Logger;

import java.text.ParseException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountAccessSolicitations
{
    /**
     * In-memory cache of solicitations for this membership; restore replaces the whole list, while
     * updateCache and solicitAccess change it in place.
     */
    private ArrayList<AccessSolicitation> solicitations = new ArrayList<>();

    private final TwsMembership twsMembership;
    private final Persistence persistence;
    private final PendingAccessSolicitationsRequest pendingAccessSolicitationsRequest;
    private final AccessSolicitationRequest accessSolicitationRequest;

    public AccountAccessSolicitations( TwsMembership twsMembership, Persistence persistence, RequestFactory requestFactory)
    {
        this.twsMembership = twsMembership;
        this.persistence = persistence;

        // Both requests are bound to this membership at construction, so each instance talks to
        // the server for one membership only; the casts assume the factory returns the matching
        // request type for each Type.
        this.pendingAccessSolicitationsRequest = (PendingAccessSolicitationsRequest) requestFactory.create( RequestFactory.Type.PENDING_ACCESS_SOLICITATIONS, twsMembership );
        this.accessSolicitationRequest = (AccessSolicitationRequest) requestFactory.create( RequestFactory.Type.ACCESS_SOLICITATION, twsMembership );
    }

    public TwsMembership getTwsMembership()
    {
        return twsMembership;
    }


    public boolean clear()
    {
        // Persistence is cleared first; if it throws, the in-memory list is left as it was and
        // false tells the caller nothing was removed.
        try
        {
            persistence.clearAccessSolicitations( twsMembership );
            solicitations.clear();
            return true;
        }
        catch ( PersistenceException e )
        {
            Logger.error( this, "Failed to remove access solicitations for membership: %s", twsMembership.getLoggingIdentifier() );
            Logger.error( this, "Error: %s", e.getMessage() );
            return false;
        }
    }


    public void init()
    {
        refresh();
    }


    /**
     * Restores before synchronizing so that the stored list can be looked up while the server
     * download is still under way, or after it fails.
     */
    public void refresh()
    {
        restore();
        synchronize();

    }


    private void restore()
    {
        try
        {
            // On a PersistenceException the assignment does not happen, so the previous list stays
            // in place.
            solicitations = persistence.getStoredAccessSolicitation( twsMembership );
            Logger.debug( this, "Restored %d solicitations for membership: %s", solicitations.size(), twsMembership.getLoggingIdentifier() );
        }
        catch ( PersistenceException e )
        {
            Logger.error( this, "Cannot restore pending requests: %s", e.getMessage() );
        }
    }


    private void updateCache( ArrayList<AccessSolicitation> newSolicitations )
    {
        try
        {
            // The stored and cached lists are replaced as a whole rather than merged, so
            // solicitations the server no longer reports as pending drop out; for example, cached
            // ids 5 and 7 and a download holding only 7 leave just 7.
            persistence.clearAccessSolicitations( twsMembership );
            solicitations.clear();

            solicitations.addAll( newSolicitations );
            persistence.storeAccessSolicitations( solicitations );
            Logger.debug( this, "Updated solicitations count: %s", solicitations.size() );
        }
        catch ( PersistenceException e )
        {
            Logger.error( this, "Failed to update pending request cache: %s", e.getMessage() );
        }
    }


    private void synchronize()
    {
        // Accumulates solicitations over every page delivered to the handler below; it is only
        // committed to the cache when a page reports no more.
        final ArrayList<AccessSolicitation> newSolicitations = new ArrayList<>();

        pendingAccessSolicitationsRequest.getPendingRequests( new PendingAccessSolicitationsRequest.ReplyHandler()
        {
            @Override
            public void onPendingRequestDownloaded( JSONArray requests, boolean moreRequests )
            {
                for ( int i = 0; i < requests.length(); i++ )
                {
                    try
                    {
                        // An entry that cannot be read or parsed is logged and skipped, and the
                        // rest of the page is still kept.
                        JSONObject jsonRequest = requests.getJSONObject( i );
                        Logger.debug( this, "Downloaded pending request: %s", jsonRequest );

                        AccessSolicitation solicitation = AccessSolicitation.fromJson( jsonRequest );

                        // Tag the solicitation with this membership's id
                        solicitation.setMembershipId( getTwsMembership().getId() );
                        newSolicitations.add( solicitation );
                    }
                    catch ( JSONException | ParseException e )
                    {
                        Logger.error( this, "Problems in downloading pending requests" );
                        Logger.error( this, e.getMessage() );
                    }
                }

                if ( moreRequests )
                {
                    // Asks for the next page instead of committing, so a partial download never
                    // replaces the cache.
                    pendingAccessSolicitationsRequest.getNextPendingRequests();
                }
                else
                {
                    Logger.debug( this, "Downloaded all pending request accesses for membership: %s", twsMembership.getLoggingIdentifier() );
                    updateCache( newSolicitations );
                }
            }


            @Override
            public void onPendingRequestDownloadFail()
            {
                // On failure the cache is not touched and keeps the list loaded by restore.
                Logger.error( this, "Failed to download pending request accesses for membership: %s", twsMembership.getLoggingIdentifier() );
            }
        } );
    }


    /**
     * Returns the first cached solicitation whose lock id equals the given hardware id, or null if
     * there is none.
     */
    public AccessSolicitation getRequestAccessForHardwareId( long hardwareId )
    {
        for ( AccessSolicitation accessSolicitation : solicitations )
        {
            if ( accessSolicitation.getLockId() == hardwareId ) return accessSolicitation;
        }
        return null;
    }


    public AccessSolicitation getRequestAccessForLock( Lock lock )
    {
        if ( lock != null )
        {
            return getRequestAccessForHardwareId( lock.getHardwareId() );
        }
        else
        {
            return null;
        }
    }


    public void solicitAccess( Lock lock, String workSessionId, String reason, final Callback solicitationCallback )
    {
        Logger.debug( this, "Submitting access request for: %s", lock.getLoggingIdentifier() );

        // Send request to server
        accessSolicitationRequest.submitAccessSolicitation( lock, workSessionId, reason, new AccessSolicitationRequest.Callback()
        {
            @Override
            public void requestSubmittedResult( AccessSolicitation submitted, int resultCode )
            {
                AccessRequestResponseFromServer result;
                // 201 is the HTTP Created status; any other code, or a null body, is reported as
                // FAILED.
                if ( resultCode == 201 && submitted != null )
                {
                    // This is a new request that is likely pending - we'll update the pending request cache and return the solicitation
                    result = AccessRequestResponseFromServer.CREATED;

                    try
                    {
                        Logger.debug( this, "Access solicitation created: %s", submitted.toJson() );
                        // Sets the membership id on the new solicitation, the same way downloaded
                        // ones are set, before it is stored and cached.
                        submitted.setMembershipId( twsMembership.getId() );

                        // If storing throws, the solicitation is not added to the list, yet the
                        // result stays CREATED because the server did accept it.
                        persistence.storeAccessSolicitation( submitted );
                        solicitations.add( submitted );
                    }
                    catch ( PersistenceException e )
                    {
                        Logger.error( this, "Failed to save newly submitted request access. Error: %s", e.getMessage() );
                    }
                }
                else
                {
                    result = AccessRequestResponseFromServer.FAILED;
                    Logger.error( this, "Failed to submit request. Error: %d", resultCode );
                }

                if ( solicitationCallback != null )
                {
                    // The submitted solicitation is passed even on failure, so it may be null.
                    solicitationCallback.solicitationResult( result, submitted );
                }
            }
        } );
    }


    public interface Callback
    {
        void solicitationResult( AccessRequestResponseFromServer result, AccessSolicitation accessSolicitation );
    }
}

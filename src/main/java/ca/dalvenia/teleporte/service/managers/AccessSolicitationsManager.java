package ca.dalvenia.teleporte.service.managers;

import ca.dalvenia.teleporte.service.PeriodicReminder;
import ca.dalvenia.teleporte.service.TwsAccount;
import ca.dalvenia.teleporte.service.TwsMembership;
import ca.dalvenia.teleporte.service.User;
import ca.dalvenia.teleporte.service.WorkSession;
import ca.dalvenia.teleporte.service.enums.AccessRequestStatus;
import ca.dalvenia.teleporte.service.interfaces.PeriodicReminderHandler;
import ca.dalvenia.teleporte.service.interfaces.ResourceManager;
import ca.dalvenia.teleporte.service.interfaces.TwsMembershipConsentObserver;
import ca.dalvenia.teleporte.service.locks.Lock;
import ca.dalvenia.teleporte.service.lockstasy.requests.RequestFactory;
import ca.dalvenia.teleporte.service.lockstasy.resources.AccessSolicitation;
import ca.dalvenia.teleporte.service.persistence.Persistence;
import ca.dalvenia.teleporte.service.persistence.PersistenceException;
import ca.dalvenia.teleporte.service.utils.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Iterator;

/**
 * API for requesting access to a lock. Access solicitations are kept per membership, and a periodic reminder is used to refresh
 * the pending requests from the server.
 */

public class AccessSolicitationsManager implements
        ResourceManager,
        PeriodicReminderHandler,
        TwsMembershipConsentObserver
{
    /**
     * One entry per membership that has access solicitations set up. Loops over it hold its lock,
     * because the synchronized wrapper does not guard iteration.
     */
    private final List<AccountAccessSolicitations> accountAccessSolicitations = Collections.synchronizedList( new ArrayList<>() );
    private final User user;
    private final Persistence persistence;
    private final RequestFactory requestFactory;
    private PeriodicReminder periodicReminder;
    private WorkSessionManager workSessionManager;


    /**
     * Builds the manager.
     *
     * @param user           The current user on the machine
     * @param persistence    The persistence class to get and store information on the device
     * @param requestFactory Factory that creates the requests sent to the server
     */

    AccessSolicitationsManager( User user, Persistence persistence, RequestFactory requestFactory )
    {
        this.user = user;
        this.persistence = persistence;
        this.requestFactory = requestFactory;
    }


    /**
     * Inits the access solicitations for every active membership with key requests enabled, then prunes the stored
     * solicitations of memberships that are no longer usable.
     *
     * @param workSessionManager The work session manager that will allow access to any work sessions
     */

    public void init( WorkSessionManager workSessionManager )
    {
        // Kept before the account check so that requestAccess can still look up work sessions
        // after an early return.
        this.workSessionManager = workSessionManager;

        TwsAccount twsAccount = user.getTwsAccount();
        if ( twsAccount == null )
        {
            Logger.error( this, "Cannot init AccessSolicitationsManager. Null account" );
            return;
        }

        List<TwsMembership> twsMemberships = twsAccount.getActiveMemberships();
        for ( TwsMembership membership : twsMemberships )
        {
            // Only memberships whose tenant has key requests enabled get solicitations at startup.
            if ( membership.getTenantFeatures().keyRequestsEnabled() )
                setupAccessSolicitations( membership );
        }

        try
        {
            // Stored solicitations of memberships outside the usable set are dropped. A failure
            // here is only logged and does not undo the setup above.
            persistence.pruneAccessSolicitations( twsAccount.getUsableTwsMembershipIds() );
        }
        catch ( PersistenceException e )
        {
            Logger.error( this, "Failed to prune access solicitations" );
        }

    }


    /**
     * Refreshes the requests for pending unlock requests so the request's status is always known
     */

    public void refresh()
    {
        synchronized ( accountAccessSolicitations )
        {
            // Each entry's refresh reloads from storage and then asks the server again. This runs
            // while the list lock is held.
            for ( AccountAccessSolicitations accessSolicitations : accountAccessSolicitations )
            {
                accessSolicitations.refresh();
            }
        }
    }


    /**
     * Clears any pending request cache and removes every stored request.
     */

    public void clearSolicitations()
    {
        synchronized ( accountAccessSolicitations )
        {
            // Removal goes through the iterator so the loop does not throw
            // ConcurrentModificationException. An entry is removed even when its clear() fails to
            // wipe storage.
            for ( Iterator<AccountAccessSolicitations> it = accountAccessSolicitations.iterator(); it.hasNext(); )
            {
                AccountAccessSolicitations accessSolicitations = it.next();
                accessSolicitations.clear();
                it.remove();
            }
        }
    }


    private void setupAccessSolicitations( TwsMembership membership )
    {
        synchronized ( accountAccessSolicitations )
        {
            AccountAccessSolicitations accessSolicitations = new AccountAccessSolicitations( membership, persistence, requestFactory );
            // init() runs before the entry is added, so lookups never see an entry that has not
            // loaded its cache.
            accessSolicitations.init();
            accountAccessSolicitations.add( accessSolicitations );
        }
    }


    private AccountAccessSolicitations getAccessSolicitations( TwsMembership membership )
    {
        synchronized ( accountAccessSolicitations )
        {
            if ( membership != null )
            {
                for ( AccountAccessSolicitations accessSolicitations : accountAccessSolicitations )
                {
                    // Membership ids are compared case-insensitively. The first match wins.
                    if ( accessSolicitations.getTwsMembership().getId().equalsIgnoreCase( membership.getId() ) ) return accessSolicitations;
                }
                return null;
            }
            else
                return null;
        }
    }


    /**
     * Check if a lock already has a pending request or if its eligible for one
     *
     * @param lock     Is the lock to create request for
     * @param callback Is the callback
     */

    public void getRequestStatusForLock( Lock lock, Callback callback )
    {
        AccessSolicitation accessSolicitation = null;
        synchronized ( accountAccessSolicitations )
        {
            for ( AccountAccessSolicitations accessSolicitations : accountAccessSolicitations )
            {
                // Every membership is searched by the lock's hardware id. A null lock matches
                // nothing here, so it reaches the LOCK_IS_NULL branch below.
                accessSolicitation = accessSolicitations.getRequestAccessForLock( lock );
                if ( accessSolicitation != null ) break; // We found it.
            }
        }

        AccessRequestStatus accessRequestStatus;
        if ( accessSolicitation == null )
        {
            if ( lock == null )
            {
                // The lock can be null from the caller
                Logger.error( this, "The lock is null, cannot request access" );
                accessRequestStatus = AccessRequestStatus.LOCK_IS_NULL;
            }
            else
            {
                // Just make sure the lock is owned by the user
                TwsMembership twsMembership = lock.getTwsMembership();
                List<TwsMembership> twsMemberships = user.getTwsAccount().getTwsMemberships();
                // Relies on TwsMembership equality against all of the account's memberships, not
                // just the active ones.
                if ( !twsMemberships.contains( twsMembership ) )
                {
                    Logger.error( this, "The lock doesn't belong to a user organization" );
                    accessRequestStatus = AccessRequestStatus.USER_NOT_IN_ORGANIZATION;
                }
                else
                {
                    Logger.debug( this, "Everything is fine, the request can be created" );
                    accessRequestStatus = AccessRequestStatus.CAN_BE_CREATED;
                }
            }
        }
        else
        {
            Logger.error( this, "The request is already pending" );
            accessRequestStatus = AccessRequestStatus.ALREADY_PENDING;
        }

        if ( callback != null )
        {
            // The solicitation is non-null only when the status is ALREADY_PENDING.
            callback.requestResult( accessRequestStatus, accessSolicitation );
        }
    }


    /**
     * A true result only means the request was handed off. The server's answer comes later through
     * the callback. False means the lock is null or its membership has no solicitations set up.
     */
    public boolean requestAccess( Lock lock, String reason, AccountAccessSolicitations.Callback callback )
    {
        if ( lock == null )
        {
            // The lock can be null from the caller
            Logger.error( this, "The lock is null, cannot request access" );
            return false;
        }

        AccountAccessSolicitations accessSolicitations = getAccessSolicitations( lock.getTwsMembership() );
        if ( accessSolicitations != null )
        {
            Logger.debug( this, "Everything is fine, let's try to create a request" );
            WorkSession workSession = workSessionManager.getWorkSession( lock.getTwsMembership() );
            // The session id is null when the membership has no work session.
            accessSolicitations.solicitAccess( lock, ( workSession != null ? workSession.getSessionId() : null ), reason, callback );
            return true;
        }
        else
        {
            Logger.error( this, "Cannot find access solicitations" );
            return false;
        }
    }


    /**
     * Sets the reminder used to refresh the pending requests
     *
     * @param periodicReminder Is the reminder
     */

    public void setReminder( PeriodicReminder periodicReminder )
    {
        // Just remove handler in case this is called twice
        if ( this.periodicReminder != null )
        {
            // The previous reminder is stopped and detached so it stops calling onReminder on this
            // manager.
            this.periodicReminder.stop();
            this.periodicReminder.setHandler( null );
        }

        // The new reminder must be non-null. It is started right away, so refreshes begin as soon
        // as this call returns.
        this.periodicReminder = periodicReminder;
        this.periodicReminder.setHandler( this );
        this.periodicReminder.start();
    }

    //************************************************************
    // region PeriodicReminderHandler implementation
    //************************************************************

    @Override
    public void onReminder()
    {
        // Refresh the pending request cache of every membership
        refresh();
    }

    // endregion


    @Override
    public void membershipConsented( TwsMembership membership, boolean success, int resultCode )
    {
        if ( success )
        {
            Logger.debug( this, "Setting up access solicitations for membership %s since member consented", membership.getTenantUserId() );
            // Unlike init, this path does not check whether key requests are enabled for the
            // tenant.
            setupAccessSolicitations( membership );
        }
        else
        {
            Logger.debug( this, "Not setting up access solicitations for membership %s as posting the consent failed", membership.getTenantUserId() );
        }
    }

    /**
     * Callback to get request result
     */

    public interface Callback
    {
        /**
         * Called with the request status of a lock
         *
         * @param result Is the request status
         * @param accessSolicitation Is the pending solicitation, or null if there is none
         */

        public void requestResult( AccessRequestStatus result, AccessSolicitation accessSolicitation );
    }
}

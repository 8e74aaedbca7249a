/*
 * Keeps one KeyChain per usable membership of the user's account, creates and destroys them as
 * memberships appear, disappear or are consented to, and republishes what happens through one
 * event stream. Every keychain's update stream is routed into updated(), which folds the updates
 * into a single started/finished state with a counter, so that observers get UPDATE_STARTED and
 * UPDATE_FINISHED only at the edges. restore builds chains from the account and prunes stored
 * keys, and init reconciles the chain list against the account's current memberships before
 * refreshing every chain. The keychain list is a synchronized list, and most compound operations
 * lock on it.
 */
package ca.dalvenia.teleporte.service.managers;

import ca.dalvenia.teleporte.service.KeyChain;
import ca.dalvenia.teleporte.service.KeyValidator;
import ca.dalvenia.teleporte.service.TwsAccount;
import ca.dalvenia.teleporte.service.TwsMembership;
import ca.dalvenia.teleporte.service.User;
import ca.dalvenia.teleporte.service.interfaces.ResourceManager;
import ca.dalvenia.teleporte.service.interfaces.TwsMembershipConsentObserver;
import ca.dalvenia.teleporte.service.lockstasy.requests.RequestFactory;
import ca.dalvenia.teleporte.service.persistence.Persistence;
import ca.dalvenia.teleporte.service.persistence.PersistenceException;
import ca.dalvenia.teleporte.service.utils.Logger;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The keychain manager is responsible for managing keychains. It will handle the updates and removal.
 */

public class KeyChainManager implements
        ResourceManager,
        TwsMembershipConsentObserver
{
    private final List<KeyChain> keyChains = Collections.synchronizedList( new ArrayList<KeyChain>() );
    private final User user;
    private final Persistence persistence;
    private final RequestFactory requestFactory;
    private final KeyValidator keyValidator;
    private final RealTimeClockManager rtcManager;
    /**
     * Combined update state of all keychains: 0 means no update seen yet, 1 means an update with
     * more to come, 2 means a complete update.
     */
    private int currentUpdateState = 0;
    /**
     * Count of started-but-unfinished updates; isUpdating reads it, and events fire only when it
     * moves between 0 and 1.
     */
    private int keyChainUpdatesCounter = 0;
    /**
     * A PublishSubject only delivers to observers already subscribed, so events emitted before
     * someone subscribes are not replayed.
     */
    private final PublishSubject<Event> subject = PublishSubject.create();
    /**
     * Holds the subscriptions to each keychain's update stream; restore clears it before building
     * chains again.
     */
    private CompositeDisposable disposable = new CompositeDisposable();


    KeyChainManager( User user, Persistence persistence, RequestFactory requestFactory,
                     KeyValidator keyValidator, RealTimeClockManager rtcManager )
    {
        this.user = user;
        this.persistence = persistence;
        this.requestFactory = requestFactory;
        this.keyValidator = keyValidator;
        this.rtcManager = rtcManager;
    }


    public void restore()
    {
        Logger.debug( this, "Restoring key chains");
        // Clearing disposes the existing subscriptions to keychain updates; the keychain list
        // itself is not emptied here.
        disposable.clear();

        TwsAccount twsAccount = user.getTwsAccount();

        if ( twsAccount == null || twsAccount.isDisabled() )
        {
            Logger.info( this, "No keys can be restored since there are no enabled accounts" );
            return;
        }

        List<TwsMembership> memberships = twsAccount.getTwsMemberships();
        for ( TwsMembership membership : memberships )
        {
            if ( membership.isActive() )
            {
                setupAccountKeyChain( membership );
            }
        }

        try
        {
            // Removes stored keys of memberships that are no longer usable; a failure is only
            // logged, and RESTORED is still emitted.
            persistence.pruneKeys( twsAccount.getUsableTwsMembershipIds() );
        }
        catch ( PersistenceException e )
        {
            Logger.error( this, "Failed to prune existing keychains" );
        }

        subject.onNext( new Event( Event.Type.RESTORED ) );
    }


    public void init()
    {
        pruneKeyChains();
        refresh();
    }


    /**
     * Reconciles chains against the account. Example: chains exist for A and B, and the account
     * has A and C active and not device-locked; C gets a new chain and B's chain is destroyed. A
     * device-locked membership is treated like an inactive one, so its chain is destroyed.
     */
    private void pruneKeyChains()
    {
        List<String> accessMembershipIds = new ArrayList<>();
        for ( KeyChain keyChain : keyChains )
        {
            TwsMembership membership = keyChain.getTwsMembership();
            accessMembershipIds.add( membership.getId() );
        }

        List<String> userMembershipIds = new ArrayList<>();

        List<TwsMembership> twsMemberships = user.getTwsAccount().getTwsMemberships();
        for ( TwsMembership membership : twsMemberships )
        {
            if ( !membership.isActive() ) continue;
            if ( membership.isDeviceLocked() )
            {
                continue;
            }
            String membershipId = membership.getId();
            userMembershipIds.add( membershipId );
            if ( !accessMembershipIds.contains( membershipId ) )
            {
                Logger.info( this, "New keychain was added for a new membership %s", membership.getLoggingIdentifier() );
                setupAccountKeyChain( membership );
            }
        }

        for ( String accessMembershipId : accessMembershipIds )
        {
            if ( !userMembershipIds.contains( accessMembershipId ) )
            {
                KeyChain keyChain = getKeyChain( accessMembershipId );
                Logger.info( this, "Lost keychain for membership %s", keyChain.getTwsMembership().getLoggingIdentifier() );
                destroyKeyChain( keyChain );
            }
        }
    }


    private void setupAccountKeyChain( TwsMembership membership )
    {
        Logger.debug( this, "Setting up keychain for %s", membership.getLoggingIdentifier() );

        synchronized ( keyChains )
        {
            KeyChain keyChain =
                    new KeyChain.Builder( membership, persistence, requestFactory, keyValidator, rtcManager ).build();
            // Subscribes before initialize so that any update the chain emits while initializing
            // reaches updated().
            disposable.add( keyChain.observe().subscribe( this::updated ) );

            keyChain.initialize();
            keyChains.add( keyChain );

            subject.onNext( new Event( Event.Type.KEY_CHAIN_ADDED, keyChain ) );
        }
    }


    public void refresh()
    {
        synchronized ( keyChains )
        {
            for ( KeyChain keyChain : keyChains )
            {
                // Chains already synchronizing are skipped so that a refresh does not start a
                // second sync on the same chain.
                if ( !keyChain.isSynchronizing() ) keyChain.refresh();
            }
        }
    }


    public void destroyAllKeyChains()
    {
        synchronized ( keyChains )
        {
            for ( KeyChain keyChain : keyChains )
            {
                keyChain.destroy();
                subject.onNext( new Event( Event.Type.KEY_CHAIN_REMOVED, keyChain ) );
            }
        }
        // Cleared after the loop, because removing entries while iterating with the for-each loop
        // would throw ConcurrentModificationException.
        keyChains.clear();
    }


    public void destroyKeyChain( KeyChain keyChain )
    {
        keyChain.destroy();
        // The removal event is emitted while the chain is still in the list, and the chain is
        // removed afterwards.
        subject.onNext( new Event( Event.Type.KEY_CHAIN_REMOVED, keyChain ) );
        keyChains.remove( keyChain );
    }


    public void updateKeyChain()
    {
        this.refresh();
    }


    public KeyChain getKeyChain( TwsMembership membership )
    {
        synchronized ( keyChains )
        {
            KeyChain keyChain = null;
            for ( KeyChain candidate : keyChains )
            {
                // Membership ids are compared without regard to case; the first match wins, and
                // null is returned if none matches.
                if ( candidate.getTwsMembership().getId().equalsIgnoreCase( membership.getId() ) )
                {
                    keyChain = candidate;
                    break;
                }
            }
            return keyChain;
        }
    }


    public KeyChain getKeyChain( String membershipId )
    {
        synchronized ( keyChains )
        {
            KeyChain keyChain = null;
            for ( KeyChain candidate : keyChains )
            {
                if ( candidate.getTwsMembership().getId().equalsIgnoreCase( membershipId ) )
                {
                    keyChain = candidate;
                    break;
                }
            }
            return keyChain;
        }
    }


    public KeyChain getKeyChain( long hardwareId )
    {
        synchronized ( keyChains )
        {
            KeyChain keyChain = null;
            for ( KeyChain candidate : keyChains )
            {
                // Returns the first chain that holds a key for the hardware id, or null if no
                // chain does.
                if ( candidate.getKeyForHardwareId( hardwareId ) != null )
                {
                    keyChain = candidate;
                    break;
                }
            }

            return keyChain;
        }
    }


    public List<KeyChain> getKeyChains()
    {
        // Returns the live synchronized list; callers iterating it must synchronize on it, as
        // Collections.synchronizedList requires.
        return keyChains;
    }


    public KeyValidator getKeyValidator()
    {
        return keyValidator;
    }


    @Override
    public void membershipConsented( TwsMembership membership, boolean success, int resultCode )
    {
        if ( success )
        {
            // User has accepted a new tenant, so, lets try get a key chain for them
            Logger.debug( this, "Setting up the keychain for membership %s now that user has consented to it",
                          membership.getTenantUserId() );
            setupAccountKeyChain( membership );
            // The chain was just initialized by setupAccountKeyChain and is looked up again by
            // membership so that an immediate refresh is requested.
            KeyChain keyChain = getKeyChain( membership );
            keyChain.refresh();
        }
        else
        {
            Logger.debug( this, "Not setting up the keychain for membership %s as posting the consent failed",
                          membership.getTenantUserId() );
        }
    }


    public boolean isUpdating()
    {
        return keyChainUpdatesCounter > 0;
    }


    public Observable<Event> observe()
    {
        // hide() keeps observers from casting the stream back to the subject and emitting into it.
        return subject.hide();
    }


    private void keyChainUpdateStateChanged( boolean updating )
    {
        if ( updating )
        {
            keyChainUpdatesCounter++;

            if ( keyChainUpdatesCounter == 1 )
                subject.onNext( new Event( Event.Type.UPDATE_STARTED ) );
        }
        else
        {
            keyChainUpdatesCounter--;

            if ( keyChainUpdatesCounter == 0 )
                subject.onNext( new Event( Event.Type.UPDATE_FINISHED ) );
        }
    }


    private void setCurrentUpdateState( int updateState )
    {
        if ( currentUpdateState != updateState )
        {
            // One state is shared by every keychain, so updates from different chains overwrite
            // each other; a first complete update coming from state 0 has no started count to
            // undo, so it is skipped.
            boolean wasSeen = currentUpdateState != 0;
            this.currentUpdateState = updateState;
            // Example: from state 0, an update with more to come moves the state to 1 and the
            // counter from 0 to 1, which emits UPDATE_STARTED. A later complete update moves the
            // state to 2 and the counter back to 0, which emits UPDATE_FINISHED. Repeated updates
            // with the same state change nothing. A complete first update from state 0 changes
            // no counter.
            if ( wasSeen || updateState == 1 ) keyChainUpdateStateChanged( updateState == 1 );
        }
    }


    public void updated( KeyChain.KeyChainUpdate update )
    {
        // Maps an update with more to come to state 1 and a final update to state 2.
        setCurrentUpdateState( update.isThereMore() ? 1 : 2 );
    }


    /**
     * Manager event carrying a type and, for KEY_CHAIN_ADDED and KEY_CHAIN_REMOVED, the affected
     * keychain; the other types are built with a null keychain.
     */
    public static class Event
    {
        public enum Type
        {
            RESTORED, KEY_CHAIN_ADDED, KEY_CHAIN_REMOVED, UPDATE_STARTED, UPDATE_FINISHED,
        }

        private final Type type;
        private final KeyChain keyChain;


        public Event( Type type, KeyChain keyChain )
        {
            this.type = type;
            this.keyChain = keyChain;
        }


        public Event( Type type )
        {
            this.type = type;
            this.keyChain = null;
        }


        public Type getType()
        {
            return type;
        }


        public KeyChain getKeyChain()
        {
            return keyChain;
        }

    }
}

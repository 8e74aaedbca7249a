/*
 * Builds a new request object for a Type and configures it before use. Every request from one
 * factory shares the factory's single NetworkRequestManager, and so one Volley queue. Each request
 * also receives the current token, the gateway URL and environment suffix from the configurations,
 * the environment and an optional membership. The token is read at create time, so setTwsToken
 * must come before create for a request to carry it; replacing the token later doesn't change
 * requests already built.
 */
package ca.dalvenia.teleporte.service.lockstasy.requests;

import android.content.Context;

import ca.dalvenia.teleporte.service.TeleporteConfigurations;
import ca.dalvenia.teleporte.service.TeleporteEnvironment;
import ca.dalvenia.teleporte.service.TwsMembership;
import ca.dalvenia.teleporte.service.TwsToken;
import ca.dalvenia.teleporte.service.utils.Logger;

public class RequestFactory
{
    /**
     * ACCOUNT is the only value without a case in create, so it falls to the default branch and
     * yields null.
     */
    public enum Type { ACCOUNT, KEYS, LOGS, LOCK_DEPOT, LOCK_DEPOT_UPLOAD_CERT, LOCK_DEPOT_LATENCY_TEST,
                       ACCESS_SOLICITATION, PENDING_ACCESS_SOLICITATIONS, COLUMBO, SERVER_TIME, VICINITY_KEYS,
                       FIRMWARE, LOCK_SETUP, NOTES, REAL_TIME_STATUS, TPG_GATEWAY, MEMBERSHIP_CONSENT,
                       WORK_SESSION, KEY_LEASE_EXTENSION}

    private final NetworkRequestManager networkRequestManager;
    private final TeleporteConfigurations configurations;
    private final TeleporteEnvironment environment;
    /**
     * Null until setTwsToken is called.
     */
    private TwsToken twsToken;

    public RequestFactory( Context context,
                           TeleporteConfigurations teleporteConfigs,
                           TeleporteEnvironment teleporteEnvironment )
    {
        networkRequestManager = new NetworkRequestManager( context );
        configurations = teleporteConfigs;
        environment = teleporteEnvironment;
    }

    /**
     * Passes a null membership. Requests that read twsMembership, such as pending solicitations or
     * active work sessions, need the two-argument form.
     */
    public LockstasyRequest create( final Type type )
    {
        return create( type, null );
    }

    /**
     * Returns a new instance typed as the base class, so callers cast to the concrete class to
     * reach its methods. A null type throws NullPointerException from the enum switch.
     */
    public LockstasyRequest create( final Type type,
                                    final TwsMembership membership )
    {
        LockstasyRequest request = null;

        switch ( type )
        {
            case KEYS:
                request = new KeyRequest();
                break;

            case LOCK_DEPOT:
                request = new LockDepotRequest();
                break;

            case LOGS:
                request = new LogRequest();
                break;

            case COLUMBO:
                request = new ColumboRequest();
                break;

            case PENDING_ACCESS_SOLICITATIONS:
                request = new PendingAccessSolicitationsRequest();
                break;

            case ACCESS_SOLICITATION:
                request = new AccessSolicitationRequest();
                break;

            case SERVER_TIME:
                request = new ServerTimeRequest();
                break;

            case VICINITY_KEYS:
                request = new KeyRequestForLockInVicinity();
                break;

            case FIRMWARE:
                request = new FirmwareRequest();
                break;

            case LOCK_SETUP:
                request = new LockSetupRequest();
                break;

            case NOTES:
                request = new LockNotesRequest();
                break;

            case REAL_TIME_STATUS:
                request = new RealTimeStatusRequest();
                break;

            case TPG_GATEWAY:
                request = new GatewayRequest();
                break;

            case MEMBERSHIP_CONSENT:
                request = new ConsentRequest();
                break;

            case LOCK_DEPOT_UPLOAD_CERT:
                request = new LockDepotUploadLockCertRequest();
                break;

            case LOCK_DEPOT_LATENCY_TEST:
                request = new LockDepotLatencyTestRequest();
                break;

            case WORK_SESSION:
                request = new WorkSessionRequest();
                break;

            case KEY_LEASE_EXTENSION:
                request = new KeyLeaseExtensionRequest();
                break;

            default:
                Logger.error( this, "Could not create request of type: " + type );
        }

        // Only a created request is configured; for an unmatched type the error is logged and null
        // is returned.
        if ( request != null )
        {
            request.setNetworkRequestManager( networkRequestManager );
            request.setTwsToken( twsToken );
            request.setGatewayUrl( configurations.getGatewayUrl() );
            request.setGatewayEnvironmentSuffix( configurations.getGatewayEnvironment() );
            request.setEnvironment( environment );
            request.setTwsMembership( membership );
        }

        return request;
    }

    public void setTwsToken( TwsToken twsToken )
    {
        this.twsToken = twsToken;
    }
}

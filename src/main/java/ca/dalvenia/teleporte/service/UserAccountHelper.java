/*
 * Runs account operations against the gateway and reports each outcome to an
 * AuthenticationCallback as a single integer. Each operation makes a new request object from the
 * injected RequestFactory, starts it asynchronously and passes the server code to the caller's
 * callback. authenticate and extendToken also update the given TwsAccount in place from the reply
 * through handleGatewaySessionResult before calling back. A reply that cannot be parsed is
 * reported as -1. recordLockstasyVisit sends one request per membership and only logs what
 * happens.
 */
package ca.dalvenia.teleporte.service;

import ca.dalvenia.teleporte.service.lockstasy.requests.ConsentRequest;
import ca.dalvenia.teleporte.service.lockstasy.requests.GatewayRequest;
import ca.dalvenia.teleporte.service.lockstasy.requests.RequestFactory;
import ca.dalvenia.teleporte.service.lockstasy.resources.Serializer;
import ca.dalvenia.teleporte.service.utils.Logger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserAccountHelper {

	/**
	 * Gets the server code on success or error, or -1 when authenticate or extendToken could not
	 * apply a successful reply.
	 */
	public interface AuthenticationCallback {

		void onResult( int result );

	}

	private final RequestFactory requestFactory;


	/**
	 * Package-private, so the helper is built inside this package and every request it sends comes
	 * from this factory.
	 */
	UserAccountHelper( RequestFactory requestFactory ) {

		this.requestFactory = requestFactory;

	}





	/**
	 * Starts a gateway session with the given parameters and, on success, refreshes the account
	 * from the reply before reporting the code; this path catches any Exception while applying the
	 * reply.
	 */
	public void authenticate( final TwsAccount account,
							  JSONObject authenticationParams,
							  final AuthenticationCallback callback )
	{
		// The null second argument creates the request without a membership, unlike
		// recordLockstasyVisit, which binds each request to one.
		GatewayRequest request = (GatewayRequest) requestFactory.create( RequestFactory.Type.TPG_GATEWAY, null );
		request.setTwsAccount(account);
		request.createSession( authenticationParams, new GatewayRequest.Callback() {
			@Override
			public void onSuccess( int code, JSONObject response ) {

				try {
					Logger.debug( this, "User gateway session creation results are in" );
					// The account is updated before the callback runs, so code reacting to the
					// result already sees the new token, profile fields and memberships.
					handleGatewaySessionResult( account, response );
					callback.onResult( code );
				}
				catch( Exception e ) {
					Logger.error(this, "Failed to parse authentication reply.");
					Logger.error(this, e.getMessage());
					// -1 reports a local failure to apply the reply instead of the server code.
					callback.onResult(-1);
				}

			}

			@Override
			public void onError( int code ) {

				callback.onResult( code );
			}
		} );
	}

	/**
	 * Same reply handling as authenticate but through extendSession; only JSONException is caught
	 * here, so other runtime exceptions raised while applying the reply are not turned into -1.
	 */
	public void extendToken( final TwsAccount account,
							  JSONObject authenticationParams,
							  final AuthenticationCallback callback )
	{
		GatewayRequest request = (GatewayRequest) requestFactory.create( RequestFactory.Type.TPG_GATEWAY, null );
		request.setTwsAccount(account);
		request.extendSession( authenticationParams, new GatewayRequest.Callback() {

			@Override
			public void onSuccess( int code, JSONObject response ) {

				try {
					Logger.debug( this, "User gateway session extension results are in" );
					handleGatewaySessionResult( account, response );
					callback.onResult( code );
				} catch ( JSONException e ) {
					Logger.error( this, "Failed to get new user token: %s", e.getMessage() );
					callback.onResult( -1 );
				}

			}

			@Override
			public void onError( int code ) {

				// Errors go through handleGatewaySessionError, which passes the code on unchanged.
				handleGatewaySessionError( code, callback );
			}
		} );

	}





	/**
	 * Uses the one-argument factory call; the reply body is ignored and only the code reaches the
	 * caller.
	 */
	public void membershipConsent( TwsMembership membership, final AuthenticationCallback callback )
	{
		ConsentRequest request = (ConsentRequest) requestFactory.create( RequestFactory.Type.MEMBERSHIP_CONSENT );
		request.consentToMembership( membership, new ConsentRequest.Callback() {
			@Override
			public void onSuccess( int code, JSONObject response ) {

				callback.onResult( code );
			}

			@Override
			public void onError( int code ) {

				callback.onResult( code );
			}
		} );
	}





	/**
	 * The account is handed to reset directly instead of through setTwsAccount.
	 */
	public void reset( TwsAccount account, final AuthenticationCallback callback )
	{
		GatewayRequest request = (GatewayRequest) requestFactory.create( RequestFactory.Type.TPG_GATEWAY, null );
		request.reset( account, new GatewayRequest.Callback() {
			@Override
			public void onSuccess( int code, JSONObject response ) {

				callback.onResult( code );
			}

			@Override
			public void onError( int code ) {

				callback.onResult( code );
			}
		} );
	}





	/**
	 * Only the email, password and token of the intent data are sent.
	 */
	public void recoverAccount( AccountIntentData intentData, final AuthenticationCallback callback )
	{
		GatewayRequest request = (GatewayRequest) requestFactory.create( RequestFactory.Type.TPG_GATEWAY, null );
		request.recover( intentData.email, intentData.password, intentData.token,
						 new GatewayRequest.Callback() {

			@Override
			public void onSuccess( int code, JSONObject response ) {

				callback.onResult( code );
			}

			@Override
			public void onError( int code ) {

				callback.onResult( code );
			}
		} );
	}





	/**
	 * The whole intent data object is passed to activate.
	 */
	public void activateAccount( AccountIntentData intentData, final AuthenticationCallback callback )
	{
		GatewayRequest request = (GatewayRequest) requestFactory.create( RequestFactory.Type.TPG_GATEWAY, null );
		request.activate( intentData, new GatewayRequest.Callback() {
			@Override
			public void onSuccess( int code, JSONObject response ) {

				callback.onResult( code );
			}

			@Override
			public void onError( int code ) {

				callback.onResult( code );
			}
		} );
	}





	/**
	 * Fire-and-forget: the caller gets no result, and an account with no memberships sends no
	 * requests.
	 */
	public void recordLockstasyVisit( TwsAccount account, JSONObject details ) {
		for ( final TwsMembership membership : account.getTwsMemberships() ) {
			Logger.debug( this, "Recording lockstasy visit for %s", membership.getLoggingIdentifier() );

			// Each request is bound to its own membership and sends that membership's tenant user
			// id.
			GatewayRequest request = (GatewayRequest) requestFactory.create( RequestFactory.Type.TPG_GATEWAY, membership );
			request.setTwsAccount(account);
			request.recordLockstasyVisit( details, membership.getTenantUserId(),
										  new GatewayRequest.Callback() {
				@Override
				public void onSuccess( int code, JSONObject response )
				{
					Logger.debug( this, "Successfully registered lockstasy visit for: %s",
								  membership.getLoggingIdentifier() );
				}


				@Override
				public void onError( int code )
				{
					Logger.debug( this, "Failed to register lockstasy visit for: %s",
								  membership.getLoggingIdentifier() );
					Logger.debug( this, "Server code: %d", code );
				}
			} );
		}
	}

	/**
	 * Each of the three reply keys is optional: a missing key is logged and the rest are still
	 * applied. A key present with the wrong JSON type throws JSONException after earlier keys were
	 * already applied to the account.
	 */
	private void handleGatewaySessionResult( TwsAccount account, JSONObject response ) throws JSONException {
		if( response.has( "tws_token" ) ) {
			// The sub-object is turned back into a JSON string because Serializer works from text.
			TwsToken token = Serializer.deserialize( response.getJSONObject( "tws_token" ).toString(),
													 TwsToken.class );
			account.setTwsToken( token );
		}
		else
			Logger.error( this, "Expected tws_token is missing" );

		if( response.has( "tws_account" ) ) {
			TwsAccount serverAccount = Serializer.deserialize( response.getJSONObject(
					"tws_account" ).toString(),
															   TwsAccount.class );
			// Only these four fields are copied from the server's account; the local object,
			// including the token set above, is otherwise kept.
			account.setEmail( serverAccount.getEmail() );
			account.setFirstName( serverAccount.getFirstName() );
			account.setLastName( serverAccount.getLastName() );
			account.setId( serverAccount.getId() );
		}
		else
			Logger.error( this, "Expected tws_account is missing" );

		// Memberships are always replaced: a reply without tws_memberships leaves the account with
		// an empty list, and a reply with two entries gives a list of exactly those two.
		ArrayList<TwsMembership> memberships = new ArrayList<>();
		if( response.has( "tws_memberships" ) ) {
			JSONArray memberArrayJson = response.getJSONArray( "tws_memberships" );
			for( int i = 0; i < memberArrayJson.length(); i++ ) {
				TwsMembership membership = Serializer.deserialize(
						memberArrayJson.getJSONObject( i ).toString(),
						TwsMembership.class );
				memberships.add( membership );
			}
		}
		else
			Logger.error( this, "Expected tws_memberships is missing"  );

		account.setTwsMemberships( memberships );
	}

	/**
	 * Used only by extendToken; authenticate's onError calls the callback directly.
	 */
	private void handleGatewaySessionError( int code, AuthenticationCallback callback )
	{
		callback.onResult( code );
	}

}

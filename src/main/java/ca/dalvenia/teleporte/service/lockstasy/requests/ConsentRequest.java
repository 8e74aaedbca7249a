/*
 * Posts a consent that links a membership to the current user's account. consentToMembership sets
 * the membership on the request, reads the account from the Teleporte singleton's user and posts
 * both ids. Responses go to the stored callback, which must be non-null because neither handler
 * checks it.
 */
package ca.dalvenia.teleporte.service.lockstasy.requests;

import ca.dalvenia.teleporte.service.Teleporte;
import ca.dalvenia.teleporte.service.TwsAccount;
import ca.dalvenia.teleporte.service.TwsMembership;
import ca.dalvenia.teleporte.service.interfaces.UrlResolver;
import ca.dalvenia.teleporte.service.lockstasy.urlresolvers.LockstasyUrlResolver;
import ca.dalvenia.teleporte.service.utils.Logger;

import com.android.volley.VolleyError;

import org.json.JSONException;
import org.json.JSONObject;

public class ConsentRequest extends LockstasyRequest {
	private Callback callback;

	public void consentToMembership(TwsMembership membership, Callback callback) {
		this.callback = callback;
		setTwsMembership(membership);
		TwsAccount twsAccount = Teleporte.getInstance().getUser().getTwsAccount();
		JSONObject consentPackage = new JSONObject();

		try {
			consentPackage.put("membership_id", membership.getId());
			consentPackage.put("account_id", twsAccount.getId());
		} catch (JSONException e) {
			Logger.error(this, "Failed to create json package when consenting to membership");
			// A failed body build returns before posting, so neither callback method runs.
			return;
		}

		post("membership_consents/", consentPackage);
	}

	@Override
	public UrlResolver getUrlResolver() {
		return new LockstasyUrlResolver();
	}

	@Override
	protected void onJsonResponse(JSONObject object) {
		super.onJsonResponse(object);

		callback.onSuccess(serverCode(), object);
	}

	@Override
	protected void onRequestError(VolleyError error) {
		Logger.error(this, "Error performing consent request");
		// Prefers the HTTP status carried by the error and falls back to serverCode() when the
		// error has no network response; the inherited error handling is not invoked here.
		callback.onError(error.networkResponse == null ? serverCode() : error.networkResponse.statusCode);
	}

	public interface Callback {
		void onSuccess(int statusCode, JSONObject consentResult);
		void onError(int statusCode);
	}
}

/*
 * Fetches a lock's configuration from LockDepot and follows a 302 redirect onto the tenant server
 * where the user holds a matching active membership. The first GET goes out with no membership, so
 * the URL resolver and the headers fall back to LockDepot and the organization token. On a 302,
 * onRequestError reads the Location header, and handleRedirection picks a matching membership and
 * re-sends the GET to that location. The callback receives the JSON together with the membership
 * that was used, and it receives null for both when a failure is not handled by a redirect.
 */
package ca.dalvenia.teleporte.service.lockstasy.requests;

import ca.dalvenia.teleporte.service.TwsAccount;
import ca.dalvenia.teleporte.service.TwsMembership;
import ca.dalvenia.teleporte.service.User;
import ca.dalvenia.teleporte.service.interfaces.UrlResolver;
import ca.dalvenia.teleporte.service.lockstasy.urlresolvers.LockDepotUrlResolver;
import ca.dalvenia.teleporte.service.utils.Logger;

import com.android.volley.Request;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class LockDepotRequest
    extends LockstasyRequest
{
    public interface Callback
    {
        void lockConfigurationsResult(JSONObject jsonObject, TwsMembership twsMembership);
    }

    private Callback callback = null;
    /**
     * The user is read only when a redirect arrives, to find that user's active memberships.
     */
    private User     user     = null;

    public void getLockConfigurations(long  hardwareId,
                                      User  user,
                                      Callback cb)
    {
        this.user = user;
        this.callback = cb;

        get(String.format(Locale.US, "locks/%d", hardwareId), null);
    }

    @Override
    protected void onJsonResponse(JSONObject jsonObject)
    {
        super.onJsonResponse(jsonObject);

        if (callback != null)
        {
            // twsMembership is null when LockDepot answered directly, and holds the matched
            // membership when the answer came through a redirect.
            callback.lockConfigurationsResult(jsonObject, twsMembership);
        }
    }

    private boolean handleRedirection(String redirectLocation)
    {
        TwsAccount account = user.getTwsAccount();

        if (account == null)
        {
            Logger.debug(this,
                         "User has no account on the phone. Can't find a redirection target");

            return false;
        }

        // Look for an active membership on the server we're being redirected to

        TwsMembership membershipMatchingRedirection = null;

        // The first active membership whose tenant server alias matches the redirect location
        // wins, and any later matches are ignored.
        for (TwsMembership membership : account.getActiveMemberships())
        {
            if (matchesRedirection(membership, redirectLocation))
            {
                membershipMatchingRedirection = membership;
                break;
            }
        }

        if (membershipMatchingRedirection != null)
        {
            // If we do, then retry

            twsMembership = membershipMatchingRedirection;

            // The location is used as the URL as it is, so no resolver runs. Because twsMembership
            // is now set, requestHeaders switches to the base headers with the membership's id and
            // bearer token. The retry's outcome comes back through onJsonResponse or
            // onRequestError again.
            performResolvedRequest(Request.Method.GET,
                                   redirectLocation,
                                   "locks",
                                   null);

            // Indicate that we have handled this redirection

            return true;
        }

        Logger.warn(this,
                    "We don't have an active membership for the server we're being " +
                    "redirected to.");

        return false;
    }

    @Override
    protected void onRequestError(VolleyError error)
    {
        // This call must come first, because the base handler copies the error's response into
        // networkResponse and the redirect check below reads that field.
        super.onRequestError(error);

        boolean genericPostBack = true;

        if (networkResponse != null &&
            networkResponse.statusCode == 302)
        {
            // Try to save the redirect header so we can redirect

            String location = null;

            // Both capitalizations of the header name are checked in turn.
            if (networkResponse.headers.containsKey("Location"))
            {
                location = networkResponse.headers.get("Location");
            }
            else if (networkResponse.headers.containsKey("location"))
            {
                location = networkResponse.headers.get("location");
            }
            else
            {
                Logger.error(this,
                             "Redirection response doesn't have a location to redirect to: %d",
                             networkResponse.statusCode);
            }

            if (location != null)
            {
                Logger.verbose(this, "Redirecting to:" + location);

                // When a retry has been started, the failure callback is skipped, because the
                // retried request reports its own result.
                genericPostBack = !handleRedirection(location);
            }
        }

        if (genericPostBack)
        {
            callback.lockConfigurationsResult(null, null);
        }
    }

    //
    // Without a membership, these use LockDepot's URL and the fixed
    // organization token instead of the membership's server and credentials
    //

    @Override
    public UrlResolver getUrlResolver()
    {
        // performRequest consults the resolver, so this choice applies to the initial GET; the
        // redirected retry passes its URL directly and skips it.
        if (twsMembership == null)
        {
            return new LockDepotUrlResolver(getGatewayEnvironmentSuffix());
        }

        return super.getUrlResolver();
    }

    @Override
    protected Map<String, String> requestHeaders()
    {
        if (twsMembership == null)
        {
            Map<String, String> headers = new HashMap<>();

            headers.put("AUTHORIZATION",
                        String.format("Token organization_token=%s", "YOUR_API_TOKEN"));

            return headers;
        }

        return super.requestHeaders();
    }

    private static boolean matchesRedirection(TwsMembership membership,
                                              String        redirectLocation)
    {
        if (membership != null)
        {
            // The matching itself is done by LockDepotUrlResolver against the membership's tenant
            // server alias.
            return LockDepotUrlResolver.matchesRedirection(membership.getTenantServerAlias(), redirectLocation);
        }

        return false;
    }
}

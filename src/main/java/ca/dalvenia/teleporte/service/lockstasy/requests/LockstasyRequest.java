/*
 * Provides the shared request machinery that the Lockstasy and LockDepot request subclasses build
 * on. A subclass calls get, post, put or getArray. These resolve the resource into a URL through
 * getUrlResolver and the membership's tenant alias, then wrap it in a Volley request whose headers
 * come from requestHeaders and whose retry policy comes from getRetryPolicy. The request is then
 * handed to the NetworkRequestManager. Volley's success listeners route into the onJsonResponse
 * overloads, and its error listener routes into onRequestError, which subclasses override. Each
 * instance keeps the last status, error response and pagination in fields, and the manager,
 * gateway, token, membership and environment are supplied through setters before sending.
 */
package ca.dalvenia.teleporte.service.lockstasy.requests;

import ca.dalvenia.teleporte.service.TeleporteEnvironment;
import ca.dalvenia.teleporte.service.TwsMembership;
import ca.dalvenia.teleporte.service.TwsToken;
import ca.dalvenia.teleporte.service.interfaces.UrlResolver;
import ca.dalvenia.teleporte.service.utils.Logger;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LockstasyRequest
{
    /**
     * Must be set through setNetworkRequestManager before any request, because every request is
     * handed to it.
     */
    protected NetworkRequestManager networkRequestManager;
    /**
     * The default resolver prepends this base; with the empty default, resource locks/5 resolves
     * to /locks/5.
     */
    protected String                gatewayUrl                 = "";
    /**
     * Passed to the LockDepot URL resolvers that the subclasses build.
     */
    protected String                gatewayEnvironmentSuffix   = "";
    protected TwsToken              twsToken;
    /**
     * When set, its tenant alias goes to the resolver and its id goes into the headers. Several
     * subclasses switch to LockDepot credentials when it is null.
     */
    protected TwsMembership         twsMembership;
    protected TeleporteEnvironment  environment;


    public void              setNetworkRequestManager(NetworkRequestManager manager)  { networkRequestManager = manager; }

    /**
     * Holds the HTTP response of the latest failure. It is cleared at the start of each request
     * and filled by onRequestError.
     */
    protected NetworkResponse networkResponse = null;
    /**
     * Holds the parsed x-pagination header of the latest array response. It is null when the
     * header was absent or could not be parsed.
     */
    protected JSONObject      pagination      = null;

    /**
     * Adapts Volley's object listener to the JSONObject overload of onJsonResponse.
     */
    private class JsonObjectListener
        implements Response.Listener<JSONObject>
    {
        @Override
        public void onResponse(JSONObject jsonObject)
        {
            onJsonResponse(jsonObject);
        }
    }

    /**
     * Adapts Volley's array listener to the JSONArray overload of onJsonResponse.
     */
    private class JsonArrayListener
            implements Response.Listener<JSONArray>
    {
        @Override
        public void onResponse(JSONArray jsonArray)
        {
            onJsonResponse(jsonArray);
        }
    }

    private class ErrorListener
        implements Response.ErrorListener
    {
        @Override
        public void onErrorResponse(VolleyError error)
        {
            // Only the log text depends on the error type; every error is then passed to
            // onRequestError unchanged.
            String errorMessage = null;
            if (error instanceof NetworkError)
            {
                errorMessage = "Cannot connect to internet, check the connection";
            }
            else
            if (error instanceof ServerError)
            {
                errorMessage = "The server could not be found";
            }
            else
            if (error instanceof AuthFailureError)
            {
                errorMessage = "Authorization failure when sending request";
            }
            else
            if (error instanceof ParseError)
            {
                errorMessage = "Parsing error when sending request";
            }
            else
            if (error instanceof TimeoutError)
            {
                errorMessage = "Connection timeout";
            }

            Logger.error(this, "Network error: %s. %s", errorMessage, error.toString());

            onRequestError(error);
        }
    }

    /**
     * The last HTTP status seen by this instance. It is set while parsing successful responses and
     * in onRequestError for failures. It is -1 until a status arrives and is never reset between
     * requests.
     */
    protected int                   responseStatusCode = -1;

    // ---------------------------------------------------------------------------------------------
    //  Http Request methods
    // ---------------------------------------------------------------------------------------------

    protected void post(String resource, JSONObject jsonParams)
    {
        performRequest(Request.Method.POST, resource, jsonParams);
    }

    protected void get(String resource, JSONObject jsonParams)
    {
        performRequest(Request.Method.GET, resource, jsonParams);
    }

    protected void getArray(String resource, JSONObject jsonParams)
    {
        performArrayRequest(Request.Method.GET, resource, jsonParams);
    }

    protected void put(String resource, JSONObject jsonParams)
    {
        performRequest(Request.Method.PUT, resource, jsonParams);
    }

    /**
     * The default resolver ignores the alias, and an empty alias is passed when there is no
     * membership.
     */
    protected void performRequest(int method, String resource, JSONObject jsonParams)
    {
        UrlResolver resolver = getUrlResolver();

        String alias = "";

        if (twsMembership != null)
        {
            alias = twsMembership.getTenantServerAlias();
        }

        performResolvedRequest(method,
                               resolver.resolve(alias, resource),
                               resource,
                               jsonParams);
    }

    protected void performResolvedRequest(int        method,
                                          String     resolvedUrl,
                                          String     resource,
                                          JSONObject jsonParams)
    {
        // Cleared so that a subclass inspecting networkResponse after this request does not see a
        // previous failure's response.
        networkResponse = null;
        JsonObjectRequest request = new JsonObjectRequest(method,
                                                          resolvedUrl,
                                                          jsonParams,
                                                          new JsonObjectListener(),
                                                          new ErrorListener())
        {
            // Volley fetches the headers when it sends the request, so they reflect the membership
            // and token at that moment rather than at construction.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError
            {
                return requestHeaders();
            }

            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response)
            {
                // Runs for responses that Volley accepted as successful and records their status;
                // onRequestError records error statuses.
                responseStatusCode = response.statusCode;

                return super.parseNetworkResponse(response);
            }
        };

        // The subclass's policy is attached before queueing; by default that is a 30-second
        // timeout with no retries.
        request.setRetryPolicy(getRetryPolicy());

        performRequest(request, resource);
    }

    protected void performArrayRequest(final int method, String resource, final JSONObject jsonParams)
    {
        UrlResolver resolver = getUrlResolver();

        String alias = "";

        if (twsMembership != null)
        {
            alias = twsMembership.getTenantServerAlias();
        }

        performResolvedArrayRequest(method,
                                    resolver.resolve(alias, resource),
                                    resource,
                                    jsonParams);
    }

    protected void performResolvedArrayRequest(int method, String resolvedUrl, String resource, final JSONObject params)
    {
        networkResponse = null;
        // This short constructor defaults to GET with no body, so getMethod and getBody below
        // supply the requested method and the params.
        JsonArrayRequest request = new JsonArrayRequest(resolvedUrl,
                                                        new JsonArrayListener(),
                                                        new ErrorListener())
        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError
            {
                return requestHeaders();
            }

            @Override
            public byte[] getBody()
            {
                try
                {
                    // The params object is serialized as the UTF-8 request body.
                    return params.toString().getBytes("utf-8");
                } catch (UnsupportedEncodingException e)
                {
                    Logger.error(this, "Failed to get body params: " + e.getMessage());
                    return null;
                }
            }

            @Override
            public int getMethod()
            {
                // Use the requested method rather than the constructor's default

                return method;
            }

            @Override
            protected Response<JSONArray> parseNetworkResponse(NetworkResponse response)
            {
                // Reset first, so that an array response without the header does not keep the
                // previous page's data.
                pagination = null;
                // The lowercase spelling of the header is tried first, then the capitalized one. A
                // malformed value is logged and leaves pagination null.
                if (response.headers.containsKey("x-pagination"))
                {
                    String paginationStr = response.headers.get("x-pagination");
                    try
                    {
                        pagination = new JSONObject(paginationStr);
                    }
                    catch(JSONException e)
                    {
                        Logger.error(this, "Failed to parse pagination data: " + paginationStr);
                        Logger.error(this, e.getMessage());
                    }
                }
                else if (response.headers.containsKey("X-Pagination"))
                {
                    String paginationStr = response.headers.get("X-Pagination");
                    try
                    {
                        pagination = new JSONObject(paginationStr);
                    }
                    catch(JSONException e)
                    {
                        Logger.error(this, "Failed to parse pagination data: " + paginationStr);
                        Logger.error(this, e.getMessage());
                    }
                }

                responseStatusCode = response.statusCode;

                return super.parseNetworkResponse(response);
            }
        };

        request.setRetryPolicy(getRetryPolicy());

        performRequest(request, resource);
    }


    protected <T> void performRequest(Request<T>  request,
                                      String      resource)
    {
        // Shared final step for object and array requests; the resource string goes to the manager
        // along with the request.
        networkRequestManager.performRequest(request, resource);
    }

    protected void logNetworkResponse(NetworkResponse response)
    {
        try
        {
            // The body is decoded with the charset named in the response headers. An empty string
            // leads to the warning instead of a payload log.
            String responseString = new String(response.data,
                                               HttpHeaderParser.parseCharset(response.headers));

            Logger.debug(this, "Received a response code of %d", responseStatusCode);

            if (!responseString.isEmpty())
            {
                Logger.debug(this, "Payload is: %s", responseString);
            }
            else
            {
                Logger.warn(this, "Failed to parse a string from response data");
            }
        }
        catch (UnsupportedEncodingException e)
        {
            Logger.error(this, "Failed to parse server response body");
        }
    }

    // ---------------------------------------------------------------------------------------------
    //  Callbacks
    // ---------------------------------------------------------------------------------------------

    protected void onJsonResponse(JSONArray jsonArray)
    {
    }

    /**
     * A no-op by default. Subclasses override it, and most call super first.
     */
    protected void onJsonResponse(JSONObject jsonObject)
    {
        // Do nothing
    }

    /**
     * Subclasses call this before reading networkResponse or serverCode, since this is what fills
     * both for failures.
     */
    protected void onRequestError(VolleyError error)
    {
        // Null for failures with no HTTP reply, such as timeouts or lost connectivity;
        // responseStatusCode then keeps its previous value.
        networkResponse = error.networkResponse;
        if (networkResponse != null)
        {
            responseStatusCode = networkResponse.statusCode;

            logNetworkResponse(networkResponse);
        }
        else
        {
            Logger.verbose(this, "Could not reach the server");
        }
    }

    // ---------------------------------------------------------------------------------------------
    //  Properties
    // ---------------------------------------------------------------------------------------------

    protected Map<String, String> requestHeaders()
    {
        // A new map is built on each call.
        Map<String, String> headers = new HashMap<>();

        // The tenant API token header is always present; the other headers are added only once
        // their source has been set.
        headers.put("tws-tenant-api-token", "YOUR_API_TOKEN");

        if (twsToken != null)
        {
            headers.put("AUTHORIZATION", String.format("Bearer %s", twsToken.getTwsTokenData()));
        }

        if (twsMembership != null)
        {
            headers.put("tws-membership-id", twsMembership.getId());
        }

        if (environment != null)
        {
            // The device description from the environment is sent as a JSON string.
            JSONObject jsonDeviceInfo = environment.getClientEnvironment("");

            headers.put("tws-device", jsonDeviceInfo.toString());
        }

        return headers;
    }

    protected int serverCode()
    {
        // Returns the last recorded status, which may belong to an earlier request when the latest
        // one got no HTTP response.
        return responseStatusCode;
    }

    protected RetryPolicy getRetryPolicy()
    {
        // A 30,000 ms initial timeout, zero retries and a backoff multiplier of 1 give one attempt
        // that fails after 30 seconds.
        return new DefaultRetryPolicy(30000,
                                      0,
                                      1f);
    }

    public  UrlResolver    getUrlResolver()
    {
        // Joins gatewayUrl and the resource with a slash, so gatewayUrl G and resource notes/ give
        // G/notes/. The membership alias is not used.
        return new UrlResolver()
        {
            @Override
            public String resolve(String membershipAlias, String resource)
            {
                return String.format(Locale.US, "%s/%s", gatewayUrl, resource);
            }
        };
    }

    /**
     * These setters are plain field assignments; the values are read when the next request is
     * built or sent.
     */
    public void setGatewayUrl(String uri)                              { gatewayUrl = uri;                                }
    public String getGatewayEnvironmentSuffix()                        { return gatewayEnvironmentSuffix;                 }
    public void setGatewayEnvironmentSuffix(String gatewayEnvironment) { gatewayEnvironmentSuffix = gatewayEnvironment; }

    public void setTwsToken(TwsToken token)                            { twsToken = token;                                }
    public void setTwsMembership(TwsMembership membership)             { twsMembership = membership;                       }

    public void setEnvironment(TeleporteEnvironment env)               { environment = env;                               }
}

/*
 * Times one lock lookup against LockDepot. sendRequest stores the callback, records a nanosecond
 * start time and issues a GET for locks/{hardwareId}. Whichever of the success or error handlers
 * fires then reports the elapsed milliseconds with a status code. Requests always go to the
 * LockDepot URL with the fixed organization token instead of membership credentials.
 */
package ca.dalvenia.teleporte.service.lockstasy.requests;

import ca.dalvenia.teleporte.service.interfaces.UrlResolver;
import ca.dalvenia.teleporte.service.lockstasy.urlresolvers.LockDepotUrlResolver;

import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class LockDepotLatencyTestRequest
    extends LockstasyRequest
{
    public interface Callback
    {
        void timingResult(double elapsed, int code);
    }

    private Callback callback;
    private long     startTime;

    public void sendRequest(long hardwareId, Callback callback)
    {
        this.callback = callback;

        // The start time is taken just before the request is queued, so the measurement also
        // covers URL resolution and the hand-off to the network manager.
        startTime = System.nanoTime();

        get(String.format(Locale.US, "locks/%d", hardwareId), null);
    }

    @Override
    protected void onJsonResponse(JSONObject jsonObject)
    {
        // The end time is read before the base handler runs, so that handler's work stays out of
        // the measurement.
        long endTime = System.nanoTime();

        super.onJsonResponse(jsonObject);

        if (callback != null)
        {
            double elapsed = endTime - startTime;

            // Converts nanoseconds to milliseconds, so 42,500,000 ns becomes 42.5.
            elapsed = elapsed / 1000000D;

            // Any successful response is reported as 200, whatever status the server actually
            // sent.
            callback.timingResult(elapsed, 200);
        }
    }

    @Override
    protected void onRequestError(VolleyError error)
    {
        long endTime = System.nanoTime();

        if (callback != null)
        {
            // A code of -1 is reported when the error carries no HTTP response, such as a timeout
            // or a lost connection.
            int code = -1;

            if (error.networkResponse != null)
            {
                code = error.networkResponse.statusCode;
            }

            double elapsed = endTime - startTime;

            elapsed = elapsed / 1000000D;

            callback.timingResult(elapsed, code);
        }
    }

    @Override
    public UrlResolver getUrlResolver()
    {
        return new LockDepotUrlResolver(getGatewayEnvironmentSuffix());
    }

    @Override
    protected Map<String, String> requestHeaders()
    {
        Map<String, String> headers = new HashMap<>();

        headers.put("AUTHORIZATION",
                    String.format("Token organization_token=%s", "YOUR_API_TOKEN"));

        return headers;
    }
}

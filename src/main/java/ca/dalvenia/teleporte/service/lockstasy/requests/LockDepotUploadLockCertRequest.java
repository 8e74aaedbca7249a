/*
 * Uploads a lock's certificate data to LockDepot with a POST to locks/{hardwareId}/certificate.
 * The request is authenticated by the organization token and addressed through the LockDepot URL
 * resolver. The outcome is only logged: the response body is pretty-printed to the debug log and a
 * failure logs its HTTP status. Nothing is reported back to the caller.
 */
package ca.dalvenia.teleporte.service.lockstasy.requests;

import ca.dalvenia.teleporte.service.interfaces.UrlResolver;
import ca.dalvenia.teleporte.service.lockstasy.urlresolvers.LockDepotUrlResolver;
import ca.dalvenia.teleporte.service.utils.Logger;

import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LockDepotUploadLockCertRequest
    extends LockstasyRequest
{
    /**
     * The hardware id is kept only so that the error log can name the lock.
     */
    private long hardwareId;

    public void postTwsCert(long hardwareId, JSONObject serverSetupInfo)
    {
        this.hardwareId = hardwareId;

        Logger.info(this,
                    String.format("Posting certificate for lock %d to LockDepot", hardwareId));

        post(String.format(Locale.US, "locks/%d/certificate", hardwareId),
             serverSetupInfo);
    }

    @Override
    protected void onJsonResponse(JSONObject jsonObject)
    {
        try
        {
            // Indents each level by 2 spaces so the debug output is readable.
            String str = jsonObject.toString(2);

            Logger.debug(this, "Lockdepot upload missing cert response:");
            Logger.debug(this, str);
        }
        catch(JSONException e)
        {
            Logger.error(this, e.getMessage());
        }
    }

    @Override
    protected void onRequestError(VolleyError error)
    {
        super.onRequestError(error);

        // The base handler filled networkResponse just above. When there was no HTTP reply, for
        // example with no connectivity, only the base class's own log line appears.
        if (networkResponse != null)
        {
            Logger.error(this,
                         String.format("Uploading missing lock certificate for lock %d failed with code %d",
                                       hardwareId,
                                       networkResponse.statusCode));
        }
    }

    @Override
    protected Map<String, String> requestHeaders()
    {
        Map<String, String> headers = new HashMap<>();

        headers.put("AUTHORIZATION",
                    String.format("Token organization_token=%s", "YOUR_API_TOKEN"));

        return headers;
    }

    @Override
    public UrlResolver getUrlResolver()
    {
        return new LockDepotUrlResolver(getGatewayEnvironmentSuffix());
    }
}

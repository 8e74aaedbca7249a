/*
 * Talks to LockDepot during lock setup through two independent calls that share one ReplyHandler.
 * getSetupInfo sends a GET for the lock's certificate, passing the lock's public key as hex
 * together with the sticker's password and version as query parameters. sendSetupInfo POSTs the
 * hardware id and MAC address to the lock's provision resource. Both calls resolve against the
 * LockDepot URL, and the headers use the organization token unless a membership has been set. On
 * success the handler gets the JSON; on failure it gets the recorded HTTP status.
 */
package ca.dalvenia.teleporte.service.lockstasy.requests;

import ca.dalvenia.teleporte.service.LockRegistration;
import ca.dalvenia.teleporte.service.interfaces.UrlResolver;
import ca.dalvenia.teleporte.service.locks.LockSticker;
import ca.dalvenia.teleporte.service.lockstasy.urlresolvers.LockDepotUrlResolver;
import ca.dalvenia.teleporte.service.utils.Logger;
import ca.dalvenia.teleporte.service.utils.Utilities;

import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LockSetupRequest
    extends LockstasyRequest
{
    // ---------------------------------------------------------------------------------------------
    // region Interface
    // ---------------------------------------------------------------------------------------------

    public interface ReplyHandler
    {
        void onJsonDownload(JSONObject jsonObject);
        void onJsonDownloadFail(int serverCode);
    }

    // endregion

    private ReplyHandler replyHandler;

    public void getSetupInfo(LockSticker lockSticker,
                             byte[] lockPublicKey,
                             ReplyHandler replyHandler)
    {
        // Each public entry point overwrites the handler, so only the handler of the latest call
        // receives a reply.
        this.replyHandler = replyHandler;

        getLockSetupInfo(lockSticker, lockPublicKey);
    }

    public void sendSetupInfo(LockRegistration lockRegistration,
                              ReplyHandler replyHandler)
    {
        this.replyHandler = replyHandler;

        sendLockSetupInfo(lockRegistration);
    }

    private void getLockSetupInfo(LockSticker lockSticker,
                                  byte[] lockPublicKey)
    {
        String hardwareID = String.valueOf(lockSticker.getHardwareId());
        String password = lockSticker.getPassword();
        String lockVersion = String.valueOf(lockSticker.getVersion());

        // For hardware id 17 and version 3, this builds
        // locks/17/certificate?public_key=<hex>&signature=<password>&version=3. The values are
        // appended as they are.
        String resource = "locks/" + hardwareID +
                          "/certificate?public_key=" + Utilities.hexStringFromByteArray(lockPublicKey) +
                          "&signature=" + password +
                          "&version=" + lockVersion;

        // The sticker password is kept out of the log
        Logger.debug(this,
                     "Attempting to send request to server for setup info. Resource = %s",
                     "locks/" + hardwareID + "/certificate");

        get(resource, null);
    }

    private void sendLockSetupInfo(LockRegistration lockRegistration)
    {
        String hardwareID = String.valueOf(lockRegistration.getHardwareId());
        String macAddress = lockRegistration.getMacAddress();

        String resource = "locks/" + hardwareID + "/provision";

        JSONObject jsonParams = new JSONObject();

        try
        {
            // The id is sent as a string, because hardwareID was converted with String.valueOf.
            jsonParams.put("id", hardwareID);
            jsonParams.put("hardware_address", macAddress);

            Logger.debug(this, "Posting %s", resource);
            Logger.debug(this, "With params: %s", jsonParams.toString());
        }
        catch (JSONException e)
        {
            Logger.error(this, "Failed parse mac address into json parameters");
            // On a JSON failure nothing is posted and the handler is not called.
            return;
        }

        post(resource, jsonParams);
    }

    @Override
    protected void onJsonResponse(JSONObject jsonObject)
    {
        super.onJsonResponse(jsonObject);

        replyHandler.onJsonDownload(jsonObject);
    }

    @Override
    protected void onRequestError(VolleyError error)
    {
        // The base handler runs first so that responseStatusCode holds this failure's status
        // before serverCode reads it. Without an HTTP response the value stays as previously
        // recorded, which is -1 if no status was ever recorded.
        super.onRequestError(error);

        replyHandler.onJsonDownloadFail(serverCode());
    }

    @Override
    protected Map<String, String> requestHeaders()
    {
        // With a membership set, the base headers are used (tenant token, bearer token, membership
        // id and device info), while the URL still goes to LockDepot.
        if (twsMembership == null)
        {
            Map<String, String> headers = new HashMap<>();

            headers.put("AUTHORIZATION",
                        String.format("Token organization_token=%s", "YOUR_API_TOKEN"));

            return headers;
        }

        return super.requestHeaders();
    }

    @Override
    public UrlResolver getUrlResolver()
    {
        return new LockDepotUrlResolver(getGatewayEnvironmentSuffix());
    }
}

/*
 * Activates or recovers a TWS account by posting the new password to a URL built from the username
 * and the activation code. Each call builds a short-lived Account and LockstasyAccount from the
 * activation data so the base class can send the request. Results go to the callback stored by the
 * most recent call. Requests always use TwsUrlResolver and carry a tenant API token header in
 * place of the base class's headers.
 */
package ca.dalvenia.teleporte.service.lockstasy.requests;

import ca.dalvenia.teleporte.service.Account;
import ca.dalvenia.teleporte.service.AccountActivationData;
import ca.dalvenia.teleporte.service.lockstasy.resources.LockstasyAccount;
import ca.dalvenia.teleporte.service.lockstasy.urlresolvers.TwsUrlResolver;
import ca.dalvenia.teleporte.service.lockstasy.urlresolvers.UrlResolver;
import ca.dalvenia.teleporte.service.utils.Logger;

import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TwsRequest extends LockstasyRequest {

    public interface Callback {
        void onSuccess(JSONObject response);
        void onError(int errorCode);
    }

    /**
     * Overwritten by each activate or recover call, even one that later fails to build its JSON.
     */
    private Callback callback = null;

    protected TwsRequest(NetworkRequestManager manager) {
        super(manager);
    }

    public boolean activateTwsAccount(AccountActivationData accountActivationData, Callback callback) {
        this.callback = callback;
        String username = accountActivationData.email;
        String password = accountActivationData.password;
        String code = accountActivationData.token;

        String server = formatServerName(accountActivationData.server);
        String phone = accountActivationData.phoneNumber;

        Account account = new Account(username, password, server, phone);
        LockstasyAccount lockstasyAccount = new LockstasyAccount(account);

        String url = String.format("accounts/%s/setup/%s", username, code);
        JSONObject params = new JSONObject();
        try {
            params.put("password", password);
            post(lockstasyAccount, url, params);
        } catch (JSONException e) {
            Logger.error(this, "Failed to create json for account activation");
            return false;
        }

        return true;
    }

    public boolean recoverTwsAccount(AccountActivationData accountActivationData, Callback callback) {
        this.callback = callback;
        String username = accountActivationData.email;
        String password = accountActivationData.password;
        String code = accountActivationData.token;

        String server = formatServerName(accountActivationData.server);
        String phone = accountActivationData.phoneNumber;

        Account account = new Account(username, password, server, phone);
        LockstasyAccount lockstasyAccount = new LockstasyAccount(account);

        // Same flow as activation, except that the path ends in recover instead of setup.
        String url = String.format("accounts/%s/recover/%s", username, code);
        JSONObject params = new JSONObject();
        try {
            params.put("password", accountActivationData.password);
            post(lockstasyAccount, url, params);
        } catch (JSONException e) {
            Logger.error(this, "Failed to create json for account recovery");
            return false;
        }

        return true;
    }

    // ------------------------------------------------------------------------
    // Utilities

    private String formatServerName(String server) {
        // Keeps the text after the first hyphen when the name contains teleporte-, so
        // teleporte-staging becomes staging. Any other name becomes an empty string. The search
        // finds the first hyphen in the whole string, so my-teleporte-x gives teleporte-x.
        String name = "";
        if (server.contains("teleporte-")) {
            name = server.substring(server.indexOf("-") + 1);
        }

        return name;
    }

    @Override
    public UrlResolver getUrlResolver() {
        return new TwsUrlResolver();
    }

    @Override
    protected Map<String, String> requestHeaders(LockstasyAccount account) {
        // The token header is added only when an account is given. With a null account the map is
        // empty.
        final HashMap<String, String> headers;

        headers = new HashMap<String, String>();
        if (account != null) {
            headers.put("tws-tenant-api-token", "YOUR_TWS_TENANT_API_TOKEN");
        }

        return headers;
    }


    // ------------------------------------------------------------------------
    // LockstasyRequest implementation

    @Override
    protected void onRequestError(VolleyError error) {
        // Base error handling runs first, then the code from serverCode() goes to the stored
        // callback, if one is set.
        super.onRequestError(error);
        notifyFailed(serverCode());
    }

    @Override
    protected void onJsonResponse(JSONObject jsonObject) {
        super.onJsonResponse(jsonObject);
        notifySuccess(jsonObject);
    }

    // ------------------------------------------------------------------------
    // Utilities

    private void notifySuccess(final JSONObject jsonObject) {
        if (callback != null) {
            callback.onSuccess(jsonObject);
        }
    }

    private void notifyFailed(final int errorCode) {
        if (callback != null) {
            callback.onError(errorCode);
        }
    }

}

/*
 * Sends account and session operations to the gateway: sign-in, session extension, visit
 * recording, password reset, recovery and activation. Each outcome is relayed through one stored
 * Callback. Each public method replaces that callback before posting, so with several calls in
 * flight on one instance every response goes to the most recent callback. URLs are built from the
 * inherited gatewayUrl rather than the base URL passed to the resolver.
 */
package ca.dalvenia.teleporte.service.lockstasy.requests;

import ca.dalvenia.teleporte.service.AccountIntentData;
import ca.dalvenia.teleporte.service.TwsAccount;
import ca.dalvenia.teleporte.service.interfaces.UrlResolver;
import ca.dalvenia.teleporte.service.utils.Logger;
import ca.dalvenia.teleporte.service.utils.Utilities;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class GatewayRequest extends LockstasyRequest {
    private Callback callback = null;
    private TwsAccount twsAccount;

    public interface Callback {
        void onSuccess(int statusCode, JSONObject result);
        void onError(int statusCode);
    }

    /**
     * Must be called before createSession, which reads the account's email and password; a null
     * account leaves the previous token in place.
     */
    public void setTwsAccount(TwsAccount twsAccount) {
        this.twsAccount = twsAccount;
        if (twsAccount != null) {
            this.twsToken = twsAccount.getTwsToken();
        }
    }

    // Requests the server to create a new session with the account's credentials.
    public void createSession(JSONObject credentials, Callback callback) {
        this.callback = callback;

        JSONObject params = new JSONObject();

        try {
            params.put("username", this.twsAccount.getEmail());
            params.put("password", this.twsAccount.getPassword());

            // Combines the caller's credentials with the username and password through
            // Utilities.mergeJSON before posting.
            params = Utilities.mergeJSON(params, credentials);

            post("sessions", params);
        } catch (JSONException ex) {
            Logger.error(this, "Failed to build authentication params");
            Logger.error(this, ex.getMessage());
        }
    }

    public void extendSession(JSONObject credentials, Callback callback) {
        this.callback = callback;
        post("sessions/extend", credentials);
    }

    public void recordLockstasyVisit(JSONObject payload, int userId, Callback callback) {
        this.callback = callback;
        // For example, userId 42 posts the payload to "users/42/locksmiths".
        post(String.format(Locale.US, "users/%d/locksmiths", userId), payload);
    }

    public void reset(TwsAccount twsAccount, Callback callback) {
        this.callback = callback;
        String email = twsAccount.getEmail();
        // The account's email goes into the path as is, and no body is sent.
        String resource = String.format("accounts/%s/password_reset", email);
        post(resource, null);
    }

    public void recover(String email, String password, String token, Callback callback) {
        this.callback = callback;
        // Both the email and the token become path segments; only the new password goes in the
        // body.
        String resource = String.format("accounts/%s/recover/%s", email, token);
        JSONObject requestData = new JSONObject();

        try {
            requestData.put("password", password);
            post(resource, requestData);
        } catch (JSONException e) {
            Logger.error(this, "Failed to create json for account recovery");
        }
    }

    public void activate(AccountIntentData intentData, Callback callback) {
        this.callback = callback;

        String firstName = intentData.fName;
        String lastName = intentData.lName;
        String email = intentData.email;
        String password = intentData.password;
        String activationToken = intentData.token;
        // The activation token goes in the path, while the names and password go in the body; a
        // JSON failure here or in recover is only logged and nothing is posted.
        String resource = String.format("accounts/%s/setup/%s", email, activationToken);
        JSONObject requestData = new JSONObject();

        try {
            requestData.put("first_name", firstName);
            requestData.put("last_name", lastName);
            requestData.put("password", password);

            post(resource, requestData);
        } catch (JSONException e) {
            Logger.error(this, "Failed to create json for account activation");
        }
    }

    /**
     * Both notify helpers do nothing when no callback was given.
     */
    private void notifySuccess(int statusCode, JSONObject output) {
        if (this.callback != null) {
            this.callback.onSuccess(statusCode, output);
        }
    }

    private void notifyFailed(int statusCode) {
        if (this.callback != null) {
            this.callback.onError(statusCode);
        }
    }

    @Override
    protected void onJsonResponse(JSONObject object) {
        super.onJsonResponse(object);
        // Success and failure both pass serverCode(), so callers tell the outcomes apart by which
        // method is called, not by the code alone.
        notifySuccess(serverCode(), object);
    }

    @Override
    protected void onRequestError(VolleyError error) {
        super.onRequestError(error);
        notifyFailed(serverCode());
    }

    @Override
    public UrlResolver getUrlResolver() {
        return new UrlResolver() {
            @Override
            public String resolve(String baseUrl, String resource) {
                return String.format(Locale.US, "%s/%s", GatewayRequest.this.gatewayUrl, resource);
            }
        };
    }

    // No retry.
    @Override
    protected RetryPolicy getRetryPolicy() {
        return new DefaultRetryPolicy(10000, 0, 1);
    }
}

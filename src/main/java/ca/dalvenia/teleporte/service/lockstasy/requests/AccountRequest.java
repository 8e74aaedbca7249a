/*
 * Sends account calls to the Lockstasy server: login for an access token, password reset,
 * activation, check-in and user lookup. Each public method stores the caller's Callback, builds a
 * URL relative to the server, and hands it with a JSON body to the base class's post or get. The
 * base class later calls onJsonResponse or onRequestError. These pass the result to whichever
 * Callback was stored last, so one instance should carry one request at a time. A false return
 * means nothing was sent.
 */
package ca.dalvenia.teleporte.service.lockstasy.requests;

import ca.dalvenia.teleporte.service.Account;
import ca.dalvenia.teleporte.service.AccountActivationData;
import ca.dalvenia.teleporte.service.lockstasy.resources.LockstasyAccount;
import ca.dalvenia.teleporte.service.utils.Logger;
import ca.dalvenia.teleporte.service.utils.Utilities;

import com.android.volley.VolleyError;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountRequest extends LockstasyRequest {

    public interface Callback {
        void onSuccess(JSONObject response);
        void onError(int errorCode);
    }

    private final LockstasyAccount lockstasyAccount;
    /**
     * Every public method replaces this, even one that then returns false. A null callback is
     * allowed and simply drops the result.
     */
    private Callback callback = null;

    AccountRequest(LockstasyAccount lockstasyAccount, NetworkRequestManager manager) {
        super(manager);

        this.lockstasyAccount = lockstasyAccount;
    }


    /**
     * Wraps the stored email and password in a user object and combines it with the caller's
     * params through Utilities.mergeJSON. It then posts the result to user_access_tokens. It
     * returns false without sending if the account is invalid or the JSON cannot be built.
     */
    public boolean authenticate(JSONObject params, Callback callback) {
        this.callback = callback;
        if (!lockstasyAccount.getAccount().isValid()) {
            Logger.error(this, "Cannot authenticate an invalid account");
            return false;
        }

        try {
            JSONObject user = new JSONObject();
            user.put("email", lockstasyAccount.getAccount().getEmail());
            user.put("password", lockstasyAccount.getAccount().getPassword());

            JSONObject accessParams = new JSONObject();
            accessParams.put("user", user);

            JSONObject finalParams = Utilities.mergeJSON(accessParams, params);
            String url = "user_access_tokens";
            post(lockstasyAccount, url, finalParams);
        } catch (JSONException e) {
            Logger.error(this, "Failed to build authentication params");
            Logger.error(this, e.getMessage());
            return false;
        }

        return true;
    }

    public boolean reset(Callback callback) {
        this.callback = callback;
        JSONObject params = null;

        // Unlike authenticate, this checks for a null lockstasyAccount. The request has no body,
        // and the email travels URL-encoded in the query string.
        if (lockstasyAccount == null || !lockstasyAccount.getAccount().isValid()) {
            return false;
        }

        Account account = lockstasyAccount.getAccount();

        String url = null;
        try {
            url = String.format("password_resets/?email=%s", URLEncoder.encode(account.getEmail(), "UTF-8"));
            post(lockstasyAccount, url, params);
        } catch (UnsupportedEncodingException e) {
            Logger.error(this, "Failed to encode user email: %s", e.getMessage());
            return false;
        }

        return true;
    }


    public boolean activate(AccountActivationData activation, Callback callback) {
        this.callback = callback;

        JSONObject params = new JSONObject();
        // The password fills both password and password_confirmation. Email and password are
        // URL-encoded, while the token goes into the path as given. The GET carries an empty JSON
        // object.
        final String endpoint = "activations/%s/edit?email=%s&password=%s&password_confirmation=%s";

        String url = null;
        try {
            url = String.format(endpoint,
                    activation.token,
                    URLEncoder.encode(activation.email, "UTF-8"),
                    URLEncoder.encode(activation.password, "UTF-8"),
                    URLEncoder.encode(activation.password, "UTF-8")
            );

            get(lockstasyAccount, url, params);
        } catch (UnsupportedEncodingException e) {
            Logger.error(this, "Failed to encode user activation data: %s", e.getMessage());
            return false;
        }

        return true;
    }

    /**
     * Uses the lockstasyAccount argument, not the field, both for the user id in the path and for
     * sending.
     */
    public boolean checkIn(LockstasyAccount lockstasyAccount, JSONObject params, Callback callback) {
        this.callback = callback;

        if (lockstasyAccount == null) {
            return false;
        }

        Account account = lockstasyAccount.getAccount();
        if (account == null || !account.isValid()) {
            return false;
        }

        // Locale.US keeps %d in ASCII digits whatever the device locale; for example, user id 42
        // gives users/42/checkin.
        String url = String.format(Locale.US, "users/%d/checkin", lockstasyAccount.getUserId());
        post(lockstasyAccount, url, params);

        return true;
    }


    /**
     * Only a null account is rejected. The user id comes from the argument rather than the
     * account, and the GET has no body.
     */
    public boolean getInfo(LockstasyAccount lockstasyAccount, int userId, Callback callback) {
        this.callback = callback;

        if (lockstasyAccount == null) {
            return false;
        }

        String url = String.format(Locale.US, "users/%d", userId);
        get(lockstasyAccount, url, null);

        return true;
    }

    // ------------------------------------------------------------------------
    // LockstasyRequest implementation

    @Override
    protected void onRequestError(VolleyError error) {
        // Base handling runs first, then the code from serverCode() goes to the stored callback,
        // if one is set.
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

/*
 * Fetches the key for a lock the device has found nearby, using the lock's own membership for the
 * tenant user id. getKeysForNearbyLock stores the handler and delegates. The handler must be
 * non-null before any response arrives, because neither handler checks it.
 */
package ca.dalvenia.teleporte.service.lockstasy.requests;

import ca.dalvenia.teleporte.service.locks.Lock;
import ca.dalvenia.teleporte.service.utils.Logger;

import com.android.volley.VolleyError;

import org.json.JSONArray;

public class KeyRequestForLockInVicinity extends LockstasyRequest {
    private KeysInVicinityReplyHandler replyHandler = null;

    public interface KeysInVicinityReplyHandler {
        void onKeysDownloaded(JSONArray array);
        void onKeysDownloadFail(int statusCode);
    }

    public void getKeysForNearbyLock(Lock nearbyLock, KeysInVicinityReplyHandler replyHandler) {
        this.replyHandler = replyHandler;
        getKeysForLocksInVicinity(nearbyLock);
    }

    public void getKeysForLocksInVicinity(Lock lock) {
        try {
            // The lock's membership replaces the request's inherited one.
            twsMembership = lock.getTwsMembership();

            if (twsMembership == null) {
                Logger.debug(this, "Can't get keys for locks in vicinity when the membership is null");
                // No request is sent and the handler is never called.
                return;
            }

            long hardwareId = lock.getHardwareId();
            // For example, tenant user 7 and hardware id 1234 give
            // "users/7/lock/1234/keys?page=1&page_size=1", so at most one key is asked for.
            String resource = "users/" + twsMembership.getTenantUserId() + "/lock/" + hardwareId + "/keys?page=1&page_size=1";

            Logger.debug(this,
                "Getting key(s) for lock: %s object: %s in vicinity with resource: %s",
                lock.getName(),
                lock,
                resource
            );

            getArray(resource, null);
        } catch (Exception e) {
            Logger.error(this, "Error getting key(s) for lock in vicinity: %s", e.getMessage());
        }
    }

    @Override
    protected void onJsonResponse(JSONArray object) {
        super.onJsonResponse(object);
        replyHandler.onKeysDownloaded(object);
    }

    @Override
    protected void onRequestError(VolleyError error) {
        super.onRequestError(error);
        replyHandler.onKeysDownloadFail(serverCode());
    }
}

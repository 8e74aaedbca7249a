package ca.dalvenia.teleporte.service.managers;

import ca.dalvenia.teleporte.service.PeriodicReminder;
import ca.dalvenia.teleporte.service.TwsMembership;
import ca.dalvenia.teleporte.service.User;
import ca.dalvenia.teleporte.service.interfaces.PeriodicReminderHandler;
import ca.dalvenia.teleporte.service.interfaces.ResourceManager;
import ca.dalvenia.teleporte.service.lockstasy.requests.RequestFactory;
import ca.dalvenia.teleporte.service.lockstasy.requests.ServerTimeRequest;
import ca.dalvenia.teleporte.service.persistence.Persistence;
import ca.dalvenia.teleporte.service.persistence.PersistenceException;
import ca.dalvenia.teleporte.service.utils.Logger;
import ca.dalvenia.teleporte.service.utils.RealTimeClock;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Seeds the real time clock from server time, falls back to the cached clock, and retries through
 * a reminder until the clock is trusted.
 */
public class RealTimeClockManager implements ResourceManager, PeriodicReminderHandler {
    private final Persistence persistence;
    private final RequestFactory requestFactory;
    private final User user;

    private PeriodicReminder periodicReminder;
    private RealTimeClock rtc;

    public RealTimeClockManager(User user, Persistence persistence, RequestFactory requestFactory) {
        this.persistence = persistence;
        this.requestFactory = requestFactory;
        this.user = user;
    }

    public RealTimeClock getRealTimeClock() {
        return this.rtc;
    }

    public void init() {
        ArrayList<TwsMembership> tenants = null;
        if (user.getTwsAccount() != null)
            tenants = user.getTwsAccount().getTwsMemberships();

        if (tenants != null && !tenants.isEmpty()) {
            Logger.verbose(this, "Initializing RTC");

            // Only the first membership's tenant is asked for the time. The reply arrives later
            // through strCallback.
            ServerTimeRequest request = (ServerTimeRequest)requestFactory.create(RequestFactory.Type.SERVER_TIME, tenants.get(0));
            request.getServerTime(strCallback);
        } else {
            Logger.verbose(this, "Cannot get server time without an account!");
            restoreCachedRtc();
        }
    }

    /**
     * Leaves rtc null after a reboot or with no cached data. If readRtc throws, rtc keeps its
     * previous value.
     */
    public void restoreCachedRtc() {
        Logger.debug(this, "Attempting to restore RTC from cache");

        try {
            rtc = persistence.readRtc();
            if (rtc != null && rtc.getCurrentTime() != null) {
                // Both values are milliseconds since boot. For example, stored 500000 and current
                // 20000 means the device rebooted, so the cached seed is discarded.
                long cachedTime = rtc.getLastStoredBootTime();
                long currentTime = rtc.getCurrentBootTime();

                Logger.debug(this, "Restored RTC from cache");
                Logger.verbose(this, "Last stored milliseconds since boot: %d", cachedTime);
                Logger.verbose(this, "Current milliseconds since boot: %d", currentTime);
                Logger.verbose(this, rtc.toDebugString());

                // If current boot time is less than last stored boot time, then
                // we have hit a system reboot, which invalidates our current cache
                // of the seed time. Empty it out.
                if (currentTime < cachedTime) {
                    Logger.warn(this, "--- System Reboot Detected ---");
                    persistence.clearRtc();
                    rtc = null;
                } else {
                    // A cached clock is never trusted, so onReminder keeps asking the server.
                    rtc.setTrusted(false);
                }
            } else {
                Logger.debug(this, "No RTC data was found in local storage. New install?");
                rtc = null;
            }
        } catch (Exception e) {
            Logger.error(this, "Failed to read stored elapsed time since boot: %s", e.getMessage());
        }
    }

    private ServerTimeRequest.Callback strCallback = new ServerTimeRequest.Callback() {
        @Override
        public void onSuccess(JSONObject object) {
            // done becomes true only after storeRtc succeeds. If storing fails, finally replaces
            // the server-seeded rtc with the cached one.
            boolean done = false;

            try {
                if (object.getString("status").equalsIgnoreCase("ok")) {
                    Logger.info(this, "Successfully obtained time from server");

                    // The server returns UTC seconds.
                    long serverTime = object.getLong("utc_seconds");

                    // Initialize a new RTC with the seed time only from the server. Beyond this
                    // point the RTC will be used to compute all times.
                    rtc = new RealTimeClock();
                    // The seed is the server's UTC seconds, passed unchanged.
                    rtc.setSeed(serverTime);

                    // A new RTC object has been created with the seed time. It can now be marked
                    // as trusted and stored locally.
                    rtc.setTrusted(true);
                    persistence.storeRtc(rtc);

                    done = true;

                    // We're done waiting for reminders now!
                    stopReminders();
                } else {
                    Logger.error(this, "Server time request response was not OK");
                }
            } catch (JSONException e) {
                Logger.error(this, "Cannot parse time response from server: %s", e.getMessage());
            } catch (PersistenceException e) {
                Logger.error(this, "Failed to cache the RTC: %s", e.getMessage());
            } finally {
                if (!done) {
                    // Either the server time response wasn't OK or we successfully
                    // obtained the time but failed to persist it locally. Try and
                    // use the local time data instead.
                    restoreCachedRtc();
                }
            }
        }

        @Override
        public void onError(int errorCode) {
            Logger.error(this, "There was an error requesting time from the server: %d", errorCode);
            restoreCachedRtc();
        }
    };

    // The reminder is used in the case that we have failed to obtain
    // a trusted RTC. We simply wait a bit and make another call to the
    // server to get the time.
    public void setReminder(PeriodicReminder reminder) {
        // Stops any earlier reminder first, so two reminders never drive init at once.
        stopReminders();

        periodicReminder = reminder;
        periodicReminder.setHandler(this);
        periodicReminder.start();
    }

    @Override
    public void onReminder() {
        // Re-requests the time only while the clock is missing or untrusted. A successful server
        // reply also stops the reminder.
        if (rtc == null || !rtc.isTrusted()) {
            init();
        }
    }

    private void stopReminders() {
        Logger.debug(this, "Time is trusted, removing periodic reminder callbacks now");

        if (periodicReminder != null) {
            periodicReminder.stop();
            // Detaching the handler keeps a stopped reminder from calling back into this manager.
            periodicReminder.setHandler(null);
        }
    }
}

/*
 * Manages the signed-in account's session against the server: creating and extending it, signing
 * out, and account recovery, activation, password reset and membership consent. Each server call
 * goes through UserAccountHelper with a callback that receives an HTTP status code. Results are
 * published as Event objects on a subject that callers read through observe, and consent results
 * also go to attached observers. The current TwsAccount is cached in a field, restored lazily from
 * Persistence, and written back through syncLocally after successful calls. Token extension is
 * raced against a ten-second RequestWatcher timer, so a slow server produces an offline event
 * instead of leaving callers waiting.
 */
package ca.dalvenia.teleporte.service;

import ca.dalvenia.teleporte.service.interfaces.TwsMembershipConsentObserver;
import ca.dalvenia.teleporte.service.persistence.Persistence;
import ca.dalvenia.teleporte.service.persistence.PersistenceException;
import ca.dalvenia.teleporte.service.utils.Logger;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.subjects.PublishSubject;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class User {
    /**
     * Null when nobody is signed in or before getTwsAccount has restored it; most methods read
     * this field directly rather than calling getTwsAccount, so they see null until something
     * restores it.
     */
    private TwsAccount twsAccount;
    private final ArrayList<TwsMembershipConsentObserver> twsConsentObservers = new ArrayList<>();
    /**
     * Watcher timeouts reach this subject on the Android main thread; other events are emitted on
     * whichever thread invokes the helper callbacks.
     */
    private final PublishSubject<Event> subject = PublishSubject.create();
    private final Persistence persistence;
    private final RequestWatcher sessionExtendWatcher = new RequestWatcher();
    private final UserAccountHelper userAccountHelper;
    private final TeleporteEnvironment teleporteEnvironment;

    public User(Persistence persistence, TeleporteEnvironment teleporteEnvironment,
                UserAccountHelper userAccountHelper) {
        this.persistence = persistence;
        this.userAccountHelper = userAccountHelper;
        this.teleporteEnvironment = teleporteEnvironment;

        // Subscribed for the life of this User: when an extension request outlives the watcher,
        // callers get SESSION_OFFLINE with success true and response -1, the same shape as the
        // cached-memberships fallback but with a code no HTTP reply uses.
        sessionExtendWatcher.observe()
                .observeOn(AndroidSchedulers.mainThread()).subscribe(timeoutSeconds -> {
                    Logger.debug(User.this, "Session watch expired");
                    Event event = new Event(Event.Type.SESSION_OFFLINE);
                    event.setArg("success", true);
                    event.setArg("response", -1);
                    subject.onNext(event);
                });
    }

    public boolean isLoggedIn() {
        // Goes through getTwsAccount, so this check may restore the account and token from
        // persistence as a side effect.
        TwsAccount account = getTwsAccount();
        if (account == null) return false;

        TwsToken token = account.getTwsToken();

        // An account with no token, or with an expired one, counts as signed out.
        return token != null && !token.isExpired();
    }

    public Observable<Event> observe() {
        return subject.hide();
    }

    public void attachConsentObserver(TwsMembershipConsentObserver observer) {
        twsConsentObservers.add(observer);
    }

    public void createTwsSession(String email, String password, String phoneNumber) {
        JSONObject environment = teleporteEnvironment.getEnvironment(phoneNumber);

        // Replaces any current account before the request is made, so a failed login still leaves
        // this unsaved account in the field.
        twsAccount = new TwsAccount();
        // The email is stored lowercased, e.g. "A@B" becomes "a@b".
        twsAccount.setEmail(email.toLowerCase());
        twsAccount.setPhoneNumber(phoneNumber);
        twsAccount.setPassword(password);

        try {
            // A failed put is ignored and the request goes ahead without phone_number in the
            // environment.
            environment.put("phone_number", phoneNumber);
        } catch (JSONException ignored) { }

        userAccountHelper.authenticate(twsAccount, environment, new UserAccountHelper.AuthenticationCallback() {
            @Override
            public void onResult(int response) {
                Logger.debug(this, "Result of creating session: %d", response);

                // 2xx and 3xx count as success except 307; e.g. 200 and 302 succeed, while 307,
                // 401 and 500 do not. validateAccounts and consentToMembership apply the same
                // rule.
                boolean isSuccessful = response >= 200 && response < 400 &&
                        response != 307;

                if (isSuccessful) {
                    Logger.info(this, String.format("TWS-Session created for %s", email));
                    // Only a successful login is persisted and followed by the visit record; the
                    // SESSION_CREATED event fires in both cases.
                    twsAccount.syncLocally(persistence);
                    recordLockstasyVisit(environment);
                }

                Event event = new Event(Event.Type.SESSION_CREATED);
                event.setArg("success", isSuccessful);
                event.setArg("response", response);
                subject.onNext(event);
            }
        });
    }

    public boolean requestedSessionExtension() {
        // Future.isDone is also true after cancellation, so this stays true once any watch has
        // been started, whether it fired or was cancelled.
        return sessionExtendWatcher.wasScheduled();
    }

    public void validateAccounts() {
        if (twsAccount == null) {
            Logger.debug(User.this, "There is no TwsAccount to validate");
            return;
        }

        Logger.info(User.this, "Validating account for %s : %s", twsAccount.getEmail(), twsAccount.getId());

        JSONObject environment = teleporteEnvironment.getEnvironment(twsAccount.getPhoneNumber());
        // Falls back to an empty list if the cache can't be read, so a non-auth failure below
        // would then install no memberships.
        ArrayList<TwsMembership> oldMemberships = new ArrayList<>();

        try {
            oldMemberships = persistence.restoreTwsMemberships();
        } catch (PersistenceException e) {
            e.printStackTrace();
        }

        // Started before the request so the ten-second timer covers the whole call; it replaces
        // any earlier watch task.
        sessionExtendWatcher.startSessionWatchTask();
        ArrayList<TwsMembership> finalOldMemberships = oldMemberships;

        userAccountHelper.extendToken(twsAccount, environment, new UserAccountHelper.AuthenticationCallback() {
            @Override
            public void onResult(int response) {
                // signOut may have cleared the account while the request was in flight.
                if (twsAccount == null) {
                    Logger.warn(this, "Tws account is null, not continuing with account setup");
                    return;
                }

                Logger.debug(this, "Session token extension request has completed");

                // Pending means the reply beat the timer, so the timer is cancelled; if the timer
                // already fired, SESSION_OFFLINE was already sent and this late reply is dropped.
                // If no watch exists, both checks are false and processing continues.
                if (sessionExtendWatcher.isPending()) {
                    sessionExtendWatcher.cancelSessionWatchTask();
                } else if (sessionExtendWatcher.wasScheduled()) {
                    Logger.debug(this, "The request has resolved later then our session watcher trigger. Ignoring it");
                    return;
                }

                boolean isSuccessful = response >= 200 && response < 400 &&
                        response != 307;

                if (isSuccessful) {
                    Logger.info(this, String.format("Successfully extended token for %s", twsAccount.getEmail()));

                    // Fresh active memberships keep the local update time of their cached copy
                    // with the same id: if cached m1 was updated at T and the refreshed m1 is
                    // active, the refreshed m1 gets T, while inactive or missing ones keep their
                    // own value.
                    if (finalOldMemberships != null) {
                        for (TwsMembership m : finalOldMemberships) {
                            TwsMembership currentMembership = twsAccount.getMembership(m.getId());
                            if (currentMembership != null && currentMembership.isActive()) {
                                currentMembership.setLocalUpdateDateTime(m.getLocalUpdateDateTime());
                            }
                        }
                    }

                    twsAccount.syncLocally(persistence);
                    recordLockstasyVisit(environment);

                    Event event = new Event(Event.Type.SESSION_EXTENDED);
                    event.setArg("success", true);
                    event.setArg("response", response);
                    subject.onNext(event);
                } else {
                    Event event = new Event(Event.Type.SESSION_OFFLINE);

                    // 401 and 403 disable the account and report failure; setAccountDisabled fires
                    // ACCOUNT_DISABLED only on the first transition.
                    if (response == HttpURLConnection.HTTP_UNAUTHORIZED || response == HttpURLConnection.HTTP_FORBIDDEN) {
                        Logger.warn(this, String.format("Account validation failed for %s", twsAccount.getEmail()));
                        setAccountDisabled(true);
                        event.setArg("success", false);
                    } else {
                        Logger.warn(this, "Account validation for %s resulted with HTTP code %d",
                                twsAccount.getEmail(), response);
                        Logger.info(this, "Using cached memberships");
                        event.setArg("success", true);
                        twsAccount.setTwsMemberships(finalOldMemberships);
                    }

                    event.setArg("response", response);
                    subject.onNext(event);
                }
            }
        });
    }

    private void recordLockstasyVisit(JSONObject environment) {
        userAccountHelper.recordLockstasyVisit(twsAccount, environment);
    }

    private void setAccountDisabled(boolean disabled) {
        // The previous value is read first so ACCOUNT_DISABLED is emitted only when going from
        // enabled to disabled, not on repeated 401s.
        boolean currentlyDisabled = twsAccount.isDisabled();
        twsAccount.setDisabled(disabled);

        if (disabled && !currentlyDisabled) {
            subject.onNext(new Event(Event.Type.ACCOUNT_DISABLED));
        }
    }

    public void signOut() {
        Logger.debug(User.this, "User is signing out");

        if (twsAccount != null) {
            // Stored data is purged before the field is cleared; SESSION_DESTROYED fires only when
            // there was an account to sign out.
            twsAccount.purge(persistence);
            twsAccount = null;

            Event event = new Event(Event.Type.SESSION_DESTROYED);
            subject.onNext(event);
        } else {
            Logger.error(User.this, "twsAccount is null on signOut");
        }
    }

    public void consentToMembership(TwsMembership membership) {
        userAccountHelper.membershipConsent(membership, new UserAccountHelper.AuthenticationCallback() {
            @Override
            public void onResult(int response) {
                boolean isSuccessful = response >= 200 && response < 400 &&
                        response != 307;

                if (isSuccessful) {
                    // The status change is persisted through the account only if one is loaded.
                    membership.setStatus(TwsMembership.STATUS_ACTIVE);
                    if (twsAccount != null) twsAccount.syncLocally(persistence);
                } else {
                    Logger.error(this, "Failed to update server with membership consent for %s", membership.getLoggingIdentifier());
                }

                // Observers are told on both outcomes, with the raw response code; no Event is
                // published for consent.
                for (TwsMembershipConsentObserver observer: twsConsentObservers) {
                    observer.membershipConsented(membership, isSuccessful, response);
                }
            }
        });
    }

    public TwsAccount getTwsAccount() {
        if (twsAccount == null) {
            // Lazy restore: the first call after a restart or signOut reads the account and then
            // its token from persistence; if none is stored, the field stays null and each call
            // retries.
            twsAccount = TwsAccount.fromPersistence(persistence);
            if (twsAccount != null) {
                twsAccount.restoreTwsToken(persistence);
            } else {
                Logger.debug(User.this, "User has no tws account to restore");
            }
        }

        return twsAccount;
    }

    public void resetPassword(TwsAccount account) {
        userAccountHelper.reset(account, new UserAccountHelper.AuthenticationCallback() {
            @Override
            public void onResult(int response) {
                Logger.debug(this, "Received a response code of %d after resetting password for %s",
                        response, account.getEmail());

                Event event = new Event(Event.Type.PASSWORD_RESET);
                event.setArg("response", response);
                subject.onNext(event);
            }
        });
    }

    public void recoverAccount(AccountIntentData data) {
        userAccountHelper.recoverAccount(data, new UserAccountHelper.AuthenticationCallback() {
            @Override
            public void onResult(int response) {
                Logger.debug(this, "Received a response code of %d after recovering account for %s",
                        response, data.email);

                Event event = new Event(Event.Type.ACCOUNT_RECOVERED);
                event.setArg("response", response);
                subject.onNext(event);
            }
        });
    }

    public void activateAccount(AccountIntentData data) {
        // Signing out first purges the previous account and emits SESSION_DESTROYED before the
        // activation request is sent.
        if (twsAccount != null) {
            signOut();
        }

        userAccountHelper.activateAccount(data, new UserAccountHelper.AuthenticationCallback() {
            @Override
            public void onResult(int response) {
                Logger.debug(this, "Received a response code of %d after activating account for %s",
                        response, data.email);

                Event event = new Event(Event.Type.ACCOUNT_ACTIVATED);
                event.setArg("response", response);
                subject.onNext(event);
            }
        });
    }

    /**
     * Returns a new empty list when no account is loaded, so callers can test its size without a
     * null check.
     */
    public ArrayList<String> getDeviceLockedMembershipNames() {
        if (twsAccount != null) {
            return twsAccount.getDeviceLockedMembershipNames();
        }

        return new ArrayList<>();
    }

    public boolean hasPendingConsentMembership() {
        if (twsAccount == null) return false;

        // This check and the two after it read only the loaded field; they return false rather
        // than restoring from persistence.
        for (TwsMembership membership : twsAccount.getTwsMemberships()) {
            if (membership.getStatus() == TwsMembership.STATUS_PENDING_CONSENT) return true;
        }

        return false;
    }

    public boolean hasSuspendedMembership() {
        if (twsAccount == null) return false;

        for (TwsMembership membership : twsAccount.getTwsMemberships()) {
            if (membership.getStatus() == TwsMembership.STATUS_DISABLED) return true;
        }

        return false;
    }

    public boolean hasMembershipInMaintenance() {
        if (twsAccount == null) return false;

        for (TwsMembership membership: twsAccount.getTwsMemberships()) {
            if (membership.inMaintenance()) return true;
        }

        return false;
    }

    public boolean hasDeviceLockedMembership() {
        // True when at least one device-locked membership name is returned.
        return getDeviceLockedMembershipNames().size() > 0;
    }

    /**
     * Carries a type plus named arguments. The session events set "success" (boolean) and
     * "response" (int); password, recovery and activation events set only "response";
     * ACCOUNT_DISABLED and SESSION_DESTROYED set none.
     */
    public static class Event {
        public enum Type {
            ACCOUNT_ACTIVATED, ACCOUNT_RECOVERED, ACCOUNT_DISABLED, PASSWORD_RESET,
            MEMBERSHIP_CONSENTED, SESSION_CREATED, SESSION_EXTENDED, SESSION_DESTROYED,
            SESSION_OFFLINE
        }

        private Type type;
        private HashMap<String, Object> args = new HashMap<>();

        /**
         * Private, so only User creates events.
         */
        private Event(Type type) {
            this.type = type;
        }

        public Type getType() { return type; }

        public void setArg(String key, Object val) { args.put(key, val); }

        public int getIntArg(String key) throws ArgumentException {
            throwIfArgMissing(key);
            try {
                // Unboxes the stored Integer; asking for "success" as an int throws
                // ArgumentException because a Boolean cannot be cast to Integer.
                return (int) args.get(key);
            } catch (ClassCastException e) {
                throw new ArgumentException(String.format(Locale.US, "Arg %s is not of type int", key));
            }
        }

        public boolean getBooleanArg(String key) throws ArgumentException {
            throwIfArgMissing(key);
            try {
                return (boolean) args.get(key);
            } catch (ClassCastException e) {
                throw new ArgumentException(String.format(Locale.US, "Arg %s is not of type boolean", key));
            }
        }

        /**
         * A missing key, e.g. "success" on a PASSWORD_RESET event, raises ArgumentException
         * instead of returning a default.
         */
        private void throwIfArgMissing(String key) throws ArgumentException {
            if (!args.containsKey(key)) {
                throw new ArgumentException(String.format(Locale.US, "Arg %s doesn't exist", key));
            }
        }

        public class ArgumentException extends Exception {
            public ArgumentException(String message) {
                super(message);
            }
        }
    }

    // Emits the timeout in seconds when a session extension request has not resolved in time
    private static class RequestWatcher {
        /**
         * One thread runs the timer; the subscriber in User's constructor moves its emission to
         * the main thread.
         */
        private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
        /**
         * Null until the first watch; afterwards it holds the latest task, whose pending, fired or
         * cancelled state drives the checks below.
         */
        private ScheduledFuture<?> task;
        private PublishSubject<Integer> subject;

        RequestWatcher() {
            task = null;
            subject = PublishSubject.create();
        }

        void startSessionWatchTask() {
            if (task != null) {
                // Cancels an earlier watch so only the latest request can time out.
                task.cancel(true);
            }

            final int timeoutTime = 10;
            Runnable watchTask = () -> {
                Logger.debug(RequestWatcher.this, "Session extend timer has timed out after %d seconds", timeoutTime);
                subject.onNext(timeoutTime);
            };

            // Fires once after ten seconds unless cancelled first.
            task = scheduler.schedule(watchTask, timeoutTime, TimeUnit.SECONDS);
        }

        void cancelSessionWatchTask() {
            Logger.debug(RequestWatcher.this, "Cancelling session watcher");
            // Assumes a watch has been started; User calls this only after isPending is true,
            // which guarantees task is non-null.
            task.cancel(true);
        }

        boolean hasCompleted() {
            // Future.isDone is true both after the timer ran and after cancellation, so this
            // cannot tell the two apart.
            return task != null && task.isDone();
        }

        boolean isPending() {
            return task != null && !task.isDone();
        }

        boolean wasScheduled() {
            return isPending() || hasCompleted();
        }

        Observable<Integer> observe() {
            return subject.hide();
        }
    }
}

/*
 * getInstance works without an initialized FirebaseApp, unlike the real client.
 */
package com.google.firebase.crashlytics;

import ca.dalvenia.teleporte.service.utils.Logger;

/**
 * Stand-in for the crash-reporting client, which needs Google's service configuration: a
 * recorded exception goes to the app's log instead of the crash-reporting service.
 */
public class FirebaseCrashlytics {

    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void recordException(Throwable throwable) {
        Logger.error(this, "Recorded exception: %s", String.valueOf(throwable));
    }
}

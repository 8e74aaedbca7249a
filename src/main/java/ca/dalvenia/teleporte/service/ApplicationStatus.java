/*
 * Records whether this process is foreground or visible by reading its own importance through
 * ActivityManager.getMyMemoryState, and publishes each new result to a PublishSubject.
 */
package ca.dalvenia.teleporte.service;

import android.app.ActivityManager;

import io.reactivex.rxjava3.subjects.PublishSubject;

/**
 * Application Status
 *
 * Class that keeps the current state of the application.
 *
 */
public class ApplicationStatus {

    private boolean applicationInForeground = false;
    private PublishSubject<Boolean> subject;

    public ApplicationStatus() {
        // The subject must exist before the first update. That update's value reaches no
        // subscriber, because PublishSubject does not replay.
        subject = PublishSubject.create();
        updateApplicationStatus();
    }

    public void updateApplicationStatus(){

        ActivityManager.RunningAppProcessInfo myProcess = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(myProcess);

        // A visible process counts as in the foreground too.
        applicationInForeground = (myProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) ||
        (myProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE);

        subject.onNext(applicationInForeground);
    }
}

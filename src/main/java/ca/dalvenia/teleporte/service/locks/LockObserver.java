/*
 * Callback fired with the Lock whose state was updated.
 */
package ca.dalvenia.teleporte.service.locks;

public interface LockObserver {
    void updated(Lock lock);
}

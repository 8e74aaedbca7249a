/*
 * Callback that hands over a Lock together with its raw status bytes.
 */
package ca.dalvenia.teleporte.service.locks;

public interface LockStatusObserver {
    void statusUpdated(Lock lock, byte[] status);
}

/*
 * Called with the Lock whenever it announces a multi-auth update.
 */
package ca.dalvenia.teleporte.service.interfaces;

import ca.dalvenia.teleporte.service.locks.Lock;

public interface MultiAuthObserver
{
    void notifyMultiAuthRequired(Lock lock);
}

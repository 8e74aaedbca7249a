/*
 * Listener for account lifecycle events. Add, activate and reset events carry a
 * UserAccountHelper.Result, while remove and disable pass only the Account.
 */
package ca.dalvenia.teleporte.service;

public interface UserAccountObserver {
    void accountAdded(UserAccountHelper.Result result, Account account);

    void accountActivated(UserAccountHelper.Result result, AccountActivationData data);

    void accountReset(UserAccountHelper.Result result, Account account);

    void accountRemoved(Account account);

    void accountDisabled(Account account);
}

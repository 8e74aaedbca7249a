/*
 * Reports membership consent results with success flag and error code.
 */
package ca.dalvenia.teleporte.service.interfaces;

import ca.dalvenia.teleporte.service.TwsMembership;

public interface TwsMembershipConsentObserver
{
    public void membershipConsented(TwsMembership membership, boolean success, int errorCode);
}

/*
 * Models a user account: identity fields, an authentication token, a list of tenant memberships
 * and a disabled flag. Several methods filter the memberships, keeping either those that are
 * active and not device-locked or those that are device-locked. syncLocally, purge,
 * restoreTwsToken and fromPersistence move the account, token and memberships to and from a
 * Persistence store. Each catches PersistenceException and only logs it, so callers are not told
 * about failures.
 */
package ca.dalvenia.teleporte.service;

import ca.dalvenia.teleporte.service.persistence.Persistence;
import ca.dalvenia.teleporte.service.persistence.PersistenceException;
import ca.dalvenia.teleporte.service.utils.Logger;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class TwsAccount {
    private String id = "";

    private String email = "";

    private String phoneNumber = "";

    // Transient: kept in memory only, excluded from serialization.
    private transient String password = "";

    private String firstName = "";

    private String lastName = "";

    private TwsToken twsToken;

    /**
     * Only read by toDebugString here, where null prints as "null".
     */
    private Date localUpdateDateTime = null;

    /**
     * Starts empty and stays non-null unless setTwsMemberships is given null.
     */
    private ArrayList<TwsMembership> twsMemberships = new ArrayList<>();

    private boolean disabled = false;

    public TwsAccount() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public TwsToken getTwsToken() {
        return twsToken;
    }

    public void setTwsToken(TwsToken twsToken) {
        this.twsToken = twsToken;
    }

    /**
     * Returns the live list, so callers that modify it change the account's memberships directly.
     */
    public ArrayList<TwsMembership> getTwsMemberships() {
        return twsMemberships;
    }

    /**
     * A membership is usable only when it is active and not device-locked, so an active but
     * device-locked one is left out.
     */
    public ArrayList<TwsMembership> getActiveMemberships() {
        ArrayList<TwsMembership> activeMemberships = new ArrayList<>();
        for(TwsMembership mem : twsMemberships) {
            if(mem.isActive() && !mem.isDeviceLocked()) {
                activeMemberships.add(mem);
            }
        }

        return activeMemberships;
    }

    /**
     * Returns the ids from getActiveMemberships in list order; getUsableTwsMembershipIds builds
     * the same array the same way.
     */
    public String[] getActiveMembershipIds() {
        ArrayList<TwsMembership> activeMemberships = getActiveMemberships();
        String[] membershipIds = new String[ activeMemberships.size() ];
        for(int i = 0; i < membershipIds.length; i++) {
            membershipIds[i] = activeMemberships.get(i).getId();
        }

        return membershipIds;
    }

    /**
     * Ids of every membership, active or not, in list order.
     */
    public String[] getTwsMembershipIds() {
        String[]  membershipIds = new String[ twsMemberships.size() ];
        for(int i = 0; i < membershipIds.length; i++) {
            membershipIds[i] = twsMemberships.get(i).getId();
        }

        return membershipIds;
    }

    public String[] getUsableTwsMembershipIds() {
        ArrayList<TwsMembership> activeMemberships = getActiveMemberships();
        String[] membershipsIds = new String[activeMemberships.size()];
        for(int i = 0; i < membershipsIds.length; i++) {
            membershipsIds[i] = activeMemberships.get(i).getId();
        }

        return membershipsIds;
    }

    /**
     * Device-locked memberships are collected whether active or not.
     */
    public ArrayList<TwsMembership> getDeviceLockedMemberships() {
        ArrayList<TwsMembership> deviceLockedMemberships = new ArrayList<>();
        for(TwsMembership membership : twsMemberships) {
            if(membership.isDeviceLocked()) {
                deviceLockedMemberships.add(membership);
            }
        }

        return deviceLockedMemberships;
    }

    public ArrayList<String> getDeviceLockedMembershipNames() {
        ArrayList<String> tenantNames = new ArrayList<>();
        for(TwsMembership membership : getDeviceLockedMemberships()) {
            tenantNames.add(membership.getTenantName());
        }

        return tenantNames;
    }

    /**
     * Stores the given list itself, not a copy, so purge's clear() also empties the caller's list.
     */
    public void setTwsMemberships(ArrayList<TwsMembership> memberships) {
        twsMemberships = memberships;
    }

    /**
     * Case-insensitive match on id, returning the first hit or null when none matches; every
     * stored membership must have a non-null id.
     */
    public TwsMembership getMembership(String membershipId) {
        for(TwsMembership twsMembership : twsMemberships) {
            if(twsMembership.getId().equalsIgnoreCase(membershipId)) {
                return twsMembership;
            }
        }

        return null;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    public void setLocalUpdateDateTime(Date localUpdateDateTime) { this.localUpdateDateTime = localUpdateDateTime; }

    public String toDebugString() {
        return String.format(
                Locale.US,
                "[email=%s][last_updated_at=%s]",
                email,
                localUpdateDateTime == null ? "null" : localUpdateDateTime.toString()
        );
    }

    /**
     * Writes the account, then the token, then replaces all stored memberships; removing them
     * first makes the stored set mirror the in-memory list, deletions included. A
     * PersistenceException at any step skips the rest and is only logged, leaving earlier writes
     * in place.
     */
    public void syncLocally(Persistence persistence) {
        try {
            Logger.debug(this, "Synchronizing TWS account: %s", toDebugString());
            persistence.updateTwsAccount(this);

            Logger.debug(this, "Synchronizing TWS token %s", twsToken == null ? "null" : twsToken.toDebugString());
            persistence.updateTwsToken(twsToken);
            persistence.removeTwsMemberships();
            for (TwsMembership membership : twsMemberships) {
                Logger.debug(
                        this,
                        "Synchronizing TWS membership %s: %s",
                        membership.getLoggingIdentifier(),
                        membership.toDebugString()
                );
                persistence.updateTwsMembership(membership);
            }
        } catch (PersistenceException e) {
            Logger.error(this, "Can't sync tws account locally: %s", e.getMessage());
        }
    }

    /**
     * Clears the token and memberships in memory before removing the stored account, token and
     * memberships; if one removal fails the later ones are skipped, but memory is already cleared.
     */
    public void purge(Persistence persistence) {
        try {
            twsToken = null;
            twsMemberships.clear();

            persistence.removeTwsAccount();
            persistence.removeTwsToken();
            persistence.removeTwsMemberships();
        } catch (PersistenceException e) {
            Logger.error(this, "Can't purge tws account: %s", e.getMessage());
        }
    }

    public void restoreTwsToken(Persistence persistence) {
        try {
            // On PersistenceException the assignment does not happen, so the previous token stays
            // in place.
            twsToken = persistence.restoreTwsToken();
            Logger.info(this, String.format("Token for %s restored from persistence - %s", getEmail(), twsToken.toDebugString()));
        }
        catch (PersistenceException e) {
            Logger.error(this, String.format("Cannot restore token information for %s from persistence", getEmail()));
        }
    }

    /**
     * Returns null if restoring throws PersistenceException, so callers must handle null.
     */
    static TwsAccount fromPersistence(Persistence persistence) {
        TwsAccount account = null;
        try {
            account = persistence.restoreTwsAccount();
        } catch (PersistenceException e) {
            Logger.error(TwsAccount.class, "Cannot restore tws account: %s", e.getMessage());
        }

        return account;
    }

    /**
     * Compares emails ignoring case; intentData.email must be non-null since equalsIgnoreCase is
     * called on it.
     */
    public boolean matches(AccountIntentData intentData) {
        return intentData.email.equalsIgnoreCase(email);
    }
}

/*
 * Mutable record of one site visit event: the account, session id, location, server, user id,
 * event type, event time and whether it has been sent to the server. Instances are made inside
 * this package through the no-argument constructor and setters, or from anywhere through the
 * public Builder, whose build copies all eight values. Fields left unset stay null, zero or false,
 * and nothing here validates them.
 */
package ca.dalvenia.teleporte.service;

import ca.dalvenia.teleporte.service.lockstasy.resources.LockstasyAccount;

import java.util.Locale;

public class SiteVisit {
    ////////////////////// Instance Fields //////////////////////

    private LockstasyAccount lockstasyAccount;
    private String sessionUUID;
    private String location;
    private String server;
    private int userId;
    private int eventType;
    private long eventTime;
    /**
     * Changed only through setSentToServer or the builder, and read back with wasSentToServer.
     */
    private boolean sentToServer;

    ////////////////////// Constructor //////////////////////

    SiteVisit() {

    }

    /**
     * Package-private, like the empty constructor, so code outside this package has to go through
     * Builder.build.
     */
    SiteVisit(Builder builder) {
        this.lockstasyAccount = builder.lockstasyAccount;
        this.sessionUUID = builder.sessionUUID;
        this.location = builder.location;
        this.server = builder.server;
        this.sentToServer = builder.sentToServer;
        this.eventTime = builder.eventTime;
        this.userId = builder.userId;
        this.eventType = builder.eventType;
    }

    ////////////////////// Instance Methods //////////////////////

    public void setLockstasyAccount(LockstasyAccount lockstasyAccount) {
        this.lockstasyAccount = lockstasyAccount;
    }

    public void setSessionUuid(String sessionUUID) {
        this.sessionUUID = sessionUUID;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public void setEventType(int eventType) {
        this.eventType = eventType;
    }

    public void setEventTime(long eventTime) {
        this.eventTime = eventTime;
    }

    public void setSentToServer(boolean sentToServer) {
        this.sentToServer = sentToServer;
    }

    public LockstasyAccount getLockstasyAccount() {
        return lockstasyAccount;
    }

    public String getSessionUuid() {
        return sessionUUID;
    }

    public String getLocation() {
        return location;
    }

    public String getServer() {
        return server;
    }

    public int getUserId() {
        return userId;
    }

    public int getEventType() {
        return eventType;
    }

    public long getEventTime() {
        return eventTime;
    }

    public boolean wasSentToServer() {
        return this.sentToServer;
    }

    public String toDebugString() {
        // Locale.US keeps digits from %d unlocalized. eventTime and sentToServer go through %s, so
        // they print as a plain long and true or false, and a null field prints as null.
        return String.format(Locale.US, "[SessionID: %s, Location: %s, Server: %s, UserID: %d, Event type: %d, Event time: %s, Sent to server: %s]",
                this.sessionUUID, this.location, this.server, this.userId, this.eventType, this.eventTime, this.sentToServer);
    }

    ////////////////////// Builder //////////////////////

    public static class Builder {
        private LockstasyAccount lockstasyAccount;
        private String sessionUUID;
        private String location;
        private String server;
        private int userId;
        private int eventType;
        /**
         * Stored exactly as given; no unit or clock is applied here.
         */
        private long eventTime;
        private boolean sentToServer;

        /**
         * Makes a new SiteVisit from the builder's current values on each call, so one builder can
         * produce several visits.
         */
        public SiteVisit build() {
            return new SiteVisit(this);
        }

        public Builder setLockstasyAccount(LockstasyAccount lockstasyAccount) {
            this.lockstasyAccount = lockstasyAccount;
            return this;
        }

        public Builder setSessionUuid(String sessionUUID) {
            this.sessionUUID = sessionUUID;
            return this;
        }

        public Builder setLocation(String location) {
            this.location = location;
            return this;
        }

        public Builder setServer(String server) {
            this.server = server;
            return this;
        }

        public Builder setSentToServer(boolean sentToServer) {
            this.sentToServer = sentToServer;
            return this;
        }

        public Builder setEventTime(long time) {
            this.eventTime = time;
            return this;
        }

        public Builder setUserId(int userId) {
            this.userId = userId;
            return this;
        }

        public Builder setEventType(int eventType) {
            this.eventType = eventType;
            return this;
        }
    }
}

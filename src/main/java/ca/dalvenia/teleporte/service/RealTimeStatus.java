/*
 * Holds one real-time status report for a lock: status type, hardware id, membership id, raw data,
 * fingerprints, trusted time, creation and update times, and an optional work session id. The
 * nested Builder collects these values, and the constructor copies them one to one. After
 * building, only raw data and trusted time can be changed through setters. decorate lets a work
 * session stamp its id on the report, and getEventMembershipId exposes the membership id to the
 * WorkSessionEvent contract.
 */
package ca.dalvenia.teleporte.service;

import ca.dalvenia.teleporte.service.interfaces.WorkSessionEvent;

public class RealTimeStatus implements WorkSessionEvent {
    private int statusType;
    private long hardwareId;
    private String membershipId;
    private String rawData;
    private String fingerprints;
    private long trustedTime;
    private long createdAt;
    private long updatedAt;
    private String workSessionId;

    /**
     * Package-private, so it is reached through Builder.build(). Any value never set on the
     * builder stays 0 or null, for example createdAt stays 0.
     */
    RealTimeStatus(Builder builder) {
        this.statusType = builder.statusType;
        this.hardwareId = builder.hardwareId;
        this.membershipId = builder.membershipId;
        this.rawData = builder.rawData;
        this.fingerprints = builder.fingerprints;
        this.trustedTime = builder.trustedTime;
        this.createdAt = builder.createdAt;
        this.updatedAt = builder.updatedAt;
        this.workSessionId = builder.workSessionId;
    }

    public void setRawData(String rawData) {
        this.rawData = rawData;
    }

    public void setTrustedTime(long trustedTime) {
        this.trustedTime = trustedTime;
    }

    /////////////////////////////////////////////////////////////
    // getters
    /////////////////////////////////////////////////////////////

    public int getStatusType() {
        return statusType;
    }

    public long getHardwareId() {
        return hardwareId;
    }

    public String getMembershipId() {
        return membershipId;
    }

    public String getRawData() {
        return rawData;
    }

    public String getFingerprints() {
        return fingerprints;
    }

    public long getTrustedTime() {
        return trustedTime;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }

    public String getWorkSessionId() {
        return workSessionId;
    }

    @Override
    public void decorate(WorkSession workSession) {
        // The session id is copied only when the session has a positive start time and is active.
        // Otherwise any id given through the builder stays unchanged.
        if (workSession.getStartedAtTime() > 0 && workSession.isActive()) {
            this.workSessionId = workSession.getSessionId();
        }
    }

    @Override
    public String getEventMembershipId() {
        return this.membershipId;
    }

    /**
     * Each setter returns the same builder so calls can be chained. build() can run repeatedly,
     * and each call yields a new report with the builder's current values.
     */
    public static class Builder {
        private int statusType;
        private long hardwareId;
        private String membershipId;
        private String rawData;
        private String fingerprints;
        private long trustedTime;
        private long createdAt;
        private long updatedAt;
        private String workSessionId;

        public Builder() {}

        public RealTimeStatus build() {
            return new RealTimeStatus(this);
        }

        public Builder setWorkSessionId(String workSessionId) {
            this.workSessionId = workSessionId;
            return this;
        }

        public Builder setFingerprints(String fingerprints) {
            this.fingerprints = fingerprints;
            return this;
        }

        public Builder setStatusType(int statusType) {
            this.statusType = statusType;
            return this;
        }

        public Builder setHardwareId(long hardwareId) {
            this.hardwareId = hardwareId;
            return this;
        }

        public Builder setMembershipId(String membershipId) {
            this.membershipId = membershipId;
            return this;
        }

        public Builder setRawData(String rawData) {
            this.rawData = rawData;
            return this;
        }

        public Builder setTrustedTime(long trustedTime) {
            this.trustedTime = trustedTime;
            return this;
        }

        public Builder setCreatedAt(long createdAt) {
            this.createdAt = createdAt;
            return this;
        }

        public Builder setUpdatedAt(long updatedAt) {
            this.updatedAt = updatedAt;
            return this;
        }
    }
}

/*
 * Holds one note taken at a lock, with its text, photo, location, lock and user identifiers and
 * timestamp, and takes part in work sessions as a WorkSessionEvent. Notes are assembled with the
 * nested Builder, which copies every field into the note. After that, only the persistent id, the
 * support ticket attempt count and the work session id set by decorate can change. Because the
 * constructor copies all builder fields, the -1 and empty-string initializers on the fields never
 * survive construction. Any builder field left unset arrives as null for strings and 0 for
 * numbers.
 */
package ca.dalvenia.teleporte.service;

import ca.dalvenia.teleporte.service.interfaces.WorkSessionEvent;
import ca.dalvenia.teleporte.service.utils.Utilities;

import java.util.Locale;

public class LockNote implements WorkSessionEvent {
    private long persistentId = -1;
    private String uuid = "";
    private String twsMembershipId = "";
    private String locksmithUuid = "";
    private String location = "";
    private String message = "";
    private String photo = "";
    private String lockName = "";
    private long hardwareId = -1;
    private int userId = -1;
    private int supportTicketAttempts = -1;
    private String workSessionId = "";
    private long takenAt = -1;

    /**
     * Package-private, so code outside this package creates notes through Builder.build().
     */
    LockNote(Builder builder) {
        this.uuid = builder.uuid;
        this.persistentId = builder.persistentId;
        this.twsMembershipId = builder.twsMembershipId;
        this.locksmithUuid = builder.locksmithUuid;
        this.location = builder.location;
        this.message = builder.message;
        this.photo = builder.photo;
        this.lockName = builder.lockName;
        this.hardwareId = builder.hardwareId;
        this.userId = builder.userId;
        this.supportTicketAttempts = builder.supportTicketAttempts;
        this.workSessionId = builder.workSessionId;
        this.takenAt = builder.takenAt;
    }

    public void setPersistentId(long persistentId) { this.persistentId = persistentId; }
    /**
     * These two setters and decorate are the only ways to change a note after it is built.
     */
    public void setSupportTicketAttempts(int supportTicketAttempts) { this.supportTicketAttempts = supportTicketAttempts; }

    public long getPersistentId() {
        return persistentId;
    }

    public String getUuid() {
        return uuid;
    }

    public String getTwsMembershipId() {
        return twsMembershipId;
    }

    public String getLocksmithUuid() {
        return locksmithUuid;
    }

    public String getLocation() {
        return location;
    }

    public String getMessage() {
        return message;
    }

    public String getPhoto() {
        return photo;
    }

    public String getLockName() {
        return lockName;
    }

    public long getHardwareId() {
        return hardwareId;
    }

    public int getUserId() {
        return userId;
    }

    public int getSupportTicketAttempts() {
        return supportTicketAttempts;
    }

    public String getWorkSessionId() {
        return workSessionId;
    }

    public long getTakenAt() {
        return takenAt;
    }

    /**
     * The fields have package access and no defaults of their own, so a builder can be reused, and
     * each build() makes a new note from the values set so far.
     */
    public static class Builder {
        long persistentId;
        String uuid;
        String twsMembershipId;
        String locksmithUuid;
        String location;
        String message;
        String photo;
        String lockName;
        long hardwareId;
        int userId;
        int supportTicketAttempts;
        String workSessionId;
        long takenAt;

        public LockNote build() {
            return new LockNote(this);
        }

        public Builder setPersistentId(long persistentId) {
            this.persistentId = persistentId;
            return this;
        }

        public Builder setUuid(String uuid) {
            this.uuid = uuid;
            return this;
        }

        public Builder setTwsMembershipId(String twsMembershipId) {
            this.twsMembershipId = twsMembershipId;
            return this;
        }

        public Builder setLocksmithUuid(String locksmithUuid) {
            this.locksmithUuid = locksmithUuid;
            return this;
        }

        public Builder setLocation(String location) {
            this.location = location;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setPhoto(String photo) {
            this.photo = photo;
            return this;
        }

        public Builder setLockName(String lockName) {
            this.lockName = lockName;
            return this;
        }

        public Builder setHardwareId(long hardwareId) {
            this.hardwareId = hardwareId;
            return this;
        }

        public Builder setUserId(int userId) {
            this.userId = userId;
            return this;
        }

        public Builder setSupportTicketAttempts(int supportTicketAttempts) {
            this.supportTicketAttempts = supportTicketAttempts;
            return this;
        }

        public Builder setWorkSessionId(String workSessionId) {
            this.workSessionId = workSessionId;
            return this;
        }

        public Builder setTakenAt(long takenAt) {
            this.takenAt = takenAt;
            return this;
        }
    }

    public String toDebugString() {
        // Locale.US keeps number formatting independent of the device locale; takenAt is divided
        // by 1000 before it is handed to the time formatter.
        return String.format(Locale.US, "[uuid=%s][membership=%s][hwid=%d][userId=%d][takenAt=%s]", uuid, twsMembershipId, hardwareId, userId, Utilities.longTimeToString(takenAt / 1000));
    }

    @Override
    public void decorate(WorkSession workSession) {
        // The session id is attached only when the session has a positive start time and is
        // active; otherwise any id already set stays as it was.
        if (workSession.getStartedAtTime() > 0 && workSession.isActive()) {
            this.workSessionId = workSession.getSessionId();
        }
    }

    @Override
    public String getEventMembershipId() {
        // Reports the membership this note belongs to, the same value getTwsMembershipId returns.
        return twsMembershipId;
    }
}

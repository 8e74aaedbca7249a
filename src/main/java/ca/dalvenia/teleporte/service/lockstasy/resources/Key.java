/*
 * Plain holder for one lock key: its ids, validity bounds, signature, checksum, membership
 * reference and the server configuration attached to it.
 */
package ca.dalvenia.teleporte.service.lockstasy.resources;

import java.util.Locale;

public class Key {
    /**
     * Only persistentId, serverConfiguration and membershipReference have setters; the other
     * fields have only getters here and start at -1 or the empty string.
     */
    private long persistentId = -1;
    private long id = -1;
    private long activeStatus = -1;
    private long userId = -1;
    private long lockId = -1;

    private long validFrom = -1;
    private long validTill = -1;
    private long validTillActual = -1;

    private String updatedAt = "";
    /**
     * Null until setServerConfiguration is called, so callers of getServerConfiguration must allow
     * for null.
     */
    private ServerConfiguration serverConfiguration = null;
    private String signature = "";

    private String checkSum = "";

    private String membershipReference = "";

    public void setServerConfiguration(ServerConfiguration configuration) {
        serverConfiguration = configuration;
    }

    public long getPersistentId() {
        return persistentId;
    }

    public void setPersistentId(long id) {
        persistentId = id;
    }

    public String toDebugString() {
        // Leaves out persistentId, signature, checksum, membership reference and the server
        // configuration.
        return String.format(Locale.US, "[id:%d,updated_at:%s,user_id:%d,lock_id:%d,valid_from:%d,valid_till:%d,valid_till_actual:%d]",
                id, updatedAt, userId, lockId, validFrom, validTill, validTillActual);
    }

    public ServerConfiguration getServerConfiguration() {
        return serverConfiguration;
    }

    public long getValidFrom() {
        return validFrom;
    }

    public long getValidTill() {
        return validTill;
    }

    public long getValidTillActual() {
        return validTillActual;
    }

    public long getActiveStatus() {
        return activeStatus;
    }

    public long getId() {
        return id;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public long getUserId() {
        return userId;
    }

    public long getLockId() {
        return lockId;
    }

    public String getSignature() {
        return signature;
    }

    public String getCheckSum() {
        return checkSum;
    }

    public String getMembershipReference() {
        return membershipReference;
    }

    public void setMembershipReference(String membershipReference) {
        this.membershipReference = membershipReference;
    }
}

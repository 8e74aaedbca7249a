/*
 * Models one membership of the account in a tenant: an id, a numeric status, maintenance and
 * device-lock flags, and the tenant's name, feature switches and work-session parameters. The read
 * accessors fall back to empty strings or default-constructed objects when the tenant or server is
 * absent, so logging and UI checks need no null test on those. Equality and hashing depend only on
 * id, so a freshly fetched membership matches a cached one with the same id even when their status
 * or timestamps differ.
 */
package ca.dalvenia.teleporte.service;

import androidx.annotation.Keep;

import java.util.Date;
import java.util.Locale;
import java.util.Objects;

public class TwsMembership {
    private String id = "";
    /**
     * Starts at STATUS_UNDEFINED, so isActive is false until a status is set or loaded.
     */
    private int status = STATUS_UNDEFINED;
    private int tenantUserId = 0;
    /**
     * Null until set; setLocalUpdateDateTime lets a refreshed membership carry over the time
     * recorded on its cached copy.
     */
    private Date localUpdateDateTime = null;
    private Tenant tenant = null;
    private Server server = null;
    private boolean inMaintenance = false;
    private boolean deviceLocked = false;

    /**
     * Pending consent is 0, so a status left at the int default would read as pending consent; the
     * status field starts at STATUS_UNDEFINED instead.
     */
    public static int STATUS_UNDEFINED = -1;
    public static int STATUS_ACTIVE = 1;
    public static int STATUS_PENDING_CONSENT = 0;
    public static int STATUS_DISABLED = 2;

    public String getId() {
        return id;
    }

    public int getTenantUserId() {
        return tenantUserId;
    }

    public boolean isDeviceLocked() { return deviceLocked; }

    public Date getLocalUpdateDateTime() {
        return localUpdateDateTime;
    }

    public void setLocalUpdateDateTime(Date value) { localUpdateDateTime = value; }

    public int getStatus() {
        return status;
    }

    public boolean isActive() {
        return status == STATUS_ACTIVE;
    }

    public void setStatus(int value) {
        status = value;
    }

    void setInMaintenance(boolean value) {
        inMaintenance = value;
    }

    public String toDebugString() {
        String lastUpdatedAt = localUpdateDateTime == null ? "null" : localUpdateDateTime.toString();
        // Locale.US keeps the %d tenant user id in ASCII digits whatever the device locale; a null
        // timestamp prints as "null".
        return String.format(Locale.US, "[id=%s][tenant_user_id=%d][tenant_name=%s][last_updated_at=%s]",
                id, tenantUserId, getTenantName(), lastUpdatedAt);
    }

    public String getLoggingIdentifier() {
        // Joins tenant name and id with a colon, e.g. "North:m1", or ":m1" when no tenant is set.
        return String.format("%s:%s", getTenantName(), getId());
    }

    public Tenant getTenant() { return tenant; }

    public Tenant.Features getTenantFeatures() {
        // With no tenant this returns a new Features with every flag false; a tenant whose
        // features field is null still yields null.
        if (tenant == null) return new Tenant.Features();

        return tenant.features;
    }

    public Tenant.WorkSessionParameters getWorkSessionParameters() {
        // Same fallback as getTenantFeatures: the defaults are auto-suspend off and 0 for getWstl.
        if (tenant == null) return new Tenant.WorkSessionParameters();

        return tenant.workSessionParameters;
    }

    public String getTenantName() { return tenant == null ? "" : tenant.name; }

    public String getTenantServerAlias() { return server == null ? "" : server.alias; }

    public boolean inMaintenance() {
        return inMaintenance;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Requires an exact class match rather than instanceof, so a subclass instance never
        // equals a TwsMembership.
        if (o == null || TwsMembership.class != o.getClass()) return false;
        TwsMembership that = (TwsMembership) o;
        // Only id is compared; two memberships with id "m1" are equal even if one is active and
        // the other disabled.
        return Objects.equals(id, that.id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }

    public static class Server {
        private String alias;
    }

    @Keep
    public static class Tenant {
        private String name = "";
        private Features features = null;
        private WorkSessionParameters workSessionParameters = null;

        public String getName() { return name; }

        public Features getFeatures() { return features; }

        public WorkSessionParameters getWorkSessionParameters() {
            return workSessionParameters;
        }

        @Keep
        public static class Features {
            private boolean siteVisitRecords = false;
            private boolean lockNotes = false;
            private boolean rts = false;
            private boolean keyRequests = false;

            public boolean siteVisitRecordsEnabled() { return siteVisitRecords; }
            public boolean lockNotesEnabled() { return lockNotes; }
            public boolean rtsEnabled() { return rts; }
            public boolean keyRequestsEnabled() { return keyRequests; }
        }

        @Keep
        public static class WorkSessionParameters {
            private boolean autoSuspend = false;
            private long wstl = 0;

            public boolean isAutoSuspendOn() { return autoSuspend; }
            public long getWstl() { return wstl; }
        }
    }
}

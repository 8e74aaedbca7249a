/*
 * Holds a lock's configuration as the server sends it, extending the shared Configuration fields
 * with next-key values, configuration blobs, app-level key data, open delay, user count and site.
 * parse builds an instance by handing a JSON object's text to Serializer.deserialize, and
 * getLockType maps the numeric lock type id to the LockType enum.
 */
package ca.dalvenia.teleporte.service.lockstasy.resources;

import ca.dalvenia.teleporte.service.enums.LockType;

import java.util.Locale;

import org.json.JSONObject;

public class ServerConfiguration extends Configuration {
    /**
     * The ints start at -1 and the strings empty, which are the not-set defaults.
     */
    private int nextServerKeyId = -1;
    private int openDelay = -1;
    private int authUsers = -1;
    private int unlatchByDefault = -1;

    private String firmwareVersionNext = "";
    private String configurationBlob = "";
    private String secureConfigurationBlob = "";

    private String appLevelKey="";
    private String appLevelCheckSum="";

    private String nextServerKeyValue = "";
    private String nextServerKeyChecksum="";

    private String site ="";

    public static ServerConfiguration parse(JSONObject json) {
        // Null input gives a null result instead of an exception.
        ServerConfiguration config = null;

        if (json != null) {
            config = Serializer.deserialize(json.toString(), ServerConfiguration.class);
        }

        return config;
    }

    public int getNextServerKeyId() {
        return nextServerKeyId;
    }

    public int getOpenDelay() {
        return openDelay;
    }

    public int getAuthUsers() {
        return authUsers;
    }

    public String getFirmwareVersionNext() {
        return firmwareVersionNext;
    }

    public String getConfigurationBlob() {
        return configurationBlob;
    }

    public String getSecureConfigurationBlob() {
        return secureConfigurationBlob;
    }

    public String getAppLevelKey() {
        return appLevelKey;
    }

    public String getAppLevelCheckSum() {
        return appLevelCheckSum;
    }

    public String getNextServerKeyValue() {
        return nextServerKeyValue;
    }

    public String getNextServerKeyChecksum() {
        return nextServerKeyChecksum;
    }

    public String getSite() {
        return site;
    }

    public LockType getLockType() {
        return LockType.fromValue(getLockTypeId());
    }

    public int getUnlatchByDefault() {
        return unlatchByDefault;
    }

    @Override
    public String toDebugString(boolean complete) {
        if (complete) {
            // Repeats the base full form and adds open delay and auth users; the short form is the
            // inherited one with id and name.
            return String.format(Locale.US, "[id=%d][name=%s][lock type=%d][configuration=%d][log id=%d][firmware version=%s][open delay=%d][auth users=%d]",
                    id,
                    name,
                    lockTypeId,
                    configuration,
                    logCid,
                    firmwareVersionCurrent,
                    openDelay,
                    authUsers
            );
        } else {
            return toDebugString();
        }
    }

    public boolean supportsOfflineTimeSetting() {
        // Unconditional: every instance reports true whatever its fields hold.
        return true;
    }
}

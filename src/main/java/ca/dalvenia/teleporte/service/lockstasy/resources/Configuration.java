/*
 * Base holder for a lock's configuration values, read through getters and rendered as short or
 * full debug text; the fields are protected so subclasses fill them, and -1, 0 or empty string
 * mean not set.
 */
package ca.dalvenia.teleporte.service.lockstasy.resources;

import java.util.Locale;

public class Configuration {

    protected long id = -1;
    protected int lockTypeId = -1;
    protected int configuration = -1;
    protected long logCid = 0;
    protected String name = "";
    protected String firmwareVersionCurrent = "";

    public long getId() {
        return id;
    }

    public int getLockTypeId() {
        return lockTypeId;
    }

    public int getConfiguration() {
        return configuration;
    }

    public long getLogCid() {
        return logCid;
    }

    public String getName() {
        return name;
    }

    public String getFirmwareVersionCurrent() {
        return firmwareVersionCurrent;
    }

    public String toDebugString() {
        // Locale.US keeps the digits in the output ASCII whatever the device locale.
        return String.format(Locale.US, "[id=%d][name=%s]",
                id,
                name
        );
    }

    public String toDebugString(boolean complete) {
        if (complete) {
            return String.format(Locale.US, "[id=%d][name=%s][lock type=%d][configuration=%d][log id=%d][firmware version=%s]",
                id,
                name,
                lockTypeId,
                configuration,
                logCid,
                firmwareVersionCurrent
            );
        } else {
            // The short form holds only id and name.
            return toDebugString();
        }
    }
}

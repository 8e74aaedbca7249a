/*
 * Describes a lock's state as advertised over Bluetooth, decoded from the default manufacturer
 * data of a scan record. The Builder keeps that byte array, and each of its getters reads a fixed
 * offset or one bit of the status byte at offset 6, returning a neutral default when the array is
 * null. The private constructor calls those getters once and copies the results into the inherited
 * and own fields. build refuses null data, so each instance comes from real bytes, though setters
 * can later change the lock and latch flags, configuration, log id, hex data and session key;
 * lockTypeId is never written here and stays -1.
 */
package ca.dalvenia.teleporte.service.lockstasy.resources;

import ca.dalvenia.teleporte.service.bluetooth.scanners.BleScanRecord;
import ca.dalvenia.teleporte.service.enums.PowerSource;
import ca.dalvenia.teleporte.service.utils.Logger;
import ca.dalvenia.teleporte.service.utils.Utilities;

import java.util.Locale;

public class HardwareConfiguration extends Configuration {
    private boolean latched = false;    // Tells if the ligature is latched
    private boolean locked = false;     // Tells if the lock is closed
    private boolean timeSet = false;    // Tells if lock time is set
    private boolean autoAdvertising = false; // Tells if the lock is auto advertising
    private PowerSource powerSource;

    /**
     * Starts as an empty array, so getSessionKey returns no bytes rather than null before a key is
     * set.
     */
    private byte[] sessionKey = new byte[0];

    /**
     * Hex text of the whole manufacturer data array as it was scanned.
     */
    private String hexMfgData;

    private HardwareConfiguration(Builder builder) {
        id = builder.getHardwareId();
        firmwareVersionCurrent = builder.getVersion();
        configuration = builder.getConfiguration();
        logCid = builder.getEid();
        name = builder.name;

        locked = builder.getIsLocked();
        latched = builder.getIsLatched();
        timeSet = builder.getTimeIsSet();
        powerSource = builder.getPowerSource();
        autoAdvertising = builder.getIsAutoAdvertising();
        hexMfgData = builder.getMfgByteData();
    }

    public boolean isLatched() {
        return latched;
    }

    public boolean isLocked() {
        return locked;
    }

    public boolean isTimeSet() {
        return timeSet;
    }

    public boolean isAutoAdvertising() {
        return autoAdvertising;
    }

    public PowerSource getPowerSource() {
        return powerSource;
    }

    public String getHexMfgData() {
        return hexMfgData;
    }

    public void setHexMfgData(String mfgData) {
        hexMfgData = mfgData;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public void setLatched(boolean latched) {
        this.latched = latched;
    }

    public void setConfiguration(int configuration) {
        this.configuration = configuration;
    }

    public void setLogCid(long logCid) {
        this.logCid = logCid;
    }

    public byte[] getSessionKey() {
        return sessionKey;
    }

    public void setSessionKey(byte[] sessionKey) {
        // sessionKey must not be null, because its length is read for the log before the
        // assignment.
        Logger.verbose(this, "Lock session key updated. Size=%d", sessionKey.length);
        this.sessionKey = sessionKey;
    }

    @Override
    public String toDebugString() {
        String data = "";

        // Produces exactly the base short form, id and name only.
        data += super.toDebugString();

        return data;
    }

    @Override
    public String toDebugString(boolean complete) {
        if (complete) {
            String data = "";
            // Appends the latch, lock and time flags to the base full form; auto advertising and
            // power source are left out.
            data += super.toDebugString(complete);
            data += String.format("[is latched = %b]", latched);
            data += String.format("[is locked = %b]", locked);
            data += String.format("[is time set = %b]", timeSet);

            return data;
        } else {
            return toDebugString();
        }
    }

    public static class Builder {
        /**
         * Null when the scan record has no default manufacturer data; every getter except
         * getHardwareStatus checks this first.
         */
        final byte[] mfgData;
        String name = "";

        public Builder(BleScanRecord scanRecord) {
            this.mfgData = scanRecord.getDefaultManufacturerData();

            // Only logs; the Builder is still created, and build later returns null.
            if (mfgData == null) {
                Logger.error(this, "The mfg data is null and won't be able to create proper hardware configurations");
            }
        }

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public long getHardwareId() {
            if (mfgData != null) {
                // The id is read from offset 0 through Utilities.bytesToLong.
                return Utilities.bytesToLong(mfgData, 0);
            } else {
                return 0;
            }
        }

        public String getVersion() {
            if (mfgData != null) {
                // & 0xff turns the signed byte into 0..255, so bytes 4 and 5 holding 0x02 and 0xC8
                // give "2.200" rather than "2.-56".
                int majorVersion = mfgData[4] & 0xff;
                int minorVersion = mfgData[5] & 0xff;
                return String.format(Locale.US, "%d.%d", majorVersion, minorVersion);
            } else {
                return "";
            }
        }

        public int getConfiguration() {
            if (mfgData != null) {
                // Two bytes from offset 8 read as one value and narrowed to int.
                return (int) Utilities.bytesToValue(mfgData, 8, 2);
            } else {
                return 0;
            }
        }

        public int getEid() {
            if (mfgData != null) {
                // Two bytes from offset 10, read the same way as the configuration; the
                // constructor stores the result in the inherited logCid.
                return (int) Utilities.bytesToValue(mfgData, 10, 2);
            } else {
                return 0;
            }
        }

        public boolean getIsLatched() {
            if (mfgData != null) {
                return Utilities.isBitOn(getHardwareStatus(), 1);
            } else {
                return false;
            }
        }

        public boolean getIsLocked() {
            if (mfgData != null) {
                return Utilities.isBitOn(getHardwareStatus(), 0);
            } else {
                return false;
            }
        }

        public boolean getTimeIsSet() {
            if (mfgData != null) {
                return Utilities.isBitOn(getHardwareStatus(), 2);
            } else {
                return false;
            }
        }

        public String getMfgByteData() {
            if (mfgData != null) {
                return Utilities.hexStringFromByteArray(mfgData);
            } else {
                return "";
            }
        }

        public boolean getIsAutoAdvertising() {
            if (mfgData != null) {
                // Bit 6 set means auto advertising is off, hence the negation: status 0x40 gives
                // false and 0x00 gives true.
                return !Utilities.isBitOn(getHardwareStatus(), 6);
            } else {
                return false;
            }
        }

        public PowerSource getPowerSource() {
            if (mfgData != null) {
                byte status = getHardwareStatus();
                boolean hasExpectedVoltage = Utilities.isBitOn(status, 3);
                boolean usingBackupSource = Utilities.isBitOn(status, 4);

                // Bits 3 and 4 give four cases: both set is UNKNOWN, only bit 3 is MAIN, only bit
                // 4 is BACKUP and neither is ALT; for example, status 0x08 gives MAIN and 0x18
                // gives UNKNOWN.
                if (hasExpectedVoltage && usingBackupSource) {
                    return PowerSource.UNKNOWN;
                } else if (hasExpectedVoltage) {
                    return PowerSource.MAIN;
                } else if (usingBackupSource) {
                    return PowerSource.BACKUP;
                } else {
                    return PowerSource.ALT;
                }

            } else {
                return PowerSource.UNKNOWN;
            }
        }

        /**
         * Returns the status Byte of the hardware status
         * Bit 0: Lock Locked/Unlocked
         * Bit 1: Ligature Locked/Unlocked
         * Bit 2: Time Set/Unset
         * Bit 3: Main power source
         * Bit 4: Backup power source
         * Bit 6: Auto Advertise off (1) / on (0)
         */
        public byte getHardwareStatus() {
            // There is no null check here, so this throws NullPointerException on null data; the
            // other getters call it only after checking mfgData.
            return mfgData[6];
        }

        public HardwareConfiguration build() {
            if (mfgData != null) {
                return new HardwareConfiguration(this);
            } else {
                Logger.error(this, "Cannot build hardware configurations from null mfg data");
                // Callers must handle a null result.
                return null;
            }
        }
    }
}

/*
 * Wraps a lock certificate as raw bytes tied to a hardware id, accepting either hex text or bytes
 * and returning the bytes in both forms.
 */
package ca.dalvenia.teleporte.service;

import ca.dalvenia.teleporte.service.utils.Utilities;

import java.util.Date;

public class LockCertificate {
    private final byte[] value;
    private final long hardwareId;

    public LockCertificate(String hexString, long hardwareId, Date expiryTimestamp) {
        this.value = Utilities.byteArrayFromHexString(hexString);
        this.hardwareId = hardwareId;
    }

    public LockCertificate(byte[] value, long hardwareId, Date expiryTimestamp) {
        // The array is kept as passed, so later changes by the caller show through getValue.
        this.value = value;
        this.hardwareId = hardwareId;
    }

    public byte[] getValue() {
        return value;
    }

    public String getStringValue() {
        return Utilities.hexStringFromByteArray(value);
    }

    public long getHardwareId() {
        return hardwareId;
    }
}

/*
 * Pairs an optional location with the service UUID and renders them either as a text coordinate
 * pair or as a binary fingerprint made of the UUID bytes followed by latitude and longitude as
 * integers.
 */
package ca.dalvenia.teleporte.service;

import android.location.Location;

import ca.dalvenia.teleporte.service.utils.Utilities;

import java.nio.ByteBuffer;
import java.util.Locale;

public class TeleporteFingerprints {
    private final Location location;
    private final String serviceUuid;

    public TeleporteFingerprints(Location location, String serviceUuid) {
        this.location = location;
        this.serviceUuid = serviceUuid;
    }

    public String getServiceUuid() {
        return serviceUuid;
    }

    public String getGpsCoordinates() {
        if(location != null) {
            // Locale.US keeps the decimal separator a dot; %f prints six decimals, e.g.
            // "45.500000,-73.566700".
            return String.format(Locale.US, "%f,%f", location.getLatitude(), location.getLongitude());
        } else {
            return "";
        }
    }

    public byte[] getFingerprintData() {
        double latitude = 0;
        double longitude = 0;

        // Without a location, 0 is passed for both coordinates.
        if (location != null) {
            latitude = location.getLatitude();
            longitude = location.getLongitude();
        }

        int latInt = Utilities.gpsCoordinateIntegerNotation(latitude);
        int longInt = Utilities.gpsCoordinateIntegerNotation(longitude);

        byte[] uuidBytes = Utilities.byteArrayFromHexString(serviceUuid);
        // The eight extra bytes hold the two 4-byte ints, written big-endian by ByteBuffer's
        // default order; a 16-byte UUID gives a 24-byte array.
        ByteBuffer buffer = ByteBuffer.allocate(uuidBytes.length + 8);
        buffer.put(uuidBytes);
        buffer.putInt(latInt);
        buffer.putInt(longInt);

        return buffer.array();
    }
}

/*
 * Parses a raw BLE advertisement into its standard fields and keeps the original bytes alongside
 * them. parseFromBytes walks the length-type-value structures once. It collects flags, service
 * UUIDs, local name, TX power, 16-bit service data and manufacturer data into local variables,
 * then hands them to the private constructor, so a record does not change after it is built. A
 * malformed packet does not throw to the caller; it yields a record that holds only the raw bytes.
 * The manufacturer-data accessors and getHardwareId read the lowest-keyed manufacturer entry,
 * which the scanner uses to filter and identify devices.
 */
package ca.dalvenia.teleporte.service.bluetooth.scanners;

import android.os.ParcelUuid;
import android.util.Log;
import android.util.SparseArray;

import ca.dalvenia.teleporte.service.bluetooth.utils.BluetoothUuid;
import ca.dalvenia.teleporte.service.utils.Utilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class BleScanRecord {

    /**
     * Advertising flags byte as an unsigned value, or -1 when the packet had no flags field or
     * failed to parse.
     */
    private final int mAdvertiseFlags;
    /**
     * Null rather than empty when no service UUID field was found, and also after a failed parse.
     */
    private final List<ParcelUuid> mServiceUuids;
    /**
     * Payloads keyed by the 16-bit manufacturer id read from the first two bytes of each
     * manufacturer field; null after a failed parse.
     */
    private final SparseArray<byte[]> mManufacturerSpecificData;
    private final Map<ParcelUuid, byte[]> mServiceData;
    /**
     * Signed dBm byte from the TX power field, or Integer.MIN_VALUE when that field is absent or
     * parsing failed.
     */
    private final int mTxPowerLevel;
    private final String mDeviceName;

    // Raw bytes for scan record.
    private final byte[] mBytes;

    /**
     * Returns the payload at index 0. SparseArray keeps keys in ascending order, so with several
     * manufacturer fields this is the lowest id, not the first one in the packet. Returns null
     * when there is no entry.
     */
    public byte[] getDefaultManufacturerData()
    {
        if(null != mManufacturerSpecificData && mManufacturerSpecificData.size() > 0)
        {
            int manufacturerId = mManufacturerSpecificData.keyAt(0);
            return mManufacturerSpecificData.get(manufacturerId);
        }
        return null;
    }

    /**
     * Copies the keys in SparseArray order (ascending). An empty array covers both a failed parse
     * and a packet without manufacturer data, and reportUpdates drops both.
     */
    public int[] getManufacturerIds()
    {
        if(null == mManufacturerSpecificData)
        {
            return new int[0];
        }
        int[] manufacturerIds = new int[mManufacturerSpecificData.size()];
        for(int i = 0; i < mManufacturerSpecificData.size(); i++)
        {
            manufacturerIds[i] = mManufacturerSpecificData.keyAt(i);
        }
        return manufacturerIds;
    }

    public String getDeviceName() {
        return mDeviceName;
    }

    public byte[] getBytes()
    {
        return mBytes;
    }

    /**
     * Private so that parseFromBytes is the only way to build a record; the arguments are stored
     * as given.
     */
    private BleScanRecord(List<ParcelUuid> serviceUuids,
                         SparseArray<byte[]> manufacturerData,
                         Map<ParcelUuid, byte[]> serviceData,
                         int advertiseFlags, int txPowerLevel,
                         String localName, byte[] bytes)
    {
        mServiceUuids = serviceUuids;
        mManufacturerSpecificData = manufacturerData;
        mServiceData = serviceData;
        mDeviceName = localName;
        mAdvertiseFlags = advertiseFlags;
        mTxPowerLevel = txPowerLevel;
        mBytes = bytes;
    }

    /**
     * Returns a BleScanRecord object based on BLE advertisement of discovered device.
     * Returns null if the advertisement is null, and an empty record holding only the raw
     * bytes if parsing fails.
     */
    public static BleScanRecord parseFromBytes(byte[] scanRecord)
    {
        if (scanRecord == null)
        {
            return null;
        }

        // Cursor into scanRecord; after each structure it points at the next length byte.
        int currentPos = 0;
        int advertiseFlag = -1;
        List<ParcelUuid> serviceUuids = new ArrayList<ParcelUuid>();
        String localName = null;
        int txPowerLevel = Integer.MIN_VALUE;

        SparseArray<byte[]> manufacturerData = new SparseArray<byte[]>();
        Map<ParcelUuid, byte[]> serviceData = new HashMap<ParcelUuid, byte[]>();

        try
        {
            while (currentPos < scanRecord.length)
            {
                // length is unsigned int.
                int length = scanRecord[currentPos++] & 0xFF;
                // A zero length marks the end of significant data; the rest of the buffer is
                // padding, so parsing stops there.
                if (length == 0) {
                    break;
                }
                // Note the length includes the length of the field type itself.
                int dataLength = length - 1;
                // fieldType is unsigned int.
                int fieldType = scanRecord[currentPos++] & 0xFF;
                switch (fieldType) {
                    case 1: // flags
                        advertiseFlag = scanRecord[currentPos] & 0xFF;
                        break;
                    case 2: // 16 bit service UUIDs, partial
                    case 3: // 16 bit service UUIDs, complete
                        parseServiceUuid(scanRecord, currentPos,
                                dataLength, 2, serviceUuids);
                        break;
                    case 4: // 32 bit service UUIDs, partial
                    case 5: // 32 bit service UUIDs, complete
                        parseServiceUuid(scanRecord, currentPos, dataLength,
                                4, serviceUuids);
                        break;
                    case 6: // 128 bit service UUIDs, partial
                    case 7: // 128 bit service UUIDs, complete
                        parseServiceUuid(scanRecord, currentPos, dataLength,
                                16, serviceUuids);
                        break;
                    case 8: // shortened local name
                    case 9: // complete local name
                        byte[] nameBytes = extractBytes(scanRecord, currentPos, dataLength);

                        // Drops one trailing NUL so the name matches the advertised text. An empty
                        // name field (dataLength 0) makes this index -1 and sends the whole packet
                        // to the catch block.
                        if(nameBytes[dataLength - 1] == 0)
                        {
                            nameBytes = Arrays.copyOf(nameBytes, nameBytes.length - 1 );
                        }

                        localName = new String(nameBytes);
                        break;
                    case 10: // TX power level
                        // No mask here, so the byte stays signed: 0xF4 reads as -12.
                        txPowerLevel = scanRecord[currentPos];
                        break;
                    case 22: // service data with 16 bit UUID
                        // The first two data bytes are the UUID, and the rest of the field is the
                        // service data payload.
                        byte[] uuidBytes16Bit = extractBytes(scanRecord, currentPos, 2);
                        ParcelUuid serviceDataUuid16Bit = BluetoothUuid.parseUuidFrom(uuidBytes16Bit);
                        serviceData.put(serviceDataUuid16Bit,
                                extractBytes(scanRecord, currentPos + 2, dataLength - 2));
                        break;
                    case 255: // manufacturer specific data
                        // The id is little-endian: bytes 0x34 0x12 give (0x12 << 8) + 0x34 =
                        // 0x1234. The payload starts after those two bytes.
                        int manufacturerId = ((scanRecord[currentPos + 1] & 0xFF) << 8) + (scanRecord[currentPos] & 0xFF);
                        byte[] manufacturerDataBytes = extractBytes(scanRecord, currentPos + 2, dataLength - 2);
                        manufacturerData.put(manufacturerId, manufacturerDataBytes);
                        break;
                    default:
                        // Just ignore, we don't handle such data type.
                        break;
                }
                // Advances past the data whether or not the type was handled. The type-specific
                // code above reads from currentPos without moving it, so this single step keeps
                // the cursor on structure boundaries.
                currentPos += dataLength;
            }

            // An empty UUID list is stored as null, while the manufacturer and service data maps
            // stay empty rather than null.
            return new BleScanRecord(serviceUuids.isEmpty() ? null : serviceUuids,
                    manufacturerData, serviceData,
                    advertiseFlag, txPowerLevel,
                    localName,
                    scanRecord);
        }
        catch (Exception e)
        {
            // Reached when a length byte points past the buffer end, or a field is shorter than
            // the bytes its type reads. The partial results gathered so far are discarded.
            Log.e("BleScanRecord", "unable to parse scan record: " + Arrays.toString(scanRecord));
            // As the record is invalid, ignore all the parsed results for this packet
            // and return an empty record with raw scanRecord bytes in results
            return new BleScanRecord(null, null, null, -1, Integer.MIN_VALUE, null, scanRecord);
        }
    }

    /**
     * Parse service UUIDs.
     */
    private static int parseServiceUuid(byte[] scanRecord,
                                        int currentPos, int dataLength,
                                        int uuidLength,
                                        List<ParcelUuid> serviceUuids)
    {
        // Reads uuidLength bytes per step until the field's dataLength is used up; a 6-byte field
        // of 16-bit UUIDs yields three entries. Returns the position after the last UUID, while
        // parseFromBytes moves its own cursor by dataLength instead.
        while (dataLength > 0)
        {
            byte[] uuidBytes = extractBytes(scanRecord, currentPos, uuidLength);
            serviceUuids.add(BluetoothUuid.parseUuidFrom(uuidBytes));
            dataLength -= uuidLength;
            currentPos += uuidLength;
        }

        return currentPos;
    }

    private static byte[] extractBytes(byte[] scanRecord, int start, int length)
    {
        // Copies so each stored field is independent of the scanRecord array. A start or length
        // outside the array throws, and parseFromBytes catches it.
        byte[] bytes = new byte[length];
        System.arraycopy(scanRecord, start, bytes, 0, length);
        
        return bytes;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (obj == null || getClass() != obj.getClass())
        {
            return false;
        }
        BleScanRecord other = (BleScanRecord) obj;

        // The raw bytes are compared element by element with Arrays.equals; the other fields use
        // their own equals, with null matching null.
        return mAdvertiseFlags == other.mAdvertiseFlags
                && mTxPowerLevel == other.mTxPowerLevel
                && Objects.equals(mServiceUuids, other.mServiceUuids)
                && Objects.equals(mManufacturerSpecificData, other.mManufacturerSpecificData)
                && Objects.equals(mServiceData, other.mServiceData)
                && Objects.equals(mDeviceName, other.mDeviceName)
                && Arrays.equals(mBytes, other.mBytes);
    }

    @Override
    public int hashCode()
    {
        // Folds each field into a running total multiplied by 31, treating null fields as 0, and
        // adds the content hash of the raw bytes last.
        int result = 31 * mAdvertiseFlags;
        result = 31 * (result + (mServiceUuids != null ? mServiceUuids.hashCode() : 0));
        result = 31 * (result + (mManufacturerSpecificData != null ? mManufacturerSpecificData.hashCode() : 0));
        result = 31 * (result + (mServiceData != null ? mServiceData.hashCode() : 0));
        result = 31 * (result + mTxPowerLevel);
        result = 31 * (result + (mDeviceName != null ? mDeviceName.hashCode() : 0));
        return result + Arrays.hashCode(mBytes);
    }

    @Override
    public String toString()
    {
        // Manufacturer data, service data and the raw bytes are formatted through Utilities
        // helpers; the UUID list uses its own toString.
        return  "BleScanRecord ["
                + "mAdvertiseFlags=" + mAdvertiseFlags
                + ", mServiceUuids=" + mServiceUuids
                + ", mManufacturerSpecificData=" + Utilities.toString(mManufacturerSpecificData)
                + ", mServiceData=" + Utilities.toString(mServiceData)
                + ", mTxPowerLevel=" + mTxPowerLevel + ", mDeviceName=[" + mDeviceName + "]"
                + ", advertisementData=" + Utilities.hexStringFromByteArray(mBytes);
    }

    public long getHardwareId()
    {
        // Reads the default manufacturer payload with offset 0 and length 4, so the value comes
        // from the first four bytes after the manufacturer id.
        return Utilities.bytesToValue(getDefaultManufacturerData(),0,4);
    }
}

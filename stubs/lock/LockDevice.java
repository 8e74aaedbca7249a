/*
 * Each connection is answered by a Connection that replaces the app's GATT callback, forwards the
 * shadow's callbacks to it and acts on each write after forwarding it. On a real link,
 * notifications arrive later on a Bluetooth binder thread; here notify calls the app's callback at
 * once, on the calling thread.
 */
package lock;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.zip.CRC32;

import static org.robolectric.Shadows.shadowOf;

/**
 * A stand-in for the lock device: a Bluetooth Low Energy lock, carried by Robolectric's Bluetooth
 * shadows. It advertises as the app's scan record parser reads a lock (hardware id, firmware,
 * status bits, configuration, log id) and answers the app's GATT traffic as a lock would:
 * certificate and session key reads, authorization, time, control commands with the status
 * notifications that open and relatch it, configuration writes, log reads of the records it
 * generated, battery swap and the disconnect request.
 *
 * <p>Its crypto is the native-lib stand-in's: encryptMessage gives
 * out[i] = plain[i % n] ^ cert[i % m] ^ sessionKey[i % k] ^ i, so the lock recovers what the app
 * encrypted and checks it: the app-level key and checksum of its server configuration, or a user
 * key whose checksum is the CRC32 of its signature's hex, as the backend stand-in issues them.
 *
 * <p>Use: {@code LockDevice lock = LockDevice.fromSeed(seed, 4660).advertise();} once the app
 * scans; {@code advertise()} again for each further advert, {@code stopAdvertising()},
 * the state getters, and the hooks (status bits, relatch delay, multi-authorization, granted
 * level, disconnect request). Everything runs on the test's main looper: idle it after each step
 * (and for 500 ms after the app asks to connect).
 */
public final class LockDevice {

    public static final String UUID_TAIL = "-0FE2-F5AA-A094-84B8D4F38888";
    public static final UUID AUTH = uuid("88881523"), CODE = uuid("88881525"), AUTH_LEVEL = uuid("88881526"),
            SESSION = uuid("88881527"), TIME = uuid("89881623"), TIME_WRITE = uuid("89881625"),
            TIME_READ = uuid("89881626"), CONTROL = uuid("8A881723"), STATUS = uuid("8A881724"),
            COMMAND = uuid("8A881725"), LOG = uuid("8B881823"), LOG_RECORD = uuid("8B881824");
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int SIGNATURE_SIZE = 64;       // native-lib stand-in's getSizeOfSignature
    private static final int KEY_SIGNATURE_SIZE = 32;   // a backend key's signature: SHA-256

    /** Status bits as advertised and notified. */
    public static final int LOCKED = 0x01, LATCHED = 0x02, TIME_SET = 0x04, MAIN_POWER = 0x08;
    /** Authorization levels as the lock grants them. */
    public static final int UNAUTHORIZED = 1, APP = 2, USER = 4, ADMIN = 8;
    /** Log record types this lock generates. */
    public static final int LOG_OPENED = 1, LOG_BATTERY_SWAP = 2;

    private final long hardwareId;
    private final String mac;
    private String name;
    private int firmwareMajor, firmwareMinor;
    private int status = LOCKED | LATCHED | TIME_SET | MAIN_POWER;
    private int configuration;
    private int logId;
    private byte[] appLevelKey = new byte[0], appLevelCheckSum = new byte[0];
    private final byte[] certificate;
    private long clockOffsetSeconds;
    private long relatchDelayMs = 5000;
    private int multiAuthRemaining;
    private Integer grantedLevel;
    private boolean advertising;

    private final Map<Integer, byte[]> logs = new LinkedHashMap<>();
    private final List<Integer> logsRead = new ArrayList<>();
    private byte[] configurationBlob;
    private byte[] serverKey;
    private int batterySwaps;
    private int openings;
    private int connections;

    private Connection connection;

    private LockDevice(long hardwareId) {
        this.hardwareId = hardwareId;
        this.mac = String.format(Locale.US, "C0:FF:EE:%02X:%02X:%02X",
                (hardwareId >> 16) & 0xFF, (hardwareId >> 8) & 0xFF, hardwareId & 0xFF);
        this.name = "LOCK-" + hardwareId;
        this.certificate = new byte[100];
        for (int i = 0; i < certificate.length; i++)
            certificate[i] = (byte) ((hardwareId >> (8 * (i % 4))) ^ (i * 37));
    }

    /** A lock with this hardware id, firmware 5.2, configuration 0 and log id 0. */
    public static LockDevice create(long hardwareId) {
        return new LockDevice(hardwareId).firmware(5, 2);
    }

    /**
     * The lock of this id in a backend seed file (stubs/backend/seed.json format): configuration,
     * log id, firmware major.minor and its app-level key and checksum are taken from it.
     */
    public static LockDevice fromSeed(String seedPath, long hardwareId) throws IOException {
        JsonObject seed = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(seedPath)),
                StandardCharsets.UTF_8)).getAsJsonObject();
        for (JsonElement element : seed.getAsJsonArray("locks")) {
            JsonObject json = element.getAsJsonObject();
            if (json.get("id").getAsLong() != hardwareId)
                continue;
            LockDevice lock = create(hardwareId);
            lock.configuration = json.has("configuration") ? json.get("configuration").getAsInt() : 0;
            lock.logId = json.has("log_cid") ? json.get("log_cid").getAsInt() : 0;
            if (json.has("firmware_version_current")) {
                String[] version = json.get("firmware_version_current").getAsString().split("\\.");
                lock.firmware(Integer.parseInt(version[0]), Integer.parseInt(version[1]));
            }
            lock.appLevelKey = hex(json.has("app_level_key") ? json.get("app_level_key").getAsString() : "");
            lock.appLevelCheckSum = hex(json.has("app_level_check_sum") ? json.get("app_level_check_sum").getAsString() : "");
            return lock;
        }
        throw new IllegalArgumentException("no lock " + hardwareId + " in " + seedPath);
    }

    // ---- setup hooks -------------------------------------------------------------------------

    public LockDevice firmware(int major, int minor) { firmwareMajor = major; firmwareMinor = minor; return this; }
    /** Device and advertised local name, e.g. "LOCK-INIT" or "SERA4". */
    public LockDevice named(String name) { this.name = name; return this; }
    public LockDevice status(int bits) { status = bits; return this; }
    public LockDevice configuration(int configuration) { this.configuration = configuration; return this; }
    public LockDevice logId(int logId) { this.logId = logId; return this; }
    /** Time after an open until the lock relatches (main-looper time). */
    public LockDevice relatchDelayMs(long ms) { relatchDelayMs = ms; return this; }
    /** Control commands answer that this many more users must authorize (0: they open). */
    public LockDevice multiAuthRemaining(int users) { multiAuthRemaining = users; return this; }
    /** Answers every valid credential with this level instead of the one it was sent for. */
    public LockDevice grantLevel(Integer level) { grantedLevel = level; return this; }
    /** Sets the lock's clock this many seconds away from ours. */
    public LockDevice clockOffsetSeconds(long seconds) { clockOffsetSeconds = seconds; return this; }
    /** Records a log of this type (LOG_OPENED, LOG_BATTERY_SWAP) under the next log id, as if it happened before. */
    public LockDevice recordLog(int type) { generateLog(type); return this; }

    // ---- advertising -------------------------------------------------------------------------

    /**
     * Sends one advert to every scan running on the default adapter, as the radio delivers it,
     * and answers connections from then on. Repeat it for further adverts: the app drops an
     * advert identical to the last within a second.
     */
    public LockDevice advertise() {
        advertising = true;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            if (advertising) {
                connections++;
                connection = new Connection(gatt);
            }
        });
        ScanRecord record = ScanRecord.parseFromBytes(advertisement());
        // Every advert reports a fixed RSSI of -60, unlike a real scan, where the RSSI varies from
        // advert to advert.
        ScanResult result = new ScanResult(device, record, -60, System.nanoTime());
        for (ScanCallback callback : new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()))
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        return this;
    }

    /** Stops advertising: no more adverts, and connection attempts go unanswered. */
    public void stopAdvertising() {
        advertising = false;
    }

    /** The advert: flags, manufacturer data (company 0xA202) and, for other names, the local name. */
    public byte[] advertisement() {
        // Each structure is [length][type][data], and the length counts the type byte. The company
        // id bytes 02 A2 read little-endian as 0xA202, as Bluetooth stores it. A legacy BLE advert
        // holds at most 31 bytes, but nothing limits the total here. The flags take 3 bytes and
        // the manufacturer data 16, and the name takes 2 plus its length, so a name longer than 10
        // characters gives an advert longer than a real lock could send.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {2, 0x01, 0x06}, 0, 3);
        ByteBuffer payload = ByteBuffer.allocate(14);
        payload.put((byte) 0x02).put((byte) 0xA2);
        payload.putInt((int) hardwareId).put((byte) firmwareMajor).put((byte) firmwareMinor);
        payload.put((byte) status).put((byte) 0).putShort((short) configuration).putShort((short) logId);
        out.write(payload.array().length + 1);
        out.write(0xFF);
        out.write(payload.array(), 0, payload.array().length);
        byte[] localName = name.getBytes(StandardCharsets.US_ASCII);
        out.write(localName.length + 1);
        out.write(0x09);
        out.write(localName, 0, localName.length);
        return out.toByteArray();
    }

    // ---- state -------------------------------------------------------------------------------

    public long getHardwareId() { return hardwareId; }
    public String getMac() { return mac; }
    /** Not secured: unlocked (door or shackle open). */
    public boolean isOpened() { return (status & LOCKED) == 0; }
    public boolean isLatched() { return (status & LATCHED) != 0; }
    public int getStatus() { return status; }
    public int getConfiguration() { return configuration; }
    public byte[] getConfigurationBlob() { return configurationBlob; }
    public byte[] getServerKey() { return serverKey; }
    public int getLogId() { return logId; }
    public List<Integer> getLogsRead() { return logsRead; }
    public int getOpenings() { return openings; }
    public int getBatterySwaps() { return batterySwaps; }
    /** Connections the app has made to this lock so far. */
    public int getConnections() { return connections; }
    public boolean isConnected() { return connection != null && connection.connected; }
    /** The level granted on the current or last connection. */
    public int getAuthLevel() { return connection == null ? 0 : connection.authLevel; }
    /** The lock's clock, UTC seconds. */
    public long getTime() { return System.currentTimeMillis() / 1000 + clockOffsetSeconds; }

    // ---- setup and bootloader ----------------------------------------------------------------

    private int provisioningAnswer;
    private byte[] provisioningCertificate;

    /** An unregistered lock as it leaves the factory: "LOCK-INIT", hardware id 0xFFFFFFFD. */
    public static LockDevice unregistered() {
        return create(0xFFFFFFFDL).named("LOCK-INIT");
    }

    /** The code the lock answers the provisioning certificate with: 0 ok, 1, 8, 10, 11 failures. */
    public LockDevice provisioningAnswer(int code) { provisioningAnswer = code; return this; }

    /** The certificate the app wrote in the provisioning exchange, null before it. */
    public byte[] getProvisioningCertificate() { return provisioningCertificate; }

    /** Whether the lock rebooted into its bootloader (it then advertises as "SERA4"). */
    public boolean isInBootloader() { return "SERA4".equals(name); }

    /** The lock's 48-byte public key, as it reads it out for setup. */
    public byte[] publicKey() {
        byte[] key = new byte[48];
        for (int i = 0; i < key.length; i++)
            key[i] = (byte) (hardwareId * 31 + i * 7);
        return key;
    }

    /** The lock asks the app to disconnect (status notification FE). */
    public void requestDisconnect() {
        if (isConnected())
            connection.notify(STATUS, new byte[] {(byte) 0xFE});
    }

    // ---- the connection ----------------------------------------------------------------------

    private final class Connection extends BluetoothGattCallback {
        final BluetoothGatt gatt;
        final BluetoothGattCallback app;
        final byte[] sessionKey = new byte[16];
        final Map<UUID, BluetoothGattCharacteristic> characteristics = new LinkedHashMap<>();
        boolean connected = true;
        int authLevel = UNAUTHORIZED;
        byte[] codeValue = certificate;

        Connection(BluetoothGatt gatt) {
            this.gatt = gatt;
            new Random().nextBytes(sessionKey);
            service(AUTH, CODE, AUTH_LEVEL, SESSION);
            service(TIME, TIME_WRITE, TIME_READ);
            service(CONTROL, STATUS, COMMAND);
            service(LOG, LOG_RECORD);
            app = shadowOf(gatt).getGattCallback();
            shadowOf(gatt).setGattCallback(this);
            refresh();
            shadowOf(gatt).notifyConnection(mac);
        }

        private void service(UUID uuid, UUID... characteristicUuids) {
            BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            for (UUID characteristicUuid : characteristicUuids) {
                BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(characteristicUuid,
                        BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                                | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                        BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
                // The value of this descriptor is never read. Notifications go out whether or not
                // the app enabled them, whereas the Bluetooth specification lets a server notify
                // only after the client has enabled notifications in this descriptor.
                ch.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
                service.addCharacteristic(ch);
                shadowOf(gatt).allowCharacteristicNotification(ch);
                characteristics.put(characteristicUuid, ch);
            }
            shadowOf(gatt).addDiscoverableService(service);
        }

        /** Readable values, set again before each read since the app's writes share the objects. */
        private void refresh() {
            characteristics.get(CODE).setValue(codeValue);
            characteristics.get(SESSION).setValue(sessionKey);
            characteristics.get(TIME_READ).setValue(ByteBuffer.allocate(4).putInt((int) getTime()).array());
            characteristics.get(AUTH_LEVEL).setValue(new byte[] {(byte) authLevel});
            characteristics.get(STATUS).setValue(statusBytes());
            characteristics.get(COMMAND).setValue(new byte[] {0});
            characteristics.get(LOG_RECORD).setValue(ByteBuffer.allocate(2).putShort((short) logId).array());
        }

        /** A notification: a fresh characteristic, since the app reads the value only later. */
        void notify(UUID uuid, byte[] value) {
            // A real notification carries at most the ATT MTU minus 3 bytes, which is 20 by
            // default. Here the 100-byte certificate, the 48-byte public key or a 45-byte log
            // record each go out whole in one notification.
            BluetoothGattCharacteristic fresh = new BluetoothGattCharacteristic(uuid,
                    characteristics.get(uuid).getProperties(), characteristics.get(uuid).getPermissions());
            fresh.setValue(value);
            app.onCharacteristicChanged(gatt, fresh);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            connected = newState == BluetoothProfile.STATE_CONNECTED;
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            refresh();
            app.onDescriptorWrite(g, descriptor, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
            app.onCharacteristicRead(g, ch, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
            byte[] value = ch.getValue().clone();
            app.onCharacteristicWrite(g, ch, status);
            received(ch.getUuid(), value);
            refresh();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic ch) {
            app.onCharacteristicChanged(g, ch);
        }

        private void received(UUID uuid, byte[] v) {
            int command = v.length == 0 ? -1 : v[0] & 0xFF;
            if (setupOrDfu(uuid, command, v))
                return;
            if (uuid.equals(CODE)) {
                if (command == 0x0E || command == 0x8E) {
                    authLevel = authorize(command == 0x8E, v);
                    notify(AUTH_LEVEL, new byte[] {(byte) authLevel});
                } else if (command == 0x0F) {
                    notify(CODE, certificate);
                }
                // 1C (fingerprint) is only acknowledged
            } else if (uuid.equals(TIME_WRITE) && v.length == 4) {
                clockOffsetSeconds = (ByteBuffer.wrap(v).getInt() & 0xFFFFFFFFL) - System.currentTimeMillis() / 1000;
                status |= TIME_SET;
            } else if (uuid.equals(COMMAND)) {
                command(command, v);
            } else if (uuid.equals(LOG_RECORD) && v.length == 4 && command == 0x04) {
                int id = ((v[2] & 0xFF) << 8) | (v[3] & 0xFF);
                byte[] record = logs.get(id);
                if (record != null)
                    logsRead.add(id);
                notify(LOG_RECORD, record == null ? new byte[] {4} : record);
            }
        }

        /**
         * Unlatch 08: opens, and relatches (secured) after the relatch delay. Release shackle
         * 08 02 00 01: opens, and after the delay latches with the shackle still out (opened)
         * until secured. Secure shackle 02 02 00 01: secured at once.
         */
        private void command(int command, byte[] v) {
            if (command == 0x08 || command == 0x02) {
                if (authLevel < USER) {
                    notify(COMMAND, new byte[] {1});
                } else if (multiAuthRemaining > 0) {
                    notify(COMMAND, ByteBuffer.allocate(8).putInt(0x0C000000).putInt(multiAuthRemaining).array());
                } else if (command == 0x02) {
                    notify(COMMAND, new byte[] {0});
                    status |= LOCKED | LATCHED;
                    notify(STATUS, statusBytes());
                } else {
                    boolean shackle = v.length == 4;
                    notify(COMMAND, new byte[] {0});
                    status &= ~(LOCKED | LATCHED);
                    openings++;
                    notify(STATUS, statusBytes());
                    generateLog(LOG_OPENED);
                    new Handler(Looper.getMainLooper()).postDelayed(() -> relatch(shackle), relatchDelayMs);
                }
            } else if (command == 0x10 || command == 0x11 || command == 0x20 || command == 0x21) {
                notify(COMMAND, new byte[] {(byte) (configure(command, v) ? 0 : 1)});
            } else if (command == 0x61 && authLevel >= ADMIN) {
                batterySwaps++;
                generateLog(LOG_BATTERY_SWAP);
            }
        }

        /**
         * Setup and firmware messages: public key (0A on the code characteristic: preset and
         * notified), the provisioning certificate (22 66: the status answer, then the disconnect
         * request) and the reboot into the bootloader (88, with admin level: from then on the lock
         * advertises as "SERA4"). True when the message was one of these.
         */
        private boolean setupOrDfu(UUID uuid, int command, byte[] v) {
            if (uuid.equals(CODE) && command == 0x0A) {
                codeValue = publicKey();
                notify(CODE, codeValue);
            } else if (uuid.equals(COMMAND) && command == 0x22 && v.length > 4 && (v[1] & 0xFF) == 0x66) {
                provisioningCertificate = java.util.Arrays.copyOfRange(v, 4, v.length);
                notify(COMMAND, new byte[] {(byte) provisioningAnswer, 0, 0, 0});
                notify(STATUS, new byte[] {(byte) 0xFE});
            } else if (uuid.equals(COMMAND) && command == 0x88 && authLevel >= ADMIN) {
                name = "SERA4";    // acknowledged only: the app disconnects
            } else {
                return false;
            }
            return true;
        }

        private void relatch(boolean shackleOut) {
            status |= shackleOut ? LATCHED : LOCKED | LATCHED;
            if (connected)
                notify(STATUS, statusBytes());
        }

        /** The level for a credential [cmd][len][checksum][encrypted signature], 1 if it fails. */
        private int authorize(boolean admin, byte[] v) {
            int checksumLength = (v[1] & 0xFF) - SIGNATURE_SIZE;
            if (checksumLength < 0 || v.length != 2 + checksumLength + SIGNATURE_SIZE)
                return UNAUTHORIZED;
            byte[] checksum = new byte[checksumLength];
            System.arraycopy(v, 2, checksum, 0, checksumLength);
            byte[] plain = decrypt(v, 2 + checksumLength);
            int level;
            if (repeats(plain, appLevelKey) && java.util.Arrays.equals(checksum, appLevelCheckSum))
                level = APP;
            else if (repeats(plain, java.util.Arrays.copyOf(plain, KEY_SIGNATURE_SIZE))
                    && java.util.Arrays.equals(checksum, crc32(java.util.Arrays.copyOf(plain, KEY_SIGNATURE_SIZE))))
                level = admin ? ADMIN : USER;
            else
                return UNAUTHORIZED;
            return grantedLevel != null ? grantedLevel : level;
        }

        /** What the app encrypted with the certificate and this session's key. */
        private byte[] decrypt(byte[] v, int offset) {
            byte[] plain = new byte[SIGNATURE_SIZE];
            for (int i = 0; i < SIGNATURE_SIZE; i++)
                plain[i] = (byte) (v[offset + i] ^ certificate[i % certificate.length] ^ sessionKey[i % sessionKey.length] ^ i);
            return plain;
        }

        /** Configuration and key writes: plain blob (10), secure (11, checked), key (20), secure key (21). */
        private boolean configure(int command, byte[] v) {
            if (v.length < 4 || authLevel < (command == 0x10 ? APP : UNAUTHORIZED))
                return false;
            byte[] body = java.util.Arrays.copyOfRange(v, 4, v.length);
            if (command == 0x10)
                configurationBlob = body;
            else if (command == 0x20)
                serverKey = body;
            else if (body.length != SIGNATURE_SIZE)
                return false;
            else if (command == 0x11)
                configuration = ((v[2] & 0xFF) << 8) | (v[3] & 0xFF);
            return true;
        }
    }

    private void generateLog(int type) {
        logId = (logId + 1) & 0xFFFF;
        ByteBuffer record = ByteBuffer.allocate(1 + 12 + 16 + 8 + 4 + 2 + 2);
        record.put((byte) 0).putShort((short) logId).putShort((short) type).putInt(0).putInt((int) getTime());
        record.put(new byte[16]).putInt(0).putInt(0).putInt(0).putShort((short) 21).putShort((short) 3300);
        logs.put(logId, record.array());
        if (isConnected())
            connection.notify(LOG_RECORD, new byte[] {(byte) logId, (byte) (logId >> 8)});
    }

    private byte[] statusBytes() {
        return new byte[] {0, (byte) status, 0, 0};
    }

    private static boolean repeats(byte[] plain, byte[] pattern) {
        if (pattern.length == 0)
            return false;
        for (int i = 0; i < plain.length; i++)
            if (plain[i] != pattern[i % pattern.length])
                return false;
        return true;
    }

    private static byte[] crc32(byte[] signature) {
        StringBuilder hex = new StringBuilder();
        for (byte b : signature)
            hex.append(String.format("%02x", b));
        CRC32 crc = new CRC32();
        crc.update(hex.toString().getBytes(StandardCharsets.US_ASCII));
        return ByteBuffer.allocate(4).putInt((int) crc.getValue()).array();
    }

    private static byte[] hex(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++)
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return bytes;
    }

    private static UUID uuid(String head) {
        return UUID.fromString(head + UUID_TAIL);
    }
}

/*
 * Captures one sighting of a lock as a flat record of strings and numbers, built either from a raw
 * scan result or from a fully known Lock, and renders it as a JSON report. The Lock-based
 * constructor stores the key, server configuration, hardware configuration, tenant and last
 * embedded log as JSON text. toJSON and getTenantName parse that same text back later. toJSON
 * keeps chosen fields and adds derived values such as the hex lock id and key validity. A nested
 * part that is absent is left out of the report, and one that fails to parse is logged and left
 * out, while the rest is still built.
 */
package ca.dalvenia.teleporte.service;

import ca.dalvenia.teleporte.service.bluetooth.ExtendedBluetoothDevice;
import ca.dalvenia.teleporte.service.bluetooth.scanners.BleScanRecord;
import ca.dalvenia.teleporte.service.locks.Lock;
import ca.dalvenia.teleporte.service.lockstasy.resources.HardwareConfiguration;
import ca.dalvenia.teleporte.service.lockstasy.resources.Key;
import ca.dalvenia.teleporte.service.lockstasy.resources.Serializer;
import ca.dalvenia.teleporte.service.lockstasy.resources.ServerConfiguration;
import ca.dalvenia.teleporte.service.logs.EmbeddedLog;
import ca.dalvenia.teleporte.service.utils.Logger;
import ca.dalvenia.teleporte.service.utils.Utilities;

import java.text.ParseException;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class LockVisit {

    private String lockName;
    private String macAddress;
    private int rssi;
    /**
     * Hex text of the scan record's default manufacturer data, or the lock's own hex manufacturer
     * data.
     */
    private String advertisementData;
    private String location;
    private long hardwareId;
    /**
     * Creation and update times are milliseconds since the epoch. Both constructors set them to
     * the same instant, and toJSON divides them by 1000 before formatting.
     */
    private long createdDate;
    private long updatedDate;
    private String serverPublicKey;
    /**
     * This field and the three below hold JSON text made by Serializer or null. toJSON and
     * getTenantName treat null and an empty string alike.
     */
    private String currentKey;
    private String serverConfigurations;
    private String hardwareConfigurations;
    private String tenant;
    private String lastEmbeddedLog;

    /**
     * Leaves every field at its Java default, so the record has content only once the setters fill
     * it.
     */
    public LockVisit() {

    }

    public LockVisit(ExtendedBluetoothDevice device, BleScanRecord bleScanRecord, String location) {
        // A "LOCK-" prefix is cut off, so "LOCK-A1B2" becomes "A1B2". A name without the prefix is
        // kept as it is.
        this.lockName = device.getName().startsWith("LOCK-") ? device.getName().substring(5) : device.getName();
        this.macAddress = device.getIdentifier();
        this.rssi = device.getRssi();
        this.advertisementData = Utilities.hexStringFromByteArray(bleScanRecord.getDefaultManufacturerData());
        this.location = location;
        this.hardwareId = bleScanRecord.getHardwareId();
        this.createdDate = new Date().getTime();
        this.updatedDate = this.createdDate;
    }

    /**
     * Unlike the scan-based constructor, this one also captures the server public key and the
     * serialized nested resources of a known lock.
     */
    public LockVisit(Lock lock, String location) {
        this.lockName = lock.getName();
        this.macAddress = lock.getEBD().getIdentifier();
        this.rssi = lock.getEBD().getRssi();
        this.advertisementData = lock.getHexMgfData();
        this.location = location;
        this.hardwareId = lock.getHardwareId();
        this.serverPublicKey = lock.getServerPublicKey();
        this.createdDate = new Date().getTime();
        this.updatedDate = this.createdDate;

        Key key = lock.getCurrentKey();
        ServerConfiguration serverConfig = lock.getServerConfiguration();
        HardwareConfiguration hardwareConfig = lock.getHardwareConfiguration();
        TwsMembership membership = lock.getTwsMembership();

        // Each nested part is serialized only when the lock has it. A missing part leaves its
        // field null, and toJSON then skips that section.
        if (key != null) {
            this.currentKey = Serializer.serialize(key, Key.class);
        }

        if (serverConfig != null) {
            this.serverConfigurations = Serializer.serialize(serverConfig, ServerConfiguration.class);
        }

        if (hardwareConfig != null) {
            this.hardwareConfigurations = Serializer.serialize(hardwareConfig, HardwareConfiguration.class);
        }

        if (membership != null) {
            // Only the membership's tenant is stored, not the membership itself.
            this.tenant = Serializer.serialize(membership.getTenant(), TwsMembership.Tenant.class);
        }

        EmbeddedLog log = lock.getLastKnownEmbeddedLog();

        if (log != null) {
            this.lastEmbeddedLog = log.toJsonString();
        }
    }

    public String getLockName() {
        return lockName;
    }

    public String getAdvertisementData() {
        return advertisementData;
    }

    public long getHardwareID() {
        return hardwareId;
    }

    public long getCreatedDate() {
        return createdDate;
    }

    public long getUpdatedDate() {
        return updatedDate;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public String getLocation() {
        return location;
    }

    public int getRssi() {
        return rssi;
    }

    public void setLockName(String lockName) {
        this.lockName = lockName;
    }

    public void setAdvertisementData(String advertisementData) {
        this.advertisementData = advertisementData;
    }

    public void setHardwareID(long hardwareId) {
        this.hardwareId = hardwareId;
    }

    public void setCreatedDate(long createdDate) {
        this.createdDate = createdDate;
    }

    public void setUpdatedDate(long updatedDate) {
        this.updatedDate = updatedDate;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public String getServerConfigurations() {
        return serverConfigurations;
    }

    public void setServerConfigurations(String serverConfigurations) {
        this.serverConfigurations = serverConfigurations;
    }

    public String getCurrentKey() {
        return currentKey;
    }

    public void setCurrentKey(String currentKey) {
        this.currentKey = currentKey;
    }

    public String getTenant() {
        return tenant;
    }

    public void setTenant(String tenant) {
        this.tenant = tenant;
    }

    public String getLastEmbeddedLog() { return lastEmbeddedLog; }

    public void setLastEmbeddedLog(String lastEmbeddedLog) { this.lastEmbeddedLog = lastEmbeddedLog; }

    public String getServerPublicKey() {
        return serverPublicKey;
    }

    public void setServerPublicKey(String serverPublicKey) {
        this.serverPublicKey = serverPublicKey;
    }

    public String getHardwareConfigurations() {
        return hardwareConfigurations;
    }

    public void setHardwareConfigurations(String hardwareConfigurations) {
        this.hardwareConfigurations = hardwareConfigurations;
    }

    /**
     * Returns an empty string when no tenant text is stored. Otherwise it deserializes the stored
     * JSON and reads its name.
     */
    public String getTenantName() {
        String tenantName = "";

        if (tenant != null && !tenant.isEmpty()) {
            TwsMembership.Tenant tenantSubResource = Serializer.deserialize(tenant, TwsMembership.Tenant.class);
            tenantName = tenantSubResource.getName();
        }

        return tenantName;
    }

    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();

        // Milliseconds are cut to whole seconds, matching the seconds-based key times used below.
        // For example, 5500 ms becomes 5.
        String first_visit = Utilities.longTimeToString(this.getCreatedDate()/1000);
        String last_visit = Utilities.longTimeToString(this.getUpdatedDate()/1000);

        json.put("lock_id_decimal", this.getHardwareID());
        // The hardware id is written twice, as a number and as hex text from the same value.
        json.put("lock_id_hex", Utilities.decimalToHexString(this.getHardwareID()));
        json.put("advertisement_data", this.getAdvertisementData());
        json.put("lock_mac_address", this.getMacAddress());
        json.put("rssi", this.getRssi());
        json.put("first_visit", first_visit);
        json.put("last_visit", last_visit);

        // adding the server configurations
        String server_configurations = this.getServerConfigurations();

        // When the configuration text does not parse, the error is logged and the report goes on
        // without a server_configurations entry. The same pattern is used for hardware, key and
        // tenant below.
        if (server_configurations != null && !server_configurations.isEmpty()) {
            try {
                JSONObject serverConfigurations = new JSONObject(server_configurations);
                // Only the four listed keys are handed to Utilities.pick for the report.
                JSONObject serverConfigurationsObject = Utilities.pick(serverConfigurations,
                        new String[] {
                                "site", "name", "configuration", "log_cid"
                        });
                json.put("server_configurations", serverConfigurationsObject);
            } catch (JSONException e) {
                Logger.error(this, "Error converting server configs to json: %s", e);
            }
        }

        // adding the hardware configurations
        String hardware_configurations = this.getHardwareConfigurations();

        if (hardware_configurations != null && !hardware_configurations.isEmpty()) {
            try {
                JSONObject hardwareConfigurations = new JSONObject(hardware_configurations);
                JSONObject hardwareConfigurationsObject = Utilities.pick(hardwareConfigurations,
                        new String[] {
                                "hex_mfg_data", "firmware_version_current", "configuration", "log_cid"
                        });
                json.put("hardware_configurations", hardwareConfigurationsObject);
            } catch (JSONException e) {
                Logger.error(this, "Error converting hardware configs to json: %s", e);
            }
        }

        // adding the key if it exists
        String key = this.getCurrentKey();

        if (key != null && !key.isEmpty()) {
            try {
                JSONObject keyObjJson = new JSONObject(key);
                // getJSONObject throws when the key has no server_configuration object. The catch
                // below then drops the whole key section.
                JSONObject keyServerConfigurationObjJson = keyObjJson.getJSONObject("server_configuration");

                String[] keyPick = new String[] {
                        "id", "user_id", "lock_id", "updated_at", "valid_from", "valid_till", "valid_till_actual"
                };

                String[] keyServerConfPick = new String[] {
                        "site", "name", "configuration", "log_cid"
                };

                JSONObject mainContentJson = Utilities.pick(keyObjJson, keyPick);
                mainContentJson.put("server_configurations", Utilities.pick(keyServerConfigurationObjJson, keyServerConfPick));

                // The validity times are read as numbers here, before the puts below overwrite the
                // same entries with formatted text.
                long validFrom = mainContentJson.getLong("valid_from");
                long validTill = mainContentJson.getLong("valid_till");
                long validTillActual = mainContentJson.getLong("valid_till_actual");


                // Current time in seconds, so it can be compared with the seconds-based validity
                // fields.
                long nowTime = (new Date().getTime())/1000;

                // Both bounds are strict, and valid_till_actual plays no part. With validFrom 100
                // and validTill 200, a now of 150 gives true, while a now of 100 or 200 gives
                // false.
                boolean hasValidKey = (validFrom < nowTime) && (nowTime < validTill);

                mainContentJson.put("valid_from", Utilities.longTimeToString(validFrom));
                mainContentJson.put("valid_till", Utilities.longTimeToString(validTill));
                mainContentJson.put("valid_till_actual", Utilities.longTimeToString(validTillActual));

                json.put("has_valid_key", hasValidKey);
                json.put("key", mainContentJson);

            } catch (JSONException e) {
                Logger.error(this, "Error key to json: %s", e);
            }
        } else {
            // Without a stored key, the report still states has_valid_key explicitly as false.
            json.put("has_valid_key", false);
        }

        // adding the tenant if exists
        String tenant = this.getTenant();

        if (tenant != null && !tenant.isEmpty()) {
            try {
                JSONObject tenantJson = new JSONObject(tenant);
                JSONObject tenantObject = Utilities.pick(tenantJson,
                        new String[] {
                                "name"
                        });
                json.put("tenant", tenantObject);
            } catch (JSONException e) {
                Logger.error(this, "Error converting tenant to json: %s", e);
            }
        }

        // adding the embedded log if any
        String log = this.getLastEmbeddedLog();

        if (log != null && !log.isEmpty()) {
            Logger.debug(this, "LockVisit log = %s", log);
            try {
                // fromJSON may return null. Only the temperature and battery voltage of the log
                // reach the report.
                EmbeddedLog elog = EmbeddedLog.fromJSON(log);
                if (elog != null) {
                    json.put("internal_temperature", elog.getTemperature());
                    json.put("battery_voltage", elog.getvBattery());
                }
            } catch (ParseException e) {
                Logger.error(this, "Error converting log to json: %s", e);
            }
        }

        // The server public key is added only when it is non-empty.
        if (this.serverPublicKey != null && !this.serverPublicKey.isEmpty()) {
            json.put("server_public_key", this.getServerPublicKey());
        }

        return json;
    }

    public String toDebugString() {

        // Uses a fixed Locale.US so the numbers format the same on every device. The raw key and
        // configuration JSON text are included as they are.
        String tmpl = "[ lock name: %s, hardware id: %d, advertisement data: %s, lock mac address: %s, rssi: %d, created: %d, updated: %d, key: %s, config: %s ]";

        return String.format(Locale.US, tmpl,
                this.lockName, this.hardwareId, this.advertisementData, this.macAddress,
                this.rssi, this.createdDate, this.updatedDate, this.getCurrentKey(), this.getServerConfigurations());
    }

}

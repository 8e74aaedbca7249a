/*
 * Snapshot of service state built through the nested Builder, which lets callers set only the
 * flags they know and keeps defaults for the rest. Of the builder's values, only the Bluetooth
 * power status is kept in a field and exposed by a getter.
 */
package ca.dalvenia.teleporte.service;

public class TeleporteStatus {
    /**
     * UNKNOWN is the default until a caller reports OFF or ON.
     */
    public enum BluetoothPowerStatus {
        UNKNOWN,
        OFF,
        ON
    }

    private BluetoothPowerStatus bluetoothPowerStatus = BluetoothPowerStatus.UNKNOWN;

    /**
     * Reads the builder once, so later changes to the builder do not reach a status already built.
     */
    public TeleporteStatus(Builder builder) {
        boolean running = builder.running;
        boolean connected = builder.connected;
        boolean scanning = builder.scanning;
        boolean permissionErrors = builder.permissionErrors;
        boolean authenticated = builder.authenticated;
        boolean ready = builder.ready;
        bluetoothPowerStatus = builder.bluetoothPowerStatus;
        boolean downloadingKeys = builder.downloadingKeys;
        boolean membershipMaintenanceDetected = builder.membershipMaintenanceDetected;
    }

    /**
     * Package-private builder; every flag starts false and the power status UNKNOWN, and each
     * setter returns the builder so calls can be chained before build().
     */
    static class Builder {
        private boolean running = false;
        private boolean connected = false;
        private boolean scanning = false;
        private boolean permissionErrors = false;
        private boolean authenticated = false;
        private boolean ready = false;
        private boolean downloadingKeys = false;
        private BluetoothPowerStatus bluetoothPowerStatus = BluetoothPowerStatus.UNKNOWN;
        private boolean membershipMaintenanceDetected = false;

        public Builder() {
        }

        public TeleporteStatus build() {
            return new TeleporteStatus(this);
        }

        public Builder setScanning(boolean scanning) {
            this.scanning = scanning;
            return this;
        }

        public Builder setBluetoothPowerStatus(BluetoothPowerStatus bluetoothPowerStatus) {
            this.bluetoothPowerStatus = bluetoothPowerStatus;
            return this;
        }

        public Builder setDownloadingKeys(boolean downloadingKeys) {
            this.downloadingKeys = downloadingKeys;
            return this;
        }

        public Builder setMembershipMaintenanceDetected(boolean membershipMaintenanceDetected) {
            this.membershipMaintenanceDetected = membershipMaintenanceDetected;
            return this;
        }
    }

    public BluetoothPowerStatus getBluetoothPowerStatus() {
        return bluetoothPowerStatus;
    }
}

/*
 * A lock whose displayed name comes from its server configuration when one is present. Its debug
 * output delegates to its hardware configuration and falls back to a name-only error entry when
 * that configuration is absent.
 */
package ca.dalvenia.teleporte.service.locks;

import ca.dalvenia.teleporte.service.bluetooth.ExtendedBluetoothDevice;

import java.util.Locale;

public class LockV1 extends Lock {

    public LockV1(ExtendedBluetoothDevice btDevice) {
        super(btDevice);
    }

    @Override
    public String getName() {
        // With no server configuration, the inherited name is used.
        if (this.serverConfiguration != null) {
            return this.serverConfiguration.getName();
        }
        return super.getName();
    }

    @Override
    public String toDebugString() {
        if (this.hardwareConfiguration == null) {
            return String.format(Locale.US,
                "[name=%s][error=missing_hardware_configuration]",
                this.getName()
            );
        }

        return this.hardwareConfiguration.toDebugString();
    }

    @Override
    public String toDebugString(boolean full) {
        if (this.hardwareConfiguration == null) {
            return String.format(Locale.US,
                "[name=%s][error=missing_hardware_configuration]",
                this.getName()
            );
        }

        // Passes the full flag through; the fallback above ignores it.
        return this.hardwareConfiguration.toDebugString(full);

    }
}

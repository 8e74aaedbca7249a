/*
 * Told whether the user accepted the Bluetooth reset or declined it.
 */
package ca.dalvenia.teleporte.troubleshooting;

public interface BtTroubleshootingStateCallbacks {

  void troubleshootingStarted();

  void troubleshootingCanceled();
}

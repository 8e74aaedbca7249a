/*
 * Lets a strategy ask to show or hide the troubleshooting prompt.
 */
package ca.dalvenia.teleporte.troubleshooting;

public interface BtTroubleshootingTrigger {

  void startTroubleshooting();

  void cancelTroubleshooting();
}

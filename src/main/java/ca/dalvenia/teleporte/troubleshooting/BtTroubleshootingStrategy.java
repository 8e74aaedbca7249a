/*
 * Pluggable detector: setup and teardown bracket watching, and reset clears progress.
 */
package ca.dalvenia.teleporte.troubleshooting;

public interface BtTroubleshootingStrategy {

  void attachTrigger(BtTroubleshootingTrigger trigger);

  void setup();
  void teardown();

  void reset();

  int getMessageId();
}

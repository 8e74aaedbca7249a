/*
 * Starts troubleshooting after three lock errors with no waiting state between them. The lock's
 * state stream is watched from construction, but events are ignored until a trigger is attached.
 * With a null lock nothing is ever reported.
 */
package ca.dalvenia.teleporte.troubleshooting;

import ca.dalvenia.teleporte.R;
import ca.dalvenia.teleporte.service.locks.Lock;
import ca.dalvenia.teleporte.service.utils.Logger;

public class BtTroubleshootingLockError implements BtTroubleshootingStrategy {

  private BtTroubleshootingTrigger troubleshootingTrigger;

  private int failCount = 0;

  public BtTroubleshootingLockError(Lock lock) {
    if (lock != null) {
      lock.observe().subscribe(lock1 -> {
        if (troubleshootingTrigger == null) return;

        Logger.debug(this, "Lock state changed: %s", lock1.getOperationState());

        if (lock1.getOperationState() == Lock.OperationState.ERROR) {
          // Example: ERROR, ERROR, ERROR fires on the third event and resets the count to zero,
          // while ERROR, WAITING, ERROR leaves the count at one.
          failCount++;
          if (failCount >= 3) {
            troubleshootingTrigger.startTroubleshooting();
            reset();
          }
        } else if (lock1.getOperationState() == Lock.OperationState.WAITING) {
          troubleshootingTrigger.cancelTroubleshooting();
          failCount = 0;
        }
      });
    }
  }
  @Override
  public void attachTrigger(BtTroubleshootingTrigger trigger) {
    troubleshootingTrigger = trigger;
  }

  @Override
  public void setup() {
    failCount = 0;
  }

  @Override
  public void teardown() {
    failCount = 0;
  }

  @Override
  public void reset() {
    failCount = 0;
  }

  @Override
  public int getMessageId() {
    return R.string.bt_problem_cant_connect;
  }
}

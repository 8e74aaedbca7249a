/*
 * Suggests a Bluetooth reset when update has not been called for over 30 seconds. setup resets the
 * clock and starts a timer task that checks every 5 seconds, starting or cancelling
 * troubleshooting on each tick; teardown stops it.
 */
package ca.dalvenia.teleporte.troubleshooting;

import ca.dalvenia.teleporte.R;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * If no locks are in the mapping for a period of time: suggest reset
 * - if > 30 seconds with no new locks, prompt for reset.
 */
public class BtTroubleshootingNoLocks implements BtTroubleshootingStrategy {

  private BtTroubleshootingTrigger trigger = null;

  private Date lastUpdated = new Date();

  private LockMonitor lockMonitor = null;

  @Override
  public void attachTrigger(BtTroubleshootingTrigger trigger) {
    this.trigger = trigger;
  }

  @Override
  public void setup() {
    reset();

    // Builds a fresh task each time, since a TimerTask can be scheduled only once.
    lockMonitor = new LockMonitor();
    lockMonitor.start();
  }

  @Override
  public void teardown() {
    if (lockMonitor != null) {
      lockMonitor.stop();
      lockMonitor = null;
    }
  }

  @Override
  public void reset() {
    lastUpdated = new Date();
  }

  public void update() {
    lastUpdated = new Date();
  }

  @Override
  public int getMessageId() {
    return R.string.bt_problem_no_locks;
  }

  private class LockMonitor extends TimerTask {

    private Timer timer = new Timer(LockMonitor.class.getSimpleName());

    @Override
    public void run() {
      // Runs on the timer's own thread, not the caller's.
      if (trigger == null) return;

      Date now = new Date();

      long diff = now.getTime() - lastUpdated.getTime();

      // With update last called at 0 s, the ticks from 5 to 30 s cancel and the 35 s tick starts
      // troubleshooting.
      boolean timedOut = diff > 30 * 1000; // 30s

      if (timedOut) {
        trigger.startTroubleshooting();
      } else {
        trigger.cancelTroubleshooting();
      }
    }

    public void start() {
      timer.schedule(this, 5000, 5000);
    }

    public void stop() {
      timer.cancel();
    }
  }
}

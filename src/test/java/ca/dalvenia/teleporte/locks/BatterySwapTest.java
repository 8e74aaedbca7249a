/*
 * Checks that the battery swap chosen from the lock screen's menu reaches the lock. The lock is
 * discovered, opened through its page, and the simulated device then reports one swap once the
 * queued open has finished.
 */
package ca.dalvenia.teleporte.locks;


import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ca.dalvenia.teleporte.MainActivity;
import ca.dalvenia.teleporte.R;
import ca.dalvenia.teleporte.activities.LockActivity;
import lock.LockDevice;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BatterySwapTest extends LockUpkeepSteps {

    @BeforeClass
    public static void backend() throws Exception {
        startBackend(SEED);
    }

    @Test
    public void batterySwapFromTheLockMenuReachesTheOpenedLock() throws Exception {
        MainActivity main = startMain();
        LockDevice device = discover(main, lock(4660));
        // Opening through the page leaves an open in progress, which the swap must queue behind.
        LockActivity screen = openThroughItsPage(main, device, "Front gate");

        // clickMenuItem is true only if the activity handled the item.
        assertTrue(shadowOf(screen).clickMenuItem(R.id.action_battery_swap));
        elapse(5000);   // the swap is queued behind the open, which ends when the lock relatches
        waitFor("battery swap", () -> device.getBatterySwaps() == 1);
    }
}

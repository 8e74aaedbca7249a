/*
 * Checks that a discovered lock with no clock, configuration 1 and one unread log record is
 * brought up to date: the app sets its time, writes the server's configuration 3, reads and
 * uploads the record numbered after the server's last log and posts a real-time status for it.
 */
package ca.dalvenia.teleporte.locks;

import com.google.gson.JsonObject;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ca.dalvenia.teleporte.MainActivity;
import lock.LockDevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LockUpkeepTest extends LockUpkeepSteps {

    @BeforeClass
    public static void backend() throws Exception {
        startBackend(SEED_UPKEEP);
    }

    @Test
    public void discoveredLockIsBroughtUpToDateAndReported() throws Exception {
        MainActivity main = startMain();
        // server: configuration 3, log id 118; the lock: no time, configuration 1, one new record
        LockDevice device = lock(4660).status(LockDevice.LOCKED | LockDevice.LATCHED | LockDevice.MAIN_POWER)
                .configuration(1).recordLog(LockDevice.LOG_OPENED);
        discover(main, device);
        // Advertising again after discover lets the app connect a second time for upkeep.
        device.advertise();
        elapse(500);
        // 119 is the record one past the server's last log id of 118.
        waitFor("log uploaded", () -> backend.logs().stream().anyMatch(log -> log.get("cid").getAsInt() == 119));

        assertTrue("time set", (device.getStatus() & LockDevice.TIME_SET) != 0);
        assertEquals(3, device.getConfiguration());
        // Exactly one certificate was issued for the lock during all this.
        assertEquals(1, backend.lockCertificates().size());
        assertTrue(device.getLogsRead().contains(119));
        JsonObject status = backend.realTimeStatuses().get(0);
        assertEquals(4660, status.get("lock_id").getAsLong());
    }
}

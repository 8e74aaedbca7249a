package ca.dalvenia.teleporte.locks;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ca.dalvenia.teleporte.MainActivity;
import ca.dalvenia.teleporte.service.Teleporte;
import lock.LockDevice;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class LockDiscoveryTest extends LockJobsTestSupport {

    @BeforeClass
    public static void backend() throws Exception {
        startBackend(SEED);
    }

    @Test
    public void advertisingLockIsListedWithItsServerName() throws Exception {
        MainActivity activity = startMain();
        lock(4660).advertise();
        waitFor("lock listed", () -> listed(activity).contains("Front gate"));
    }
}

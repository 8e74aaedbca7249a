/*
 * Checks the main screen's list of nearby locks: a lock appears while it advertises and is dropped
 * once silent, the filter field shows up at ten locks and narrows the list, and with Bluetooth off
 * an error sheet asks to turn it on. Tests start the app and feed it simulated lock devices
 * through discover.
 */
package ca.dalvenia.teleporte.locks;

import android.bluetooth.BluetoothAdapter;
import android.view.View;
import android.widget.SearchView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;
import java.util.List;

import ca.dalvenia.teleporte.MainActivity;
import ca.dalvenia.teleporte.R;
import lock.LockDevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LockDiscoveryTest extends LockJobsTestSupport {

    @BeforeClass
    public static void backend() throws Exception {
        startBackend(SEED);
    }

    @Test
    public void advertisingLockIsListedAndDroppedOnceItFallsSilent() throws Exception {
        MainActivity main = startMain();
        LockDevice device = discover(main, lock(4660));
        // Only the seeded lock 4660 is advertising, so the list holds just its name.
        assertEquals(List.of("Front gate"), listed(main));

        device.stopAdvertising();
        // the lock was last heard more than the 20 s the list keeps a silent lock
        appLock(device).setLastSeen(new Date(System.currentTimeMillis() - 21000));
        waitFor("lock dropped", () -> listed(main).isEmpty());
    }

    @Test
    public void filterAppearsFromTenLocksAndFiltersTheList() throws Exception {
        MainActivity main = startMain();
        SearchView filter = main.findViewById(R.id.locksSearchView);
        discover(main, lock(4660));
        // Lock 4660 and ids 5001 to 5008 make nine locks, one short of the ten at which the filter
        // appears.
        for (long id = 5001; id < 5009; id++)
            discover(main, LockDevice.create(id));
        assertEquals(View.GONE, filter.getVisibility());

        // The tenth lock makes the filter visible.
        discover(main, LockDevice.create(5009));
        assertEquals(View.VISIBLE, filter.getVisibility());

        // Submitting is not needed; the list filters on each change of the query.
        filter.setQuery("front", false);
        idle();
        assertEquals(List.of("Front gate"), listed(main));
    }

    @Test
    public void bluetoothOffShowsTheErrorSheetWhoseTapTurnsItOn() {
        // Signs in and grants location without turning Bluetooth on, so the main screen starts
        // with the radio off.
        signIn();
        grantLocation();
        // Built directly rather than through startMain, which is not used here so the radio stays
        // off.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        elapse(1000);
        View sheet = main.findViewById(R.id.sheetParentLayout).findViewById(R.id.error_sheet_layout);
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, BottomSheetBehavior.from(sheet).getState());

        // The tap asks to enable the radio; the app's view of it changes only on the broadcast
        // sent by bluetoothOn.
        sheet.performClick();
        elapse(2000);
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        bluetoothOn();
        elapse(1000);
        // The sheet hides once the radio is reported on.
        assertEquals(BottomSheetBehavior.STATE_HIDDEN, BottomSheetBehavior.from(sheet).getState());
    }
}

/*
 * Adds to the shared lock steps a start that reports window focus and a way to pick one item from
 * a listed lock's overflow popup.
 */
package ca.dalvenia.teleporte.locks;

import android.widget.PopupMenu;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPopupMenu;

import ca.dalvenia.teleporte.MainActivity;
import ca.dalvenia.teleporte.R;

import static org.robolectric.Shadows.shadowOf;

/** Steps of the lock info, note, access and upkeep tests, beside the shared ones. */
abstract class LockUpkeepSteps extends LockJobsTestSupport {

    /** The shared seed with lock notes and real-time status on, one more lock without a key and a pending request. */
    static final String SEED_UPKEEP = "src/test/resources/lock-upkeep-seed.json";

    /** startMain, with the window focused as on a device (the app shows some results only then). */
    static MainActivity startFocusedMain() {
        signIn();
        grantLocation();
        bluetoothOn();
        // windowFocusChanged(true) after setup gives the activity the focus callback a device
        // would deliver.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true).get();
        idle();
        return activity;
    }

    /** Picks this item of the listed lock's ⋮ popup. */
    static void rowMenu(MainActivity main, String name, int itemId) {
        RecyclerView grid = main.findViewById(R.id.locksGridView);
        grid.getChildAt(listed(main).indexOf(name)).findViewById(R.id.ivLockMenu).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the listener the app set on the latest popup with the item found by id, which is
        // what tapping that item would invoke.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
        idle();
    }
}

/*
 * Checks the Bluetooth troubleshooting path when no lock is heard. The error sheet must expand
 * with the no-locks message on its own, and its dialog's neutral button must turn the radio off
 * and, after Android reports it off, on again. The radio's state changes are delivered by radio as
 * system broadcasts.
 */
package ca.dalvenia.teleporte.locks;

import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import ca.dalvenia.teleporte.MainActivity;
import ca.dalvenia.teleporte.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BtTroubleshootingTest extends LockUpkeepSteps {

    @BeforeClass
    public static void backend() throws Exception {
        startBackend(SEED);
    }

    @Test
    public void noLockForThirtySecondsOffersABluetoothReset() throws Exception {
        MainActivity main = startMain();
        // The error sheet is a sibling of the grid three levels up, so the search starts there.
        View sheet = ((ViewGroup) main.findViewById(R.id.locksGridView).getParent().getParent().getParent())
                .findViewById(R.id.error_sheet_layout);
        BottomSheetBehavior<View> behavior = BottomSheetBehavior.from(sheet);

        long end = System.currentTimeMillis() + 45000;    // the app watches the wall clock
        // Real time is slept in half-second steps, idling the looper between them, until the sheet
        // expands or 45 s pass.
        while (behavior.getState() != BottomSheetBehavior.STATE_EXPANDED && System.currentTimeMillis() < end) {
            Thread.sleep(500);
            idle();
        }
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, behavior.getState());
        assertEquals(main.getString(R.string.bt_problem_no_locks),
                ((TextView) sheet.findViewById(R.id.tvErrorSheetMessage)).getText().toString());

        // Tapping the sheet opens the troubleshooting dialog, whose neutral button starts the
        // reset.
        sheet.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        elapse(1500);
        assertFalse("radio turned off", BluetoothAdapter.getDefaultAdapter().isEnabled());
        // Turning the radio on again waits for the off broadcast, which is sent here by hand.
        radio(BluetoothAdapter.STATE_OFF);
        elapse(2000);
        assertTrue("radio turned on again", BluetoothAdapter.getDefaultAdapter().isEnabled());
    }

    /** The radio's state change, as Android reports it. */
    private static void radio(int state) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, state));
        idle();
    }
}

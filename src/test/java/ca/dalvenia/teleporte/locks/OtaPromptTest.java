/*
 * Checks that opening the page of a lock whose server names newer firmware shows an update prompt.
 * Once the lock is connected at USER level, accepting the prompt opens the update page, and
 * flash() then follows the download, the reboot into the bootloader and the start of the DFU
 * service.
 */
package ca.dalvenia.teleporte.locks;

import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;


import ca.dalvenia.teleporte.MainActivity;
import ca.dalvenia.teleporte.R;
import ca.dalvenia.teleporte.activities.DfuActivity;
import ca.dalvenia.teleporte.activities.LockActivity;
import lock.LockDevice;

import static org.junit.Assert.assertEquals;

/** A lock whose server names newer firmware: its page offers the update, which is then flashed. */
@RunWith(RobolectricTestRunner.class)
public class OtaPromptTest extends LockJobsTestSupport {

    private static final String OTA_SEED = "src/test/resources/ota-seed.json";

    @BeforeClass
    public static void backend() throws Exception {
        startBackend(OTA_SEED);
    }

    @Test
    public void lockPageOffersTheNewerFirmwareAndTheUpgradeFlashesIt() throws Exception {
        MainActivity main = startMain();
        LockDevice device = discover(main, LockDevice.fromSeed(OTA_SEED, 4660));

        tap(main, "Front gate");
        LockActivity screen = next(main, LockActivity.class);
        // The prompt is already shown when the page opens, before any connection.
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.lock_update_available),
                ((TextView) prompt.findViewById(R.id.tvHeader)).getText().toString());
        elapse(500);
        // The prompt is accepted only after the lock is connected at USER level.
        waitFor("connected", () -> device.getAuthLevel() == LockDevice.USER);
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        // The update page is started from the lock page, not from the main screen.
        DfuActivity update = next(screen, DfuActivity.class);
        flash(update, device);
    }
}

/*
 * Checks two ways into a firmware update. From a lock's page, the menu's update item leads to the
 * update page and flash(), which ends when the DFU service starts for the lock. A lock already
 * advertising from its bootloader is listed under the bootloader name; tapping it and returning a
 * sticker with its hardware id opens the update page directly, and starting it goes straight to
 * the transfer. Both end at the started DfuServiceNordic intent and its device address.
 */
package ca.dalvenia.teleporte.setup;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


import ca.dalvenia.teleporte.MainActivity;
import ca.dalvenia.teleporte.R;
import ca.dalvenia.teleporte.activities.DfuActivity;
import ca.dalvenia.teleporte.activities.LockActivity;
import ca.dalvenia.teleporte.service.dfu.DfuServiceNordic;
import ca.dalvenia.teleporte.service.locks.LockSticker;
import lock.LockDevice;
import no.nordicsemi.android.dfu.DfuBaseService;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * A firmware update: the image downloaded, the lock rebooted into its bootloader, the Nordic
 * transfer started on it (the transfer itself needs a DFU device no stand-in can be).
 */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateTest extends SetupSteps {

    @BeforeClass
    public static void backend() throws Exception {
        startBackend(SEED);
    }

    @Test
    public void lockMenuUpdateRebootsTheLockAndStartsTheTransfer() throws Exception {
        MainActivity main = startMain();
        LockDevice lock = LockDevice.fromSeed(SEED, 4660).advertise();
        // Waits for the row, then for the app to let the lock go and scan again before tapping,
        // like discover() in the shared steps.
        waitFor("lock listed", () -> listed(main).contains("Works gate"));
        elapse(500);
        waitFor("lock let go", () -> !lock.isConnected()
                && !shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        tap(main, "Works gate");
        LockActivity screen = next(main, LockActivity.class);
        elapse(500);
        // The menu item is clicked only once the lock is connected at USER level.
        waitFor("connected", () -> lock.getAuthLevel() == LockDevice.USER);

        shadowOf(screen).clickMenuItem(R.id.action_dfu);
        DfuActivity update = next(screen, DfuActivity.class);
        flash(update, lock);
    }

    @Test
    public void lockInItsBootloaderIsFlashedFromItsSticker() throws Exception {
        MainActivity main = startMain();
        // Advertising under this name puts the lock in its bootloader, so the app lists it by the
        // bootloader_lock_name string instead of its own name.
        LockDevice lock = LockDevice.fromSeed(SEED, 4660).named("SERA4").advertise();
        String name = main.getString(R.string.bootloader_lock_name);
        waitFor("lock listed", () -> listed(main).contains(name));
        tap(main, name);
        click(AlertDialog.BUTTON_POSITIVE);
        Intent scan = shadowOf(main).getNextStartedActivity();
        // The scanner is skipped: a sticker built from a QR link carrying the hardware id is
        // handed back as its result, with code 200.
        LockSticker sticker = new LockSticker.QrBuilder("https://sera4.com/#/hwid/4660").build();
        shadowOf(main).receiveResult(scan, 200, new Intent().putExtra("lockSticker", sticker));
        idle();

        DfuActivity update = next(main, DfuActivity.class);
        Button start = update.findViewById(R.id.button1);
        waitFor("image downloaded", start::isEnabled);
        start.performClick();
        // The lock is already in its bootloader, so there is no reboot wait before the service
        // starts.
        idle();
        Intent transfer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(DfuServiceNordic.class.getName(), transfer.getComponent().getClassName());
        assertEquals(lock.getMac(), transfer.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
    }

    /** Follows the app to the screen it started last. */
    private static <T extends Activity> T next(Activity from, Class<T> type) {
        // getNextStartedActivity consumes the intent; a null or another class fails with the
        // intent in the message.
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !intent.getComponent().getClassName().equals(type.getName()))
            throw new AssertionError("expected " + type.getSimpleName() + ", started " + intent);
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}

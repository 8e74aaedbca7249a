package ca.dalvenia.teleporte.locks;

import android.content.Intent;
import android.net.Uri;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import ca.dalvenia.teleporte.MainActivity;
import ca.dalvenia.teleporte.R;
import ca.dalvenia.teleporte.activities.DfuActivity;
import ca.dalvenia.teleporte.activities.LockActivity;
import ca.dalvenia.teleporte.service.dfu.DfuServiceNordic;
import lock.LockDevice;
import no.nordicsemi.android.dfu.DfuBaseService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.lock_update_available),
                ((TextView) prompt.findViewById(R.id.tvHeader)).getText().toString());
        elapse(500);
        waitFor("connected", () -> device.getAuthLevel() == LockDevice.USER);
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        DfuActivity update = next(screen, DfuActivity.class);
        Button start = update.findViewById(R.id.button1);
        waitFor("image downloaded", start::isEnabled);
        File image = new File(RuntimeEnvironment.getApplication().getFilesDir(), "dfu_images/4660_image_data.hex.zip");
        assertTrue(image.isFile());
        start.performClick();
        elapse(500);
        waitFor("rebooted into the bootloader", device::isInBootloader);
        device.advertise();
        idle();
        Intent transfer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(DfuServiceNordic.class.getName(), transfer.getComponent().getClassName());
        assertEquals(device.getMac(), transfer.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
        assertEquals(Uri.fromFile(image), transfer.getParcelableExtra(DfuBaseService.EXTRA_FILE_URI));
    }
}

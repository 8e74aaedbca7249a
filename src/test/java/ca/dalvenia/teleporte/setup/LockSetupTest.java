/*
 * Checks setting up an unregistered lock. The test taps the "New lock" row, agrees to scan a
 * sticker and feeds the sticker back, either through the real scanner screen with a typed code or
 * as a built result. On success the backend marks the lock provisioned with the lock's setup
 * certificate and MAC, and one support package is posted. On refusal, refusedSetup returns the
 * dialog body and waits for the failure report.
 */
package ca.dalvenia.teleporte.setup;

import android.content.Intent;
import android.text.Html;

import androidx.appcompat.app.AlertDialog;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ca.dalvenia.teleporte.MainActivity;
import ca.dalvenia.teleporte.R;
import ca.dalvenia.teleporte.activities.QrScannerActivity;
import ca.dalvenia.teleporte.service.locks.LockSticker;
import lock.LockDevice;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Setting up an unregistered lock: its public key, the sticker, LockDepot's setup certificate
 * written to the lock, the registration posted; and the refusals the user is shown.
 */
@RunWith(RobolectricTestRunner.class)
public class LockSetupTest extends SetupSteps {

    @BeforeClass
    public static void backend() throws Exception {
        startBackend(SEED);
    }

    @Test
    public void unregisteredLockIsSetUpFromItsSticker() {
        // The scanner screen needs a back camera; QrScannerTest supplies it.
        QrScannerTest.backCamera();
        // Support packages are counted first, so only the report from this setup is awaited.
        int reports = backend.supportPackages().size();
        MainActivity main = startMain();
        LockDevice lock = LockDevice.unregistered().advertise();
        Intent scan = tapToSetUp(main);

        // The scanner decodes nothing, so the sticker code is typed in and the scanner's own
        // result is passed to the main screen.
        QrScannerActivity scanner = QrScannerTest.enterCodeAfterNoDecode(QrScannerTest.scanner(scan), QrScannerTest.STICKER);
        shadowOf(main).receiveResult(scan, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        idle();
        click(AlertDialog.BUTTON_POSITIVE);
        waitFor("registration posted", () -> backend.lock(305419896).get("provisioned").getAsBoolean());

        // The message is compared as plain text, after its HTML is removed.
        assertEquals(Html.fromHtml(main.getString(R.string.setup_completing_registration, "<strong>12345678</strong>")).toString(),
                latestBody());
        // The server's certificate string must equal the one written to the lock, in the lowercase
        // hex that hex() produces.
        assertEquals(backend.lock(305419896).get("setup_certificate").getAsString(), hex(lock.getProvisioningCertificate()));
        assertEquals(lock.getMac(), backend.lock(305419896).get("hardware_address").getAsString());
        waitFor("setup reported", () -> backend.supportPackages().size() == reports + 1);
    }

    @Test
    public void setupRefusedByTheServerShowsWhy() {
        MainActivity main = startMain();
        LockDevice.unregistered().advertise();

        // The same advertising lock is tried with three stickers, each refused for a different
        // reason.
        assertEquals(main.getString(R.string.setup_lock_already_provisioned), refusedSetup(main, 305419897));
        assertEquals(main.getString(R.string.setup_lock_not_found_on_server, "12345999"), refusedSetup(main, 305420697));
        assertEquals(main.getString(R.string.setup_no_account_for_server), refusedSetup(main, 305419898));
    }

    /** Sets the advertising lock up with the sticker of this id and returns the dialog the refusal shows. */
    private static String refusedSetup(MainActivity main, long stickerId) {
        int reports = backend.supportPackages().size();
        Intent scan = tapToSetUp(main);
        // The sticker is built from a query-style link carrying the scanner password and this id.
        LockSticker sticker = new LockSticker.QrBuilder("https://sera4.com/hwid?v=1&p=" + QrScannerTest.PASSWORD + "&i=" + stickerId).build();
        shadowOf(main).receiveResult(scan, 200, new Intent().putExtra("lockSticker", sticker));
        idle();
        click(AlertDialog.BUTTON_POSITIVE);
        // Every refusal must also post one support package.
        waitFor("failure reported", () -> backend.supportPackages().size() == reports + 1);
        return latestBody();
    }

    /** Taps the unregistered lock and agrees to scan its sticker: the scanner's intent. */
    private static Intent tapToSetUp(MainActivity main) {
        waitFor("lock listed", () -> listed(main).contains("New lock"));
        tap(main, "New lock");
        // Half a second lets the app react to the tap before its dialog is accepted.
        elapse(500);
        click(AlertDialog.BUTTON_POSITIVE);
        return shadowOf(main).getNextStartedActivity();
    }

    private static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes)
            hex.append(String.format("%02x", b));
        return hex.toString();
    }
}

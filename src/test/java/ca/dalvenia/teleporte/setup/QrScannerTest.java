/*
 * Sets up a fake back camera in Robolectric and opens QrScannerActivity the way lock setup does.
 * The preview surface callbacks are then fired by hand so the scanner gets going. The tests check
 * that the flash, zoom and focus toggles reach the camera parameters and come back as
 * QrScanSettings on back. They also check the path after nothing is decoded: a no-result sheet
 * appears, and a code typed by hand is returned as a LockSticker or rejected with an error.
 * enterCodeAfterNoDecode and scanner(Intent) are static and package-visible so other setup tests
 * can reuse them.
 */
package ca.dalvenia.teleporte.setup;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;

import ca.dalvenia.teleporte.AppTestSupport;
import ca.dalvenia.teleporte.MainApplication;
import ca.dalvenia.teleporte.QrScanSettings;
import ca.dalvenia.teleporte.R;
import ca.dalvenia.teleporte.activities.QrScannerActivity;
import ca.dalvenia.teleporte.service.locks.LockSticker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The QR scanner on Robolectric's camera: its toggles, and manual code entry once nothing is decoded. */
@RunWith(RobolectricTestRunner.class)
public class QrScannerTest extends AppTestSupport {

    /**
     * Sixteen characters repeated six times make a 96-character password, which the returned
     * sticker must carry unchanged.
     */
    static final String PASSWORD = "0123456789abcdef".repeat(6);
    /**
     * The v, p and i query parameters become the sticker's version, password and hardware id in
     * the tests below.
     */
    static final String STICKER = "https://sera4.com/hwid?v=1&p=" + PASSWORD + "&i=305419896";

    /**
     * Assigned before each test, so the assertions read camera 0's parameters as the scanner left
     * them.
     */
    private Camera.Parameters camera;

    @Before
    public void camera() {
        camera = backCamera();
    }

    /** A back camera with torch, both focus modes and zoom: its live parameters. */
    static Camera.Parameters backCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        // Registered as camera 0 so that Camera.open(0), here and in the scanner, finds this back
        // camera.
        ShadowCamera.addCameraInfo(0, info);
        Camera.Parameters camera = Camera.open(0).getParameters();
        shadowOf(camera).setSupportedFlashModes("off", "torch");
        shadowOf(camera).setSupportedFocusModes("auto", "continuous-picture");
        // Zoom support and its limit are set as raw parameter keys; the zoom toggle below ends at
        // level 8 within this maximum of 10.
        camera.set("zoom-supported", "true");
        camera.set("max-zoom", "10");
        return camera;
    }

    /** The scanner as lock setup opens it. */
    private static QrScannerActivity scanner() {
        HashMap<String, Object> data = new HashMap<>();
        // The tag matches the request code 700 passed below, so the scanner is opened for the same
        // setup step that it reports back to.
        data.put("setupTag", 700);
        // A plain Activity is enough as the caller; pushPageForResult starts the scanner from it,
        // and the started intent is read from its shadow.
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        ((MainApplication) caller.getApplication()).pushPageForResult(QrScannerActivity.class, caller, 700, data);
        return scanner(shadowOf(caller).getNextStartedActivity());
    }

    /** The scanner this intent starts, its preview surface created. */
    static QrScannerActivity scanner(Intent intent) {
        QrScannerActivity scanner = Robolectric.buildActivity(QrScannerActivity.class, intent).setup().get();
        SurfaceView preview = scanner.findViewById(R.id.svBarcode);
        // Robolectric's fake surface holder never calls its callbacks itself, so surfaceCreated is
        // sent to each registered one here. This runs whatever the scanner does when its preview
        // surface is ready.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks())
            callback.surfaceCreated(preview.getHolder());
        // Runs any work the surface callbacks posted before the scanner is handed back.
        idle();
        return scanner;
    }

    @Test
    public void flashZoomAndFocusTogglesReachTheCameraAndComeBackAsSettings() {
        QrScannerActivity scanner = scanner();
        // Continuous-picture is the focus mode in use before any toggle, since the camera was set
        // up to support it.
        assertEquals("continuous-picture", camera.getFocusMode());

        scanner.findViewById(R.id.fabFlash).performClick();
        scanner.findViewById(R.id.zoomSwitch).performClick();
        scanner.findViewById(R.id.focusSwitch).performClick();
        assertEquals("torch", camera.getFlashMode());
        assertEquals(8, camera.getZoom());
        assertEquals("auto", camera.getFocusMode());

        scanner.onBackPressed();
        // Backing out ends with result code -100 and carries the camera settings rather than a
        // sticker.
        assertEquals(-100, shadowOf(scanner).getResultCode());
        QrScanSettings settings = shadowOf(scanner).getResultIntent().getParcelableExtra("qrScanSettings");
        assertEquals("torch", settings.getFlashMode());
        assertEquals(8, settings.getZoomLevel());
        assertEquals("auto", settings.getFocusMode());
    }

    @Test
    public void withNoDecodeTheCodeIsEnteredByHandAndTheStickerReturned() {
        // The scanner never decodes a frame on Robolectric's camera, so the manual-entry path is
        // the only way to a sticker here.
        QrScannerActivity scanner = enterCodeAfterNoDecode(scanner(), STICKER);

        // A successful manual entry finishes with result code 200 and a lockSticker extra.
        assertEquals(200, shadowOf(scanner).getResultCode());
        LockSticker sticker = shadowOf(scanner).getResultIntent().getParcelableExtra("lockSticker");
        assertEquals(305419896L, sticker.getHardwareId());
        assertEquals(PASSWORD, sticker.getPassword());
        assertEquals(1, sticker.getVersion());
    }

    @Test
    public void aMalformedCodeShowsItsErrorAndScanningGoesOn() {
        // The i value has 20 digits, more than a long can hold (at most 19), so the code cannot
        // become a hardware id.
        QrScannerActivity scanner = enterCodeAfterNoDecode(scanner(), "https://sera4.com/hwid?v=1&p=" + PASSWORD + "&i=99999999999999999999");

        // The scanner keeps running and shows the invalid-code message in its barcode text instead
        // of finishing.
        assertFalse(scanner.isFinishing());
        assertEquals(scanner.getString(R.string.invalid_activation_code),
                ((TextView) scanner.findViewById(R.id.tvBarcodeText)).getText().toString());
    }

    /**
     * Waits (in real time: the scanner's monitor is a java.util.Timer on the wall clock) for the
     * no-result sheet, then taps it, chooses to enter the code and submits this one.
     */
    static QrScannerActivity enterCodeAfterNoDecode(QrScannerActivity scanner, String code) {
        View sheet = scanner.findViewById(R.id.error_sheet_layout);
        // The wait is capped at 30 seconds of wall-clock time, so a sheet that never expands fails
        // the test instead of hanging it.
        long end = System.currentTimeMillis() + 30000;
        while (BottomSheetBehavior.from(sheet).getState() != BottomSheetBehavior.STATE_EXPANDED) {
            assertTrue("no-result sheet after 30 s", System.currentTimeMillis() < end);
            // Each pass runs the main looper, so work that reaches it from the monitor's timer
            // thread can change the sheet state.
            idle();
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // An interrupt is turned into a test failure, since the wait cannot go on after
                // one.
                throw new AssertionError(e);
            }
        }
        // Tapping the sheet opens a dialog; its positive button chooses manual entry, and the next
        // dialog's positive button submits the typed code.
        sheet.performClick();
        idle();
        click(AlertDialog.BUTTON_POSITIVE);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edtEdit)).setText(code);
        click(AlertDialog.BUTTON_POSITIVE);
        return scanner;
    }

    /**
     * Presses a button on the newest dialog and then runs the looper, so the dialog's listener and
     * anything it posts have run before the next step.
     */
    private static void click(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }
}

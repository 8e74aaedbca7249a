/*
 * Runs a camera preview through a QR-only barcode detector and turns a single, roughly centred
 * code into a LockSticker that is returned to the caller. surfaceCreated builds the CameraSource
 * from any saved QrScanSettings and starts it, and receiveDetections validates each frame's
 * result. A valid sticker ends the activity with result 200; the back button ends it with result
 * -100. Both results carry the current flash, zoom and focus settings. A TimerTask raises an error
 * sheet when lastUpdated goes stale. The sheet and the dialogs it opens let the user type the code
 * by hand, open the setup guide or restart the camera.
 */
package ca.dalvenia.teleporte.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import ca.dalvenia.teleporte.CameraSource;
import ca.dalvenia.teleporte.QrScanSettings;
import ca.dalvenia.teleporte.R;
import ca.dalvenia.teleporte.UiHelper;
import ca.dalvenia.teleporte.controls.ErrorSheet;
import ca.dalvenia.teleporte.dialogs.TeleporteDialogListener;
import ca.dalvenia.teleporte.dialogs.TeleporteDialogResult;
import ca.dalvenia.teleporte.service.locks.LockSticker;
import ca.dalvenia.teleporte.service.utils.Logger;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class QrScannerActivity
        extends BaseActivity
        implements SurfaceHolder.Callback2, View.OnClickListener, Detector.Processor<Barcode>,
                   CompoundButton.OnCheckedChangeListener {
    private BarcodeDetector barcodeDetector;
    private CameraSource cameraSource;
    private ScanMonitor scanMonitor;
    private SurfaceHolder holder;
    /**
     * Time of the last reset of the no-result timer. Only onCreate, the two dialog listeners and
     * the error sheet's hidden callback set it; detections do not. ScanMonitor compares it against
     * the 15 second limit.
     */
    private Date lastUpdated;
    /**
     * Set only when the page data has setupTag equal to 700. When true, receiveDetections accepts
     * only V1 stickers.
     */
    private boolean lockSetup;
    private ErrorSheet errorSheet;
    private FloatingActionButton flash;
    /**
     * Settings passed in by the caller; null when the page data lacks them. Both
     * applyQrScanSettings and startCamera read it.
     */
    private QrScanSettings qrSettings;
    /**
     * Mirrors the torch state so the flash button can invert it on each click.
     */
    private boolean flashOn;
    /**
     * Kept in sync only through onCheckedChanged, which also runs when toggleZoom calls
     * setChecked. onBackPressed and handleIntent read it to report zoom level 8 or 0.
     */
    private boolean zoomOn;

    // UI Views
    private TextView tvBarcode;
    private Switch focusSwitch;
    private TextView focusValue;
    private TextView focusLabel;
    private TextView zoomLabel;
    private TextView zoomValue;
    private Switch zoomLevel;
    private SurfaceView svBarcodeScanner;

    /**
     * Handles the manual code entry dialog. Positive text is parsed the same way as a scanned
     * code. If parsing fails, the user sees an invalid code message and scanning restarts. Every
     * result hides the error sheet, shows the flash button and restarts the 15 second window.
     */
    private TeleporteDialogListener enterQrCodeListener = (result, tag, enteredText) -> {
        if (result == TeleporteDialogResult.POSITIVE) {
            String activationUrl = (String) enteredText;
            LockSticker parsedLockSticker = new LockSticker.QrBuilder(activationUrl).build();
            if (parsedLockSticker != null) {
                Logger.debug(QrScannerActivity.this, "Created lock sticker %s",
                        parsedLockSticker.toDebugString());
                handleIntent(parsedLockSticker);
            } else {
                Logger.debug(QrScannerActivity.this,
                        "Failed to parse url supplied by the user of %s", activationUrl);
                updateTextViewMessage(R.string.invalid_activation_code);
                startCamera();
            }
        } else if (result == TeleporteDialogResult.NEGATIVE) {
            startCamera();
        }
        errorSheet.toggle(false);
        flash.show();
        lastUpdated = new Date();
    };

    /**
     * Handles the resolution dialog shown from the error sheet or after an invalid setup scan.
     * Positive opens manual entry, leaving the camera stopped until that dialog closes. Neutral
     * opens the setup guide. Any other result restarts the camera.
     */
    private TeleporteDialogListener scanErrorListener = (result, tag, data) -> {
        if (result == TeleporteDialogResult.POSITIVE) {
            showDialogBox(R.string.lock_registration, R.string.qr_activation);
        } else if (result == TeleporteDialogResult.NEUTRAL) {
            UiHelper.launchSetupGuide(this);
        } else {
            // Restart the camera.
            startCamera();
        }
        // Update our last known scan to now.
        lastUpdated = new Date();
        errorSheet.toggle(false);
        flash.show();
    };

    /**
     * clicked stops the preview before showing the help dialog, so detections cannot finish the
     * activity while the dialog is up.
     */
    private ErrorSheet.Callback errorSheetCallback = new ErrorSheet.Callback() {
        @Override
        public void clicked() {
            stopCamera();
            Logger.debug(this, "User clicked on qr scanner error sheet indicating no scan results");
            showResolutionDialog(R.string.lock_registration, R.string.qr_error_help);
        }

        @Override
        public void hidden() {
            lastUpdated = new Date();
        }
    };

    /**
     * Binds the overlay views and builds the detector. The camera itself is not built here because
     * it needs the surface holder. The page extra data is read last; if it is missing, the
     * activity logs and finishes, but the views and the timer have already been set up.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        focusLabel = findViewById(R.id.tvFocusLabel);
        focusValue = findViewById(R.id.tvFocusModeValue);
        zoomLabel = findViewById(R.id.tvZoomLabel);
        zoomValue = findViewById(R.id.tvZoomValue);

        focusLabel.setShadowLayer(4, 4, 4, Color.BLACK);
        focusLabel.setText(R.string.qr_focus);
        focusValue.setShadowLayer(4, 4, 4, Color.BLACK);
        focusValue.setText(R.string.qr_autofocus);
        zoomLabel.setShadowLayer(4, 4, 4, Color.BLACK);
        zoomLabel.setText(R.string.zoom_label);
        zoomValue.setShadowLayer(4, 4, 4, Color.BLACK);
        zoomValue.setText(R.string.zoom_value_off);

        focusSwitch = findViewById(R.id.focusSwitch);
        focusSwitch.setOnCheckedChangeListener(this);

        zoomLevel = findViewById(R.id.zoomSwitch);
        zoomLevel.setOnCheckedChangeListener(this);

        flash = findViewById(R.id.fabFlash);
        flash.setOnClickListener(this);

        svBarcodeScanner = findViewById(R.id.svBarcode);
        svBarcodeScanner.setOnClickListener(this);

        tvBarcode = findViewById(R.id.tvBarcodeText);
        tvBarcode.setTextColor(Color.WHITE);
        tvBarcode.setShadowLayer(4, 4, 4, Color.BLACK);

        BarcodeDetector.Builder builder = new BarcodeDetector.Builder(this);
        // Limits detection to QR codes, so receiveDetections only ever sees that format.
        builder.setBarcodeFormats(Barcode.QR_CODE);
        barcodeDetector = builder.build();

        // The camera is built and started from surfaceCreated, once the holder exists.
        svBarcodeScanner.getHolder().addCallback(this);

        // Create an error sheet for use.
        ViewGroup rootView = findViewById(R.id.rootView);
        errorSheet = new ErrorSheet(this, rootView);
        errorSheet.setAutoDismiss(false);
        errorSheet.setMessage(R.string.qr_no_results);
        errorSheet.setCallback(errorSheetCallback);
        lastUpdated = new Date();
        // Starts the sheet hidden. The monitor shows it again only after 15 seconds without a
        // reset.
        errorSheet.toggle(false);

        scanMonitor = new ScanMonitor();
        // Schedules the check every 5 seconds after an initial 5 second delay.
        scanMonitor.start();

        flashOn = false;

        // Pull out the data for this activity from the map.
        HashMap<String, Object> activityData = (HashMap<String, Object>) getMainApplication()
                .getPageExtraData(QrScannerActivity.class);

        if (activityData != null) {

            // The cast assumes the setupTag value is an Integer.
            if (activityData.containsKey("setupTag")
                    && ((Integer) activityData.get("setupTag")) == 700) {
                lockSetup = true;
            }

            if (activityData.containsKey("qrScanSettings")) {
                qrSettings = (QrScanSettings) activityData.get("qrScanSettings");
            }
        } else {
            Logger.error(this, "The data was null when creating the qr scan activity");
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Cancelling the timer stops further checks from posting UI work after the activity is
        // gone.
        scanMonitor.timer.cancel();
        barcodeDetector.release();
        // The camera source only exists once the surface has been created.
        if (cameraSource != null) {
            cameraSource.stop();
            cameraSource.release();
        }
        super.onDestroy();
    }

    /**
     * Each time the surface is created, a new CameraSource is built with the current settings and
     * started on this holder.
     */
    @SuppressWarnings("all")
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        this.holder = holder;
        applyQrScanSettings(qrSettings);
        startCamera();

    }

    /**
     * Returns the live camera flash and focus modes and the zoom switch state, so the caller can
     * reopen the scanner the same way. Result code -100 distinguishes this from a successful scan.
     */
    @Override
    public void onBackPressed() {

        Logger.debug(this, "User is exiting QrScannerActivity via back button");

        QrScanSettings.QrSettingsBuilder settingsBuilder = new QrScanSettings.QrSettingsBuilder();
        settingsBuilder.setFlashMode(cameraSource.getFlashMode());
        settingsBuilder.setZoomLevel(zoomOn ? 8 : 0);
        settingsBuilder.setFocusMode(cameraSource.getFocusMode());
        QrScanSettings qrSettings = settingsBuilder.build();

        Intent intent = new Intent();
        intent.putExtra("qrScanSettings", qrSettings);
        setResult(-100, intent);
        finish();
    }

    /**
     * On the first surface creation cameraSource is still null, so the toggles update only the
     * switches and labels. The focus mode reaches the camera through the builder, and startCamera
     * later reapplies flash and zoom. Without saved settings, the preview uses continuous-picture
     * focus.
     */
    private void applyQrScanSettings(QrScanSettings qrSettings) {

        String settingsFocusMode;

        if (qrSettings != null) {
            // A flash mode of "on" in either letter case sets the torch on; any other value turns
            // it off.
            boolean flashOn = qrSettings.getFlashMode().equalsIgnoreCase("on");
            toggleFlash(flashOn);
            boolean zoomOn = qrSettings.getZoomLevel() != 0;
            toggleZoom(zoomOn);
            boolean autoFocusOn = qrSettings.getFocusMode().equalsIgnoreCase("auto");
            toggleFocus(autoFocusOn);
            settingsFocusMode = qrSettings.getFocusMode();

        } else {
            settingsFocusMode = "continuous-picture";
        }

        CameraSource.Builder builder = new CameraSource.Builder(this, barcodeDetector);
        builder.setRequestedFps(30.0F);
        builder.setFacing(Camera.CameraInfo.CAMERA_FACING_BACK);
        // Requests 30 fps from the back camera at a 1024x768 preview.
        builder.setRequestedPreviewSize(1024, 768);
        builder.setFocusMode(settingsFocusMode);

        cameraSource = builder.build();
    }

    /**
     * Packs the sticker with the current camera settings and finishes with result 200.
     */
    private void handleIntent(LockSticker lockSticker) {
        QrScanSettings.QrSettingsBuilder settingsBuilder = new QrScanSettings.QrSettingsBuilder();
        settingsBuilder.setFlashMode(cameraSource.getFlashMode());
        settingsBuilder.setZoomLevel(zoomOn ? 8 : 0);
        settingsBuilder.setFocusMode(cameraSource.getFocusMode());
        QrScanSettings qrSettings = settingsBuilder.build();

        Intent intent = new Intent();
        intent.putExtra("lockSticker", lockSticker);
        intent.putExtra("qrScanSettings", qrSettings);
        setResult(200, intent);
        finish();
    }

    /**
     * These helpers wrap their work in runOnUiThread, so they can be called from the detection
     * callback as well as from UI code.
     */
    private void showResolutionDialog(final int titleId, final int messageId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                UiHelper.showScanErrorDialog(QrScannerActivity.this, scanErrorListener, titleId,
                        messageId);
            }
        });
    }

    private void showDialogBox(final int titleId, final int messageId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                UiHelper
                        .showEnterQrCodeDialog(QrScannerActivity.this, enterQrCodeListener, titleId,
                                messageId);
            }
        });
    }

    private void updateTextViewMessage(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tvBarcode.setText(message);
            }
        });
    }

    private void updateTextViewMessage(final int messageId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tvBarcode.setText(messageId);
            }
        });
    }

    /**
     * Runs on the UI thread. The processor is set again before every start. A failed start is
     * only logged.
     */
    @SuppressLint("MissingPermission")
    private void startCamera() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // The processor is set again before every start, as the javadoc above notes.
                barcodeDetector.setProcessor(QrScannerActivity.this);

                try {
                    cameraSource.start(holder);

                    // Reapplies the saved torch and zoom after start, because the toggles made
                    // before the camera existed could not reach it. A flash mode of "torch" turns
                    // the torch on; any other value turns it off.
                    if (qrSettings != null) {
                        boolean flashOn = qrSettings.getFlashMode().equalsIgnoreCase("torch");
                        toggleFlash(flashOn);
                        cameraSource.doZoom(qrSettings.getZoomLevel());
                    }

                } catch (IOException e) {
                    Logger.error(this, "Failed to start the camera for scanning");
                }
            }
        });
    }

    /**
     * The detector stays alive so that startCamera can restart scanning; it is released in
     * onDestroy.
     */
    private void stopCamera() {
        runOnUiThread(() -> {
            cameraSource.stop();
        });
    }

    @Override
    public void onClick(View v) {
        if (v == flash) {
            toggleFlash(!flashOn);
        } else if (v == svBarcodeScanner) {
            // Tapping the preview triggers a one-shot autofocus, but only in tap-to-focus mode.
            // The callback ignores the outcome.
            if (focusSwitch.isChecked()) {
                cameraSource.autoFocus(success -> {
                });
            }
        }
    }

    /**
     * Updates the button icon and flag even when no camera exists yet; the camera mode is set only
     * when cameraSource is non-null.
     */
    private void toggleFlash(boolean isOn) {
        if (isOn) {
            flash.setImageResource(R.drawable.ic_flash_off);
            flashOn = true;

            if (cameraSource != null) {
                cameraSource.setFlashMode("torch");
            }
        } else {
            flash.setImageResource(R.drawable.ic_flash_on);
            flashOn = false;

            if (cameraSource != null) {
                cameraSource.setFlashMode("off");
            }
        }
    }

    private void toggleZoom(boolean isOn) {
        if (isOn) {
            zoomValue.setText(R.string.zoom_value_on);
            // When the checked state changes, the switch listener fires. That updates zoomOn and
            // calls toggleZoom again with the same value.
            zoomLevel.setChecked(true);

            if (cameraSource != null) {
                cameraSource.doZoom(8.0F);
            }
        } else {
            zoomValue.setText(R.string.zoom_value_off);
            zoomLevel.setChecked(false);

            if (cameraSource != null) {
                cameraSource.doZoom(0);
            }
        }
    }

    /**
     * Checked means tap-to-focus using "auto" mode. Unchecked means continuous-picture focus, with
     * the label showing autofocus.
     */
    private void toggleFocus(boolean isOn) {
        if (isOn) {
            focusValue.setText(R.string.qr_tap_to_focus);
            focusSwitch.setChecked(true);

            // When tap to focus is on, we use the auto focus mode
            if (cameraSource != null) {
                cameraSource.setFocusMode("auto");
            }
        } else {
            focusValue.setText(R.string.qr_autofocus);
            focusSwitch.setChecked(false);

            if (cameraSource != null) {
                cameraSource.setFocusMode("continuous-picture");
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) { }

    @Override
    public void surfaceRedrawNeeded(SurfaceHolder holder) {

    }

    /**
     * Accepts a frame only if it holds exactly one code. Zero or several codes are ignored,
     * leaving the camera running.
     */
    @Override
    public void receiveDetections(Detector.Detections<Barcode> detections) {
        SparseArray<Barcode> barcodeArray = detections.getDetectedItems();
        Frame.Metadata metaData = detections.getFrameMetadata();

        // Disregard scenarios where there is more than one qr code in the frame
        if (barcodeArray.size() > 1 || barcodeArray.size() == 0) {
            return;
        } else {

            // The single entry's key is read with keyAt, because SparseArray keys are not
            // positions.
            Barcode barcode = barcodeArray.get(barcodeArray.keyAt(0));
            // Validate the barcode is within our allowable range to prevent inadvertent scanning.
            int xDistance = Math.abs((metaData.getWidth() / 2) - barcode.getBoundingBox().centerX());
            // Measures the box centre's offset from the frame centre in pixels. For example, in a
            // 1024x768 frame the centre is (512,384). A box centred at (600,450) gives dx 88 and
            // dy 66, so the distance is 110.
            int yDistance =
                    Math.abs((metaData.getHeight() / 2) - barcode.getBoundingBox().centerY());

            double screenDistance =
                    Math.sqrt((xDistance * xDistance) + (yDistance * yDistance));

            // Codes 150 pixels or more from the centre are ignored and scanning continues. In the
            // example above, 110 passes.
            if (screenDistance < 150) {
                // Stops the preview first, so no more frames are delivered while this result is
                // handled.
                stopCamera();
                String qrResult = barcode.displayValue;
                Logger.debug(this, "Received qr result of %s", qrResult);
                // Parse the qr result into a lock sticker
                LockSticker potentialSticker = new LockSticker.QrBuilder(qrResult).build();

                boolean isTeleporteLock = true;
                boolean isValidSticker = true;
                // If the lock is a setup/configuration. look for a new sticker
                if (lockSetup) {
                    // A null parse fails both checks. Setup mode requires a V1 sticker; otherwise
                    // either a legacy or a V1 sticker is accepted.
                    isTeleporteLock =
                            potentialSticker != null && potentialSticker.isValidV1Sticker();
                } else {
                    // not a setup so it should be an invite code scan. Older lock shells could
                    // support
                    // these QR codes as well.
                    isValidSticker = potentialSticker != null && (
                            potentialSticker.isValidLegacySticker() || potentialSticker
                                    .isValidV1Sticker());
                }

                // Only one flag can be false, depending on the mode. A failed setup scan opens the
                // resolution dialog and leaves the camera stopped. A failed invite scan shows a
                // message and restarts the camera.
                if (isTeleporteLock && isValidSticker) {
                    // Act on the scan result, all is good.
                    handleIntent(potentialSticker);
                } else {

                    if (!isTeleporteLock) {
                        showResolutionDialog(R.string.lock_registration,
                                R.string.qr_invalid_result_help);
                    } else {
                        this.updateTextViewMessage(R.string.setup_invalid_scan_result);
                        startCamera();
                    }
                }
            }
        }
    }

    @Override
    public void release() {

    }

    /**
     * Both switches route here. The focus switch only changes the mode, while the zoom switch also
     * records zoomOn for the returned settings.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView == focusSwitch) {
            toggleFocus(isChecked);
        } else if (buttonView == zoomLevel) {
            zoomOn = isChecked;
            toggleZoom(isChecked);
        }

    }

    /**
     * Only stops the preview; the CameraSource is released in onDestroy.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        stopCamera();
    }

    @Override
    public int getLayoutId() {
        return R.layout.include_qr_scanner;
    }

    @Override
    public int getTitleId() {
        return R.string.setup_activity_scanning;
    }

    // This scan monitor will check if we have likely has no clue on where the qr code is.
    private class ScanMonitor extends TimerTask {
        /**
         * A dedicated named timer thread. Its task posts each check to the UI thread because the
         * check touches views.
         */
        private Timer timer;

        public ScanMonitor() {
            this.timer = new Timer(QrScannerActivity.class.getSimpleName());
        }

        @Override
        public void run() {
            runOnUiThread(() -> {
                Date now = new Date();

                // If more than 15000 ms have passed since the last reset, the sheet and cleared
                // message appear and the flash button hides; otherwise the sheet is hidden. With 5
                // second ticks, the sheet appears about 15 to 20 seconds after a reset.
                long delta = now.getTime() - lastUpdated.getTime();
                // Update our view if we haven't received an update in a bit.
                if (delta > 15 * 1000) {
                    errorSheet.toggle(true);

                    flash.hide();

                    updateTextViewMessage("");
                } else {
                    errorSheet.toggle(false);
                    flash.show();
                }
            });
        }

        public void start() {
            // Schedules this task at a fixed 5000 ms delay. A TimerTask can be scheduled only
            // once, so start must not be called twice.
            timer.schedule(this, 5000, 5000);
        }
    }
}

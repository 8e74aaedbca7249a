/*
 * Runs a lock firmware upgrade screen. It asks LockFirmwareManager for the firmware image and
 * enables the button once firmwareDownloaded delivers it. A click then either flashes at once or
 * first asks the lock to reboot into DFU mode. Lock updates from LockManager drive the rest:
 * lockUpdated checks whether the flashed lock still needs an upgrade and either finishes or arms a
 * second flash through waitForDFU, which polls until the lock is marked IS_BEING_FLASHED. Uploads
 * run through DfuServiceInitiator, and the progress listener reports back into stopFlashing. A set
 * of boolean flags holds the shared state; endActivity drops the DFU lock, detaches the observer
 * and deletes the stored images.
 */
package ca.dalvenia.teleporte.activities;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import ca.dalvenia.teleporte.R;
import ca.dalvenia.teleporte.UiHelper;
import ca.dalvenia.teleporte.controls.BusySpinner;
import ca.dalvenia.teleporte.service.Teleporte;
import ca.dalvenia.teleporte.service.dfu.DfuServiceNordic;
import ca.dalvenia.teleporte.service.locks.Lock;
import ca.dalvenia.teleporte.service.lockstasy.resources.HardwareConfiguration;
import ca.dalvenia.teleporte.service.lockstasy.resources.ServerConfiguration;
import ca.dalvenia.teleporte.service.managers.LockFirmwareManager;
import ca.dalvenia.teleporte.service.managers.LockManager;
import ca.dalvenia.teleporte.service.utils.Logger;
import ca.dalvenia.teleporte.service.utils.Utilities;

import java.util.HashMap;

import no.nordicsemi.android.dfu.DfuBaseService;
import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

/**
 * Downloads the firmware image for a lock, reboots the lock into DFU mode if needed and
 * flashes it through the Nordic DFU service, flashing a second time when the first upgrade
 * could not be verified.
 */
public class DfuActivity extends BaseActivity implements LockFirmwareManager.FirmwareDownloadObserver, View.OnClickListener
{
    /**
     * Both managers come from the Teleporte singleton in onCreate. They stay null when onCreate
     * returns early for missing page data, which is why onDestroy checks lockManager before
     * calling endActivity.
     */
    private LockFirmwareManager lockFirmwareManager;
    private LockManager lockManager;

    private BusySpinner busySpinner;
    private TextView instructions_tv, dfu_note, device_tv, status_tv, percentage_tv;
    private ProgressBar progress_bar;
    private Button btnFlash;
    /**
     * Set only by firmwareDownloaded with a non-null uri. startNordicService hands it to the
     * initiator as the zip to flash, so nothing can be flashed before the download callback has
     * run.
     */
    private Uri currentUri;

    /**
     * Hardware id of the lock being upgraded. isCurrentLock and lockLost match on it because the
     * lock's address changes while it runs in the bootloader, so the id is the one key that
     * survives the reboot.
     */
    private long previousHardwareID = 0;

    /**
     * working is true from the click that starts an upgrade until a user cancel. runnable lets
     * waitForDFU start flashing once per arming. firstFlash switches the status texts to their
     * verification variants after the first completed upload. isFlashing keeps lockUpdated from
     * validating while an upload runs. isRequestingFirmware stays true until an image arrives.
     * resetBooleans clears every flag here except isRequestingFirmware and lockAlreadyInDfu.
     */
    private boolean working = false, runnable = true, wasAborted = false, firstFlash = true,
            isFinished = false, isPerformingSecondFlash = false, isFlashingBootromAppTwice = false,
            isRequestingFirmware = true, lockWasLost = false, isFlashing = false, lockAlreadyInDfu = false,
            hasShownFinishedDialog = false;

    /**
     * Raised only in onDfuCompleted. Once it reaches 2, startFlashing stops starting the service
     * and picks an error dialog instead. It is zeroed in onCreate and resetBooleans leaves it
     * untouched.
     */
    private int flashAttempts;

    /**
     * devicePreFlash is the address the lock had when the screen opened or when it was found
     * again. devicePostFlash is the bootloader address, filled from IS_IN_DFU updates, from
     * errors, or at once for a lock already in the bootloader; startFlashing only uploads to a
     * lock whose address equals it. hardwareId is a decimal string parsed with Integer.valueOf
     * wherever a number is needed.
     */
    private String devicePreFlash, devicePostFlash, hardwareId;
    private Lock currentLock;

    /**
     * Tracked so closeDialogs can dismiss whichever is open before another one is shown; the
     * upload cancel dialog is a local and is not kept here.
     */
    private Dialog completedDialog, errorDialog, advertisingDialog, backPressedDialog;

    /**
     * Built with the no-argument constructor while the activity is created, so waitForDFU and
     * other posted runnables run on the main thread and may touch the views.
     */
    private Handler handler = new Handler();

    /**
     * Registered in startFlashing through DfuServiceListenerHelper. Each callback updates the
     * status views; completion and error also clear isFlashing and hand the outcome to
     * stopFlashing, while an abort only resets the views.
     */
    private final DfuProgressListener dfuProgressListener = new DfuProgressListenerAdapter() {

        /*
        onDfuCompleted() is invoked when the process finishes successfully.
         */
        @Override
        public void onDfuCompleted(final String deviceAddress)
        {
            Logger.debug(this, "[onDfuCompleted]  Flashed device: %s", deviceAddress);

            // The bar stays indeterminate because success is confirmed only later, when
            // lockUpdated sees the lock again and checks whether it still needs an upgrade.
            progress_bar.setIndeterminate(true);
            percentage_tv.setText(null);
            status_tv.setText(R.string.dfu_uploading_verification);
            // Counting here is what lets startFlashing refuse a third upload; errors and aborts do
            // not raise this count.
            ++flashAttempts;
            isFlashing = false;

            cancelNordicNotifications();
            // stopFlashing reports the finished DFU to the lock manager, shows the advertise
            // reminder and switches later status texts to the verification variants.
            stopFlashing(DFU_RESULT.SUCCESSFULLY_FLASHED);
        }

        /*
        onDfuAborted() is invoked whenever the DFU process has been aborted.
         */
        @Override
        public void onDfuAborted(final String deviceAddress)
        {
            Logger.warn(this, "[onDfuAborted] Aborted device: %s", deviceAddress);

            progress_bar.setIndeterminate(false);
            progress_bar.setProgress(0);
            progress_bar.setVisibility(View.INVISIBLE);
            percentage_tv.setText(null);
            status_tv.setText(R.string.dfu_aborted);

            // isFinished is true after the download failed or the upgrade completed, so no toast
            // appears in those cases.
            if (!isFinished) UiHelper.showToast(DfuActivity.this, R.string.dfu_aborted_toast);

            cancelNordicNotifications();
        }

        @Override
        public void onError(final String deviceAddress, final int error, final int errorType, final String message)
        {
            Logger.error(this, "[onError] Error on device: %s, error: %d, errorType: %d, message: %s", deviceAddress, error, errorType, message);
            devicePostFlash = deviceAddress; // Prepare for 2nd flash.
            progress_bar.setIndeterminate(false);
            progress_bar.setProgress(0);
            progress_bar.setVisibility(View.INVISIBLE);
            percentage_tv.setText(null);
            status_tv.setText(R.string.dfu_error);
            isFlashing = false;

            cancelNordicNotifications();
            // For a missing or unreadable image file this stops the upgrade with an error dialog;
            // any other code retries through startFlashing unless the user has cancelled.
            stopFlashing(DFU_RESULT.CANCELLED_BY_ERROR, error, message);
        }

        /*
        onProgressChanged() is invoked during the DFU file upload.
         */
        @Override
        public void onProgressChanged(final String deviceAddress, final int percent, float speed, float avgSpeed, final int currentPart, final int partsTotal)
        {
            Logger.debug(this, "[onProgressChanged] Progress changed on device: %s | percent: %d", deviceAddress, percent);

            progress_bar.setIndeterminate(false);
            progress_bar.setVisibility(View.VISIBLE);
            progress_bar.setProgress(percent);

            // firstFlash turns false after the first completed upload, so during the second pass
            // the verification texts are shown instead.
            if (firstFlash)
            {
                // The part numbers are only shown when the image is split into more than one part.
                if (partsTotal > 1) status_tv.setText(getString(R.string.dfu_uploading_part, currentPart, partsTotal));
                else                status_tv.setText(R.string.dfu_uploading);
            }
            else
            {
                if (partsTotal > 1) status_tv.setText(getString(R.string.dfu_uploading_part_verification, currentPart, partsTotal));
                else                status_tv.setText(R.string.dfu_uploading_verification);
            }

            percentage_tv.setText(getString(R.string.dfu_uploading_percentage, percent));
        }

        @Override
        public void onDeviceConnecting(final String deviceAddress)
        {
            Logger.debug(this, "[onDeviceConnecting] Device connected: %s", deviceAddress);

            progress_bar.setIndeterminate(true);
            progress_bar.setVisibility(View.VISIBLE);

            status_tv.setText(R.string.dfu_connecting);
        }

        @Override
        public void onDfuProcessStarting(final String deviceAddress)
        {
            Logger.debug(this, "[onDfuProcessStarting] Process starting on device: %s" , deviceAddress);

            progress_bar.setIndeterminate(true);
            progress_bar.setVisibility(View.VISIBLE);

            // Same split as in onProgressChanged: first pass or verification pass.
            if (firstFlash) status_tv.setText(R.string.dfu_starting);
            else            status_tv.setText(R.string.dfu_starting_verification);
        }

        @Override
        public void onEnablingDfuMode(final String deviceAddress)
        {
            Logger.debug(this, "[onEnablingDfuMode] Enabling dfu mode on device: %s", deviceAddress);

            progress_bar.setIndeterminate(true);
            progress_bar.setVisibility(View.VISIBLE);

            status_tv.setText(R.string.dfu_switching_to_dfu);
        }

        @Override
        public void onFirmwareValidating(final String deviceAddress)
        {
            Logger.debug(this, "[onFirmwareValidating] Firmware validating on device: %s", deviceAddress);

            progress_bar.setIndeterminate(true);
            progress_bar.setVisibility(View.VISIBLE);

            status_tv.setText(R.string.dfu_validating);
        }

        @Override
        public void onDeviceDisconnecting(final String deviceAddress)
        {
            Logger.debug(this, "[onDeviceDisconnecting] Device disconnecting: %s", deviceAddress);

            progress_bar.setIndeterminate(true);
            progress_bar.setVisibility(View.VISIBLE);

            status_tv.setText(R.string.dfu_disconnecting);
        }
    };

    /**
     * Which image the lock is left running after a failure. showErrorDialog ends the activity for
     * APPLICATION and offers a retry for BOOTLOADER.
     */
    private enum LOCK_IMAGE
    {
        BOOTLOADER,
        APPLICATION
    }
    /**
     * Outcome handed to stopFlashing; only CANCELLED_BY_ERROR reads the error code that comes with
     * it.
     */
    private enum DFU_RESULT
    {
        SUCCESSFULLY_FLASHED,
        CANCELLED_BY_USER,
        CANCELLED_BY_ERROR
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        instructions_tv = findViewById(R.id.descr1);
        dfu_note = findViewById(R.id.dfu_note);
        device_tv = findViewById(R.id.device_name);
        status_tv = findViewById(R.id.status_label);
        percentage_tv = findViewById(R.id.percentage_label);
        progress_bar = findViewById(R.id.pb_progress_bar);
        progress_bar.setVisibility(View.INVISIBLE);
        busySpinner = findViewById(R.id.busySpinner);
        // The accent colour tints both the determinate and the indeterminate drawable, so both
        // look the same whichever mode the bar is in.
        int accentColor = ResourcesCompat.getColor(getResources(), R.color.colorAccent, null);
        progress_bar.getProgressDrawable().setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        progress_bar.getIndeterminateDrawable().setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        progress_bar.setVisibility(View.VISIBLE);

        btnFlash = findViewById(R.id.button1);
        btnFlash.setText(R.string.dfu_start_upgrade);
        btnFlash.setOnClickListener(this);
        // Stays disabled until firmwareDownloaded delivers a non-null image.
        btnFlash.setEnabled(false);

        instructions_tv.setText(UiHelper.makeBulletListFromStringArrayResource(40, this, R.array.dfu_instructions));
        dfu_note.setText(R.string.dfu_note);
        busySpinner.show();

        // Counts completed uploads over both passes of this screen.
        flashAttempts = 0;

        // Page data keyed by this class carries the lock under "lock" and, for a lock already in
        // the bootloader, a "hardwareId" string; the unchecked cast assumes a map of that type.
        HashMap<String, Object> dfuData = (HashMap<String, Object>) getMainApplication().getPageExtraData(DfuActivity.class);

        // Without data there is no lock to flash, so the activity closes before any manager is
        // attached. lockManager stays null, and onDestroy therefore skips endActivity.
        if (dfuData == null || dfuData.size() == 0)
        {
            Logger.error(this, "DFU activity was created with 0 objects");
            finish();
            return;
        }

        lockFirmwareManager = Teleporte.getInstance().getLockFirmwareManager();
        lockManager = Teleporte.getInstance().getLockManager();
        // Download results arrive through firmwareDownloaded and lock changes through
        // handleLockUpdates; the subscription is added to disposables.
        lockFirmwareManager.attachFirmwareDownloadObserver(this);
        disposables.add(lockManager.observe().subscribe(this::handleLockUpdates));

        currentLock = (Lock) dfuData.get("lock");
        // Address before flashing. isCurrentLock, startFlashing and the error routing compare the
        // lock's live address against it.
        devicePreFlash = currentLock.getEBD().getIdentifier();
        progress_bar.setIndeterminate(true);
        status_tv.setText(R.string.dfu_downloading_image);

        /*
        If the size of the data is equal to 2 it indicates that the lock was already in the bootloader,
        otherwise it is treated as if it was in the application to be reset into the bootloader.
         */
        if (dfuData.size() == 2)
        {
            Logger.debug(this, "The DFU activity was created with a lock in bootloader");
            // A lock in the bootloader can be flashed at once, so it is marked IS_BEING_FLASHED
            // and its post-flash address is set equal to the current one, which is exactly what
            // startFlashing checks.
            currentLock.setDfuState(Lock.DfuState.IS_BEING_FLASHED);
            hardwareId = (String) dfuData.get("hardwareId");
            devicePostFlash = devicePreFlash;
            // The id string is parsed with Integer.valueOf, which throws NumberFormatException if
            // it is not a decimal number.
            device_tv.setText(getString(R.string.dfu_device_name_and_address, "LOCK-" + Utilities.decimalToHexString(Integer.valueOf(hardwareId))));
            previousHardwareID = Integer.valueOf(hardwareId);
            lockAlreadyInDfu = true;
            // The image is requested by numeric hardware id here, while the other branch passes
            // the Lock itself; either way the answer comes back through firmwareDownloaded.
            lockFirmwareManager.getFirmwareImage(Integer.valueOf(hardwareId));
        }
        else
        {
            hardwareId = String.valueOf(currentLock.getHardwareId());
            previousHardwareID = currentLock.getHardwareId();
            device_tv.setText(getString(R.string.dfu_device_name_and_address, "LOCK-" + Utilities.decimalToHexString(currentLock.getHardwareId())));
            lockFirmwareManager.getFirmwareImage(currentLock);
        }
    }

    /**
     * Starts the upgrade, or shows the cancel dialog when an upgrade is already running.
     * @param v - the clicked view, not used
     */
    @Override
    public void onClick(View v)
    {
        Logger.debug(this, "User clicked DFU activity button");

        // working marks a running upgrade, so a second click opens the cancel dialog, which pauses
        // the service until the user answers.
        if (working)
        {
            Logger.debug(this, "Currently uploading firmware, displaying the cancel dialog");
            showUploadCancelDialog();
        }
        else
        {
            // Setting working lets readyToValidate pass once the image is also present.
            working = true;
            btnFlash.setText(R.string.dfu_cancel);

            // A lock that is already running in the bootloader can be flashed right away.
            if (lockAlreadyInDfu)
            {
                status_tv.setText(R.string.dfu_starting);
                Logger.debug(this, "Lock is already in the dfu immediately starting to flash");
                startFlashing();
            }
            else
            {
                Logger.info(this, "Attempting to start lock firmware upgrade");
                Logger.debug(this, "Preparing to start flashing the dfu lock");
                // prepareForFlashing reboots a NORMAL lock into DFU mode and leaves the rest to
                // lock updates, or flashes at once when the lock is already in another DFU state.
                prepareForFlashing();
            }
        }
    }

    /**
     * The callback that is fired when the firmware is downloaded to the phone.
     *
     * @param uri - the uri of the firmware, or null if no image was received
     */
    @Override
    public void firmwareDownloaded(Uri uri)
    {
        // A null uri leaves nothing to flash. isFinished is set, so back press leaves without the
        // confirmation dialog and an abort shows no toast.
        if (uri != null)
        {
            Logger.debug(this, "Received uri firmware data of: %s", uri.getPath());
            this.currentUri = uri;
            btnFlash.setEnabled(true);
            btnFlash.setText(R.string.dfu_start);
            busySpinner.hide();
            status_tv.setText(R.string.dfu_downloaded_image);
            progress_bar.setIndeterminate(false);
            // With this cleared, readyToValidate passes once working is also true.
            isRequestingFirmware = false;
        }
        else
        {
            Logger.debug(this, "Received null firmware data, unable to proceed with flashing");
            busySpinner.hide();
            status_tv.setText(R.string.dfu_no_server_image);
            btnFlash.setEnabled(false);
            progress_bar.setVisibility(View.INVISIBLE);
            isFinished = true;
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        Logger.debug(this, "onDestroy() was called, detaching from LockManager and LockFirmwareManager callbacks");
        // The abort broadcast goes out whether or not an upload runs. endActivity needs the
        // managers, which are null when onCreate returned early.
        abortNordicService();
        if (lockManager != null) endActivity();
    }

    @Override
    public void onBackPressed()
    {
        // The upload is paused while the leave dialog is open: no resumes it, yes aborts it.
        pauseNordicService();
        closeDialogs();

        // Only display the alert dialog if we haven't finished upgrading the lock.
        if (!isFinished)
        {
            AlertDialog.Builder dialogFactory = new AlertDialog.Builder(this);
            LayoutInflater layoutInflater = LayoutInflater.from(this);
            View customView = layoutInflater.inflate(R.layout.dialog_simple_two_text_views, null);
            dialogFactory.setView(customView);
            dialogFactory.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int whichButton)
                {
                    Logger.debug(this, "User chose to cancel the activity by pressing the back button");

                    if (currentLock != null)
                    {
                        // A lock in the NORMAL state can simply be disconnected.
                        if (currentLock.getDfuState() == Lock.DfuState.NORMAL) Teleporte.getInstance().disconnect(currentLock);

                        else // Otherwise the DFU lock has to be dropped from the lock manager.
                        {
                            lockManager.dropDfuLock(devicePreFlash, devicePostFlash, previousHardwareID);
                        }
                    }

                    Logger.debug(this, "Aborting nordic services and detaching from manager callbacks");
                    abortNordicService();
                    DfuActivity.this.endActivity();
                }
            });
            dialogFactory.setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    resumeNordicService();
                }
            });

            TextView headerTV = customView.findViewById(R.id.tvHeader);
            TextView bodyTV = customView.findViewById(R.id.tvBody);

            headerTV.setText(R.string.dfu_leaving_title);
            bodyTV.setText(R.string.dfu_leaving_descr);
            backPressedDialog = dialogFactory.create();
            // Not cancelable, so the dialog closes only through one of its two buttons or when
            // another dialog replaces it.
            backPressedDialog.setCancelable(false);
            backPressedDialog.show();
        }
        else endActivity();
    }

    /**
     * The firmware data is delivered asynchronously and there are two variables
     * we have to check before the validation should proceed.
     *
     * @return - boolean - true if we are ready to validate
     */
    private boolean readyToValidate() { return !isRequestingFirmware && working; }

    /**
     * The mac address that's stored in memory before starting the firmware upgrade will be
     * different when it is running in the bootloader.  This is why the hardware id
     * is also used for comparison.
     *
     * @param lock - the lock we are going to verify.
     * @return - true if it is the lock we are upgrading.
     */
    private boolean isCurrentLock(Lock lock)
    {
        // Any of three keys matches. For example, a lock that comes back with a new address but a
        // hardware id equal to previousHardwareID is still treated as the lock being upgraded.
        String mac_address = lock.getEBD().getIdentifier();
        long hardwareId = lock.getHardwareId();

        return mac_address.equals(devicePreFlash) || mac_address.equals(devicePostFlash)
                || hardwareId == previousHardwareID;
    }

    /**
     * Only UPDATED and LOST updates are acted on; any other type is ignored.
     */
    public void handleLockUpdates(LockManager.LockUpdate update) {
        switch (update.getType()) {
            case UPDATED:
                lockUpdated(update.getLock());
                break;
            case LOST:
                lockLost(update.getLock());
                break;
        }
    }

    /**
     * Handles an update for the lock being upgraded: a lost lock that is found again re-enables
     * the upgrade, otherwise once the firmware is ready and nothing is being flashed it decides
     * whether the upgrade finished or the lock has to be flashed again.
     **/
    public void lockUpdated(Lock lock)
    {
        // A lock found again replaces currentLock, and its address becomes the new devicePreFlash,
        // so later comparisons in startFlashing use it.
        if (isCurrentLock(lock) && lockWasLost)
        {
            Logger.debug(this, "Lost lock was found again!!");
            currentLock = lock;
            devicePreFlash = lock.getEBD().getIdentifier();
            lockWasLost = false;
            btnFlash.setEnabled(true);
            status_tv.setText(R.string.dfu_activity_lock_found);
        }
        else if (isCurrentLock(lock) && readyToValidate() && !isFlashing)
        {
            // A lock that no longer needs an upgrade counts as finished. A lock with a missing
            // hardware or server configuration also counts as finished, because lockNeedsReflash
            // answers false then.
            if (!lockNeedsReflash(lock))
            {
                lock.setDfuState(Lock.DfuState.NORMAL);
                status_tv.setText(R.string.dfu_completed);
                isFinished = true;
                btnFlash.setText(R.string.dfu_start_upgrade);
                progress_bar.setVisibility(View.INVISIBLE);

                // Repeated updates for the finished lock would otherwise open the dialog again.
                if (!hasShownFinishedDialog)
                {
                    hasShownFinishedDialog = true;
                    showUpgradeFinishedDialog();
                }
            }
            else
            {
                Logger.debug(this, "Lock requires requires a re-flash, checking DFU state");
                Lock.DfuState dfuState = lock.getDfuState();

                // The updated lock becomes the lock being upgraded.
                currentLock = lock;

                switch (dfuState)
                {
                    /**
                     * A lock in the NORMAL state still needs to be flashed again, so it is
                     * rebooted into DFU mode once and the runnable waits for it to be ready.
                     */
                    case NORMAL:
                        // isPerformingSecondFlash makes the reboot happen once, even though many
                        // NORMAL updates can arrive. resetBooleans clears it for a retry.
                        if (!isPerformingSecondFlash)
                        {
                            Logger.debug(this, "Determined lock needs second flash, starting now");
                            isPerformingSecondFlash = true;
                            runnable = true;
                            // waitForDFU then polls every 500 ms until a later IS_IN_DFU update
                            // marks the lock IS_BEING_FLASHED. prepareForFlashing sends the reboot
                            // command.
                            handler.post(waitForDFU);
                            prepareForFlashing();
                        }
                        else Logger.debug(this, "Lock has started the process to perform second flash attempt already");
                        break;

                    /**
                     * Flashing again only proceeds if the lock still has the address it had
                     * in the bootloader.
                     */
                    case WAS_SUCCESSFULLY_FLASHED:
                        if (lock.getEBD().getIdentifier().equals(devicePostFlash))
                        {
                            // isFlashingBootromAppTwice limits this path to a single startFlashing
                            // call per upgrade.
                            if (!isFlashingBootromAppTwice)
                            {
                                Logger.debug(this, "Starting flashing of the lock that is bootrom image");
                                isFlashingBootromAppTwice = true;
                                startFlashing();
                            }
                            else Logger.debug(this, "Already attempted to start flashing lock in bootloader a 2nd time");
                        }
                        else
                        {
                            Logger.warn(this, "Lock indicates it was successfully flashed, but requires a reflash");
                            Logger.debug(this, "Lock mac address = %s", currentLock.getEBD().getIdentifier());
                            Logger.debug(this, "Lock DFU state = %s", currentLock.getDfuState());
                        }
                        break;

                    /**
                     * The lock is running in the bootloader, so it is marked as being flashed
                     * and the runnable starts the flashing.
                     */
                    case IS_IN_DFU:
                        Logger.debug(this, "Enabling the flash button to true");
                        // The button is re-enabled so the user can cancel once the upload starts.
                        btnFlash.setEnabled(true);
                        Logger.debug(this, "Changing the DFU state of the lock to IS_BEING_FLASHED");
                        // IS_BEING_FLASHED is the state waitForDFU polls for, so its next run
                        // starts flashing, provided runnable is still true.
                        lock.setDfuState(Lock.DfuState.IS_BEING_FLASHED);
                        // Recording the bootloader address here is what lets startFlashing accept
                        // this lock.
                        devicePostFlash = currentLock.getEBD().getIdentifier();
                        handler.post(waitForDFU);
                        break;

                    default:
                        Logger.debug(this, " -- DEFAULT DFU -- ");
                        Logger.debug(this, "Received a lock update with a dfu state of = %s", lock.getDfuState());
                        Logger.debug(this, "Lock name = %s", lock.getName());
                        Logger.debug(this, "Lock hardware id = %d", lock.getHardwareId());
                        Logger.debug(this, "Mac address = %s", lock.getEBD().getIdentifier());
                        break;
                }
            }
        }
    }

    public void lockLost(Lock lock)
    {
        // Only a loss of the tracked lock in the NORMAL state is reported. Losses while the lock
        // is in any DFU state are ignored, since it reboots and reappears under a bootloader
        // address.
        if (lock.getHardwareId() == previousHardwareID && lock.getDfuState() == Lock.DfuState.NORMAL)
        {
            // Losing the lock only matters while the upgrade hasn't finished.
            if (!isFinished) notifyChanges();
            else Logger.debug(this, "The DFU lock was lost but we've finished upgrading.  Waiting for the user to dismiss the dialog box");
        }
    }

    /**
     * Determines whether the upgrade failed by checking if the lock is still OTA eligible.
     *
     * @param lock - the lock we will be using to determine whether or not to reflash it.
     *
     * @return - boolean - true if the lock has to be flashed again.
     */
    private boolean lockNeedsReflash(Lock lock)
    {
        Logger.debug(this, "Determining if the lock firmware version was successfully upgraded");
        HardwareConfiguration hw_config = lock.getHardwareConfiguration();
        ServerConfiguration sv_config = lock.getServerConfiguration();

        // Both configurations must be known. With either one missing the method answers false, and
        // lockUpdated then treats the upgrade as finished.
        if (hw_config != null && sv_config != null) return lock.eligibleForOTA();

        Logger.warn(this, "Hardware or server configurations were null, unable to verify upgrade");
        return false;
    }

    /**
     * Three cases by DFU state. NORMAL is flagged IS_WAITING_FOR_DFU and rebooted, and lock
     * updates continue from there. Any state other than IS_WAITING_FOR_DFU flashes at once.
     * IS_WAITING_FOR_DFU only logs, since a reboot is already pending. With a lock present the bar
     * always ends up as an indeterminate spinner.
     */
    private void prepareForFlashing()
    {
        if (currentLock != null)
        {
            Logger.debug(this, "Current lock is being prepared for flashing with a DFU state of %s", currentLock.getDfuState());

            if (currentLock.getDfuState() == Lock.DfuState.NORMAL)
            {
                if (firstFlash) status_tv.setText(R.string.dfu_rebooting_lock);
                else            status_tv.setText(R.string.dfu_preparing_verification);

                Logger.debug(this, "Setting the DFU state of the current lock to IS_WAITING_FOR_DFU");
                // The state is set before the reboot command, so a repeated call lands in the
                // waiting branch and does not send another reboot.
                currentLock.setDfuState(Lock.DfuState.IS_WAITING_FOR_DFU);
                Logger.debug(this, "Issuing command to reboot the current lock in DFU mode");
                Teleporte.getInstance().rebootInDfu(currentLock);
            }
            else if (currentLock.getDfuState() != Lock.DfuState.IS_WAITING_FOR_DFU)
            {
                Logger.debug(this, "Going to start flashing the lock because it was been determined it is in DFU mode");

                if (firstFlash) status_tv.setText(R.string.dfu_preparing);
                else            status_tv.setText(R.string.dfu_preparing_verification);

                startFlashing();
            }
            else
            {
                if (firstFlash) status_tv.setText(R.string.dfu_preparing);
                else            status_tv.setText(R.string.dfu_preparing_verification);

                Logger.debug(this, "prepareForFlashing() was called but lock is in the DFU state of %s", currentLock.getDfuState());
                Logger.debug(this, "Lock current MAC: %s", currentLock.getEBD().getIdentifier());
                Logger.debug(this, "Mac before reset: %s", devicePreFlash);

                // An unchanged address means the lock still runs its application; any other
                // address means it has moved to the bootloader.
                if (currentLock.getEBD().getIdentifier().equals(devicePreFlash)) Logger.debug(this, "Cannot proceed with flashing until lock reboots into DFU mode");
                else Logger.debug(this, "Lock is running int the bootloader but has an unexpected DFU state");
            }

            progress_bar.setIndeterminate(true);
            progress_bar.setVisibility(View.VISIBLE);
        }
        else Logger.warn(this, "The current lock was null when preparing for lock flashing");
    }

    /**
     * Gated by the completed upload count. Below 2, only a lock whose address equals
     * devicePostFlash is flashed; a lock still on devicePreFlash or on an unknown address gets the
     * APPLICATION dialog, which ends the activity. From 2 on, it only chooses an error dialog and
     * logs the lock.
     */
    public void startFlashing()
    {
        if (flashAttempts < 2)
        {
            if (currentLock.getEBD().getIdentifier().equals(devicePostFlash))
            {
                Logger.debug(this, "Starting flashing of lock %s", currentLock.getEBD().getIdentifier());
                btnFlash.setEnabled(true);
                btnFlash.setText(R.string.dfu_cancel);
                wasAborted = false;
                isFlashing = true;

                startNordicService();
                // Once the upload runs, the listener updates the views and routes completion and
                // errors back into stopFlashing.
                DfuServiceListenerHelper.registerProgressListener(this, dfuProgressListener);
            }
            else if (currentLock.getEBD().getIdentifier().equals(devicePreFlash))
            {
                Logger.debug(this, "Attempting to start flashing a lock that isn't running in the bootloader");
                showErrorDialog(LOCK_IMAGE.APPLICATION);
            }
            else
            {
                Logger.error(this, "Attempting to flash an unknown lock");
                showErrorDialog(LOCK_IMAGE.APPLICATION);
            }
        }
        else
        {
            Logger.error(this, " -- START FLASHING ERROR CASE -- ");

            // A lock with that name still on its bootloader address after two uploads gets the
            // BOOTLOADER dialog, whose button resets the flags for a retry instead of leaving.
            if (currentLock.getName().equals("SERA4") && currentLock.getEBD().getIdentifier().equals(devicePostFlash))
            {
                Logger.error(this, "We've attempted flashing the lock twice and the lock is still in the bootloader mode");
                showErrorDialog(LOCK_IMAGE.BOOTLOADER);
            }
            else if (currentLock.getEBD().getIdentifier().equals(devicePreFlash) && lockNeedsReflash(currentLock))
            {
                Logger.error(this, "We've attempted flashing the lock twice and the lock firmware upgrade was not successful");
                showErrorDialog(LOCK_IMAGE.APPLICATION);
            }
            else
            {
                Logger.error(this, "Tried flashing the lock twice but it is currently in an unrecognized state");
                showErrorDialog(LOCK_IMAGE.APPLICATION);
            }

            printDebugInfo();
        }
    }

    private void printDebugInfo()
    {
        // Logged at error level only after the attempt limit, so the lock's identity and DFU state
        // show up next to the failure.
        Logger.error(this, "Lock name = %s", currentLock.getName());
        Logger.error(this, "Lock id = %d", currentLock.getHardwareId());
        Logger.error(this, "Lock MAC = %s", currentLock.getEBD().getIdentifier());
        Logger.error(this, "DFU state = %s", currentLock.getDfuState());
        Logger.error(this, "Debug string = %s", currentLock.toDebugString());
    }

    /**
     * Polls every 500 ms until the lock is ready to be flashed, then starts flashing once.
     */
    private Runnable waitForDFU = new Runnable()
    {
        @Override
        public void run()
        {
            // runnable is cleared before startFlashing so each arming starts one upload. Success
            // in stopFlashing and the NORMAL reflash path set it back to true. removeCallbacks
            // drops any other pending copy, such as one posted twice. Until the state is reached
            // it reposts itself every 500 ms for as long as it takes.
            if (runnable && currentLock.getDfuState() == Lock.DfuState.IS_BEING_FLASHED)
            {
                runnable = false;
                handler.removeCallbacks(this);
                Logger.debug(this, "Runnable is starting the flashing in the DFU Activity now");
                startFlashing();
            }
            else handler.postDelayed(this, 500);
        }
    };

    /**
     * Handles the end of an upload. Errors retry or stop, a user cancel clears working and aborts
     * the service, and success reports to the lock manager and arms the second pass.
     */
    void stopFlashing(final DFU_RESULT status, int error, String message)
    {
        switch (status)
        {
            case CANCELLED_BY_ERROR:
                Logger.error(this, "Upgrade process was cancelled by error");

                // wasAborted is set only by a user cancel and cleared when startFlashing starts
                // the service, so an error that follows a cancel closes the activity instead of
                // retrying.
                if (!wasAborted)
                {
                    /**
                     * A missing or unreadable image file stops the upgrade,
                     * any other error makes another flashing attempt.
                     */
                    if (error == DfuBaseService.ERROR_FILE_NOT_FOUND || error == DfuBaseService.ERROR_FILE_ERROR)
                    {
                        Logger.error(this, "Stopping DFU upgrade");
                        status_tv.setText(R.string.dfu_activity_lock_error);
                        // The image left on the lock is judged by address: the pre-flash address
                        // means the application still runs, and any other address means the
                        // bootloader.
                        LOCK_IMAGE image =  (currentLock.getEBD().getIdentifier().equals(devicePreFlash)) ?
                                                LOCK_IMAGE.APPLICATION : LOCK_IMAGE.BOOTLOADER;
                        abortNordicService();
                        showErrorDialog(image);
                        return;
                    }

                    Logger.error(this, "The operation wasn't aborted so resuming flashing");

                    if (firstFlash) status_tv.setText(R.string.dfu_preparing);
                    else            status_tv.setText(R.string.dfu_preparing_verification);

                    progress_bar.setIndeterminate(true);
                    progress_bar.setVisibility(View.VISIBLE);

                    // startFlashing checks the completed upload count, which errors do not raise,
                    // before starting again.
                    startFlashing();
                }
                else
                {
                    Logger.error(this, "The operation was aborted, finishing operation");
                    UiHelper.showToast(this, R.string.dfu_flash_limit_reached);
                    endActivity();
                }

                break;

            case CANCELLED_BY_USER:
                Logger.debug(this, "The firmware upgrade was cancelled by the user, aborting nordic services");
                // With working cleared, the next click starts over through prepareForFlashing, or
                // startFlashing for a lock that opened in the bootloader.
                working = false;
                wasAborted = true;
                btnFlash.setText(R.string.dfu_start);
                abortNordicService();
                break;

            case SUCCESSFULLY_FLASHED:
                Logger.debug(this, "The lock was successfully flashed. Attempting to update the lock in the lock manager list");
                // Integer.valueOf parses the decimal hardware id string kept since onCreate.
                lockManager.finishDfu(Integer.valueOf(hardwareId));
                showAdvertiseDialog();
                // Allow the runnable to start flashing again, if need be.
                runnable = true;
                // The case then falls into default, which only breaks.
                firstFlash = false;

            default: break;
        }
    }

    /**
     * Used for success and user cancel, and neither of those reads the error code or the message.
     */
    void stopFlashing(final DFU_RESULT status)
    {
        stopFlashing(status, -1, "");
    }


    /**
     * Starts the Nordic DFU service for the current lock with the downloaded firmware zip.
     */
    private void startNordicService()
    {
        Logger.warn(this, "Starting Nordic service for device: %s", currentLock.getEBD().getIdentifier());

        // The target is the lock's current address, which startFlashing has already matched to
        // devicePostFlash. Notifications are disabled, a packet receipt notification is requested
        // every 12 packets, and buttonless secure DFU is allowed. The zip comes from currentUri
        // with no file path.
        final DfuServiceInitiator starter = new DfuServiceInitiator(currentLock.getEBD().getIdentifier())
                    .setDeviceName(currentLock.getName())
                    .setDisableNotification(true)
                    .setPacketsReceiptNotificationsValue(12)
                    .setUnsafeExperimentalButtonlessServiceInSecureDfuEnabled(true)
                    .setZip(currentUri, null);

        // Android O and later need a notification channel before the service can post its
        // notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            DfuServiceInitiator.createDfuNotificationChannel(this.getApplicationContext());
        }

        starter.start(this, DfuServiceNordic.class);
    }

    private void pauseNordicService()
    {
        Logger.debug(this, "Pausing the Nordic service");
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(DfuActivity.this);
        // All three broadcasts use the same action. The extra value selects pause, resume or
        // abort.
        final Intent pause = new Intent("no.nordicsemi.android.dfu.broadcast.BROADCAST_ACTION");
        // The abort and resume methods below send the same action with a different extra;
        // LocalBroadcastManager simply drops a broadcast that no receiver is registered for.
        pause.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_ACTION", DfuBaseService.ACTION_PAUSE);
        manager.sendBroadcast(pause);
    }

    private void resumeNordicService()
    {
        Logger.debug(this, "Resuming the Nordic service");
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(DfuActivity.this);
        final Intent resume = new Intent("no.nordicsemi.android.dfu.broadcast.BROADCAST_ACTION");
        resume.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_ACTION", DfuBaseService.ACTION_RESUME);
        manager.sendBroadcast(resume);
    }

    private void abortNordicService()
    {
        Logger.warn(this, "Aborting the Nordic service");
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(DfuActivity.this);
        final Intent cancel = new Intent("no.nordicsemi.android.dfu.broadcast.BROADCAST_ACTION");
        // Sent from onDestroy and the leave and cancel paths whether or not an upload is running.
        cancel.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_ACTION", DfuBaseService.ACTION_ABORT);
        manager.sendBroadcast(cancel);
    }

    /**
     * Dismisses the DFU service notification shortly after the process ended.
     */
    private void cancelNordicNotifications()
    {
        Logger.debug(this, "Cancelling Nordic notifications");

        // Delayed so that it runs after the notification has been posted.
        android.os.Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                // The DFU service's notification is cancelled if the notification service is available.
                if (nm != null) nm.cancel(DfuBaseService.NOTIFICATION_ID);
            }
        }, 300);
    }

    /**
     * Pauses the running upload while the user decides. Yes resets the views and cancels through
     * stopFlashing; no restores the cancel label and resumes. The dialog is held in a local, so
     * closeDialogs cannot dismiss it later.
     */
    private void showUploadCancelDialog()
    {
        closeDialogs();

        Logger.debug(this, "Displaying the cancel operation dialog to the user");
        pauseNordicService();
        AlertDialog.Builder dialogFactory = new AlertDialog.Builder(this);
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        View customView = layoutInflater.inflate(R.layout.dialog_simple_two_text_views, null);
        dialogFactory.setView(customView);
        dialogFactory.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                status_tv.setText("");
                percentage_tv.setText("");
                progress_bar.setVisibility(View.INVISIBLE);
                btnFlash.setText(R.string.dfu_start_upgrade);
                stopFlashing(DFU_RESULT.CANCELLED_BY_USER);
            }
        });
        dialogFactory.setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                btnFlash.setText(R.string.dfu_cancel);
                resumeNordicService();
            }
        });

        TextView headerTV = customView.findViewById(R.id.tvHeader);
        TextView bodyTV = customView.findViewById(R.id.tvBody);

        headerTV.setText(R.string.dfu_cancellation_title);
        bodyTV.setText(R.string.dfu_cancellation_descr);

        AlertDialog dialog = dialogFactory.create();
        // Not cancelable, so the paused upload is resumed or cancelled only through the buttons.
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Once the lock has been flashed the user is reminded to make the lock advertise again
     * by pressing its button.
     */
    private void showAdvertiseDialog()
    {
        closeDialogs();

        Logger.debug(this, "Showing dialog to remind user they need to make the lock advertise via the button");

        AlertDialog.Builder dialogFactory = new AlertDialog.Builder(this);
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        View customView = layoutInflater.inflate(R.layout.dialog_simple_two_text_views, null);
        dialogFactory.setView(customView);
        dialogFactory.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                dialog.dismiss();
            }
        });

        TextView headerTV = customView.findViewById(R.id.tvHeader);
        TextView bodyTV = customView.findViewById(R.id.tvBody);

        headerTV.setText(R.string.dfu_dialog_advertise_title);
        bodyTV.setText(R.string.dfu_dialog_advertise_desc);

        // Tracked so a later dialog, such as the finished dialog when the lock returns, closes it
        // first.
        advertisingDialog = dialogFactory.create();
        advertisingDialog.setCancelable(false);
        advertisingDialog.show();
    }

    /**
     * Informs the user that the upgrade failed.  A lock left in its application ends the
     * activity, a lock left in the bootloader allows another attempt.
     */
    private void showErrorDialog(final LOCK_IMAGE lockImage)
    {
        closeDialogs();

        Logger.debug(this, "Showing dialog to inform the user that the upgrade process failed");
        AlertDialog.Builder dialogFactory = new AlertDialog.Builder(this);
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        View customView = layoutInflater.inflate(R.layout.dialog_simple_two_text_views, null);
        dialogFactory.setView(customView);
        dialogFactory.setPositiveButton(R.string.dfu_finish_dialog_button, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                // The application image means the lock runs its old firmware and nothing is left
                // to retry here, so the screen closes.
                if (lockImage == LOCK_IMAGE.APPLICATION) endActivity();
                else
                {
                    // resetBooleans clears working and firstFlash so the next click starts a
                    // first-pass upgrade; the completed upload count is not part of that reset.
                    resetBooleans();
                    progress_bar.setIndeterminate(false);
                    progress_bar.setProgress(0);
                    status_tv.setText(R.string.dfu_activity_lock_error);
                    btnFlash.setText(R.string.dfu_start);
                    dialog.dismiss();
                }
            }
        });

        TextView headerTV = customView.findViewById(R.id.tvHeader);
        TextView bodyTV = customView.findViewById(R.id.tvBody);

        headerTV.setText(R.string.dfu_error_dialog_title);

        if (lockImage == LOCK_IMAGE.APPLICATION) bodyTV.setText(R.string.dfu_error_dialog_error_no_upgrade);
        else                                     bodyTV.setText(R.string.dfu_error_dialog_error_desc);

        errorDialog = dialogFactory.create();
        errorDialog.setCancelable(false);
        errorDialog.show();
    }

    /**
     * Final step in the DFU process is to inform the user the upgrade was successful.
     */
    private void showUpgradeFinishedDialog()
    {
        closeDialogs();

        Logger.debug(this, "Showing dialog to alert user the upgrade finished.");
        AlertDialog.Builder dialogFactory = new AlertDialog.Builder(this);
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        View customView = layoutInflater.inflate(R.layout.dialog_simple_two_text_views, null);
        dialogFactory.setView(customView);
        dialogFactory.setPositiveButton(R.string.dfu_finish_dialog_button, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                // Leaving runs endActivity, which drops the DFU lock and deletes the downloaded
                // image.
                endActivity();
            }
        });

        TextView headerTV = customView.findViewById(R.id.tvHeader);
        TextView bodyTV = customView.findViewById(R.id.tvBody);

        headerTV.setText(R.string.dfu_dialog_upgrade_complete_title);
        bodyTV.setText(R.string.dfu_dialog_upgrade_complete_desc);

        completedDialog = dialogFactory.create();
        completedDialog.setCancelable(false);
        completedDialog.show();
    }

    private void endActivity()
    {
        // The lock manager forgets the DFU lock under both addresses and the id. Integer.valueOf
        // needs hardwareId to hold a decimal number and throws on anything else.
        lockManager.dropDfuLock(devicePreFlash, devicePostFlash, Integer.valueOf(hardwareId));
        lockFirmwareManager.detachFirmwareDownloadObserver(this);
        // The images are removed before finish so none stay on the phone after the screen closes.
        deleteFileFromMemory();
        finish();
    }

    private void closeDialogs()
    {
        // Dialogs that were never created or are already hidden are skipped.
        if (completedDialog != null && completedDialog.isShowing()) completedDialog.dismiss();
        if (errorDialog != null && errorDialog.isShowing()) errorDialog.dismiss();
        if (advertisingDialog != null && advertisingDialog.isShowing()) advertisingDialog.dismiss();
        if (backPressedDialog != null && backPressedDialog.isShowing()) backPressedDialog.dismiss();
    }

    /**
     * Removes the downloaded firmware images from the phone.
     */
    private void deleteFileFromMemory()
    {
        Logger.debug(this, "Deleting any firmware images stored on the phone");
        lockFirmwareManager.deleteDirectoryAndFiles();
    }

    /**
     * Called when the lock being upgraded is lost before the upgrade finished.
     */
    public void notifyChanges()
    {
        // runOnUiThread keeps the view changes on the main thread whichever thread lockLost runs
        // on. lockWasLost makes lockUpdated treat the next matching update as the lock being found
        // again.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                Logger.debug(this, "The DFU lock was lost, disabling upgrade button");
                status_tv.setText(R.string.dfu_activity_lock_lost);
                btnFlash.setEnabled(false);
                lockWasLost = true;
            }
        });
    }

    /**
     * Returns the screen to its state before any upgrade attempt, so the button starts a fresh
     * first pass. isRequestingFirmware and lockAlreadyInDfu are not reset, so the downloaded image
     * and the bootloader start path are kept.
     */
    private void resetBooleans()
    {
        working = false;
        runnable = true;
        wasAborted = false;
        firstFlash = true;
        isFinished = false;
        isPerformingSecondFlash = false;
        isFlashingBootromAppTwice = false;
        lockWasLost = false;
        isFlashing = false;
        hasShownFinishedDialog = false;
    }

    @Override
    public int getLayoutId()
    {
        return R.layout.include_dfu;
    }

    @Override
    public int getTitleId()
    {
        return R.string.activity_dfu;
    }

    @Override
    protected boolean isScrollable()
    {
        return true;
    }
}

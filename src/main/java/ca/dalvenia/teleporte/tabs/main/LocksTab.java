package ca.dalvenia.teleporte.tabs.main;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ca.dalvenia.teleporte.IssueType;
import ca.dalvenia.teleporte.LockHelperManager;
import ca.dalvenia.teleporte.LockTimerHelper;
import ca.dalvenia.teleporte.MainApplication;
import ca.dalvenia.teleporte.QrScanSettings;
import ca.dalvenia.teleporte.R;
import ca.dalvenia.teleporte.SystemService;
import ca.dalvenia.teleporte.UiHelper;
import ca.dalvenia.teleporte.WorkSessionHelper;
import ca.dalvenia.teleporte.activities.AddAccountActivity;
import ca.dalvenia.teleporte.activities.DfuActivity;
import ca.dalvenia.teleporte.activities.LockActivity;
import ca.dalvenia.teleporte.activities.QrScannerActivity;
import ca.dalvenia.teleporte.activities.RequestKeyActivity;
import ca.dalvenia.teleporte.activities.SupportActivity;
import ca.dalvenia.teleporte.activities.WorkSessionActivity;
import ca.dalvenia.teleporte.adapters.LocksAdapter;
import ca.dalvenia.teleporte.adapters.viewholders.LockViewHolder;
import ca.dalvenia.teleporte.dialogs.LockErrorDialog;
import ca.dalvenia.teleporte.dialogs.SendKeyRequestDialog;
import ca.dalvenia.teleporte.dialogs.TeleporteDialogListener;
import ca.dalvenia.teleporte.dialogs.TeleporteDialogResult;
import ca.dalvenia.teleporte.dialogs.WorkSessions.WsExpiredDialog;
import ca.dalvenia.teleporte.dialogs.WorkSessions.WsRequiredDialog;
import ca.dalvenia.teleporte.service.LockNote;
import ca.dalvenia.teleporte.service.Teleporte;
import ca.dalvenia.teleporte.service.TwsAccount;
import ca.dalvenia.teleporte.service.TwsMembership;
import ca.dalvenia.teleporte.service.User;
import ca.dalvenia.teleporte.service.enums.AccessRequestStatus;
import ca.dalvenia.teleporte.service.locks.Lock;
import ca.dalvenia.teleporte.service.locks.LockSticker;
import ca.dalvenia.teleporte.service.lockstasy.resources.AccessSolicitation;
import ca.dalvenia.teleporte.service.managers.AccessSolicitationsManager;
import ca.dalvenia.teleporte.service.managers.LockManager;
import ca.dalvenia.teleporte.service.managers.LockNotesManager;
import ca.dalvenia.teleporte.service.managers.LockSetupManager;
import ca.dalvenia.teleporte.service.managers.WorkSessionManager;
import ca.dalvenia.teleporte.service.utils.Logger;
import ca.dalvenia.teleporte.service.utils.SupportPackage;
import ca.dalvenia.teleporte.service.utils.Utilities;
import ca.dalvenia.teleporte.tabs.TabFragment;
import ca.dalvenia.teleporte.troubleshooting.BtTroubleshootingGuide;
import ca.dalvenia.teleporte.troubleshooting.BtTroubleshootingNoLocks;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

/**
 * Handles the functionality of the locks tab.
 */
public class LocksTab extends TabFragment implements LockSetupManager.ProvisioningStatesCallbacks,
        SupportPackage.LogSubmittedCallback, View.OnClickListener, LockHelperManager.SheetCallbacks,
        SearchView.OnQueryTextListener {

    // Main view linking.
    private LocksAdapter locksAdapter = null;
    private RecyclerView locksGridView = null;
    private BtTroubleshootingGuide btTroubleshootingGuide;
    private BtTroubleshootingNoLocks btTroubleshootingNoLocks;
    private Button btnGrantPermissions = null;

    // ILS workflow variables.
    private Lock updateLock = null;

    // Lock Helper
    private LockSticker lockSticker;
    private LockSetupManager lockSetupManager;
    private Handler handler;
    private View dimmer = null;
    /**
     * These two flags record whether the sticker scan and the public key have arrived, since
     * either can come first. The next button in the confirmation dialog is enabled only when both
     * are true, and every path that ends the setup flow sets both back to false.
     */
    private boolean scanComplete = false;
    private boolean retrievedPublicKey = false;
    private AlertDialog setupComplete;
    private AlertDialog errorDialog;
    private AlertDialog confirmConnection;

    // Contains the settings passed to and returned from the scanner activity
    private QrScanSettings qrScanSettings = null;

    // Manages all lock open delays.
    private LockTimerHelper lockTimerHelper = null;

    // Prevents the ILS dialog from being shown more than once at a time.
    private boolean ilsMessageShown = false;
    private WorkSessionHelper workSessionHelper;
    private LockHelperManager lockHelperManager;
    private WorkSessionManager workSessionManager = null;
    private LockManager lockManager = null;

    // Search view for locks
    private SearchView locksSearchView = null;

    // Shown when no locks have been discovered
    private View emptyView = null;

    /**
     * Initializes some common variables.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup parent,
                             Bundle savedInstanceState) {
        // The view returned here is the one the search view and empty layout are looked up in
        // below.
        View view = super.onCreateView(inflater, parent, savedInstanceState);

        // Enable the options menu.
        setHasOptionsMenu(true);
        updateStatus(R.string.scanning_for_locks);

        // Sets up the helper manager for the lock dialogs
        this.handler = new Handler();
        // The helper manager is shared through getInstance, so its info and note sheets are
        // initialized against this tab's activity, and this tab receives the note upload and sheet
        // callbacks.
        this.lockHelperManager = LockHelperManager.getInstance();
        this.lockHelperManager.initInfoSheet(this.activity);
        this.lockHelperManager.initNoteSheet(this.activity);
        this.lockHelperManager.attachNoteUploadCallbacks(this);

        // Identify the components we'll need to reference in this function.
        final Teleporte teleporte = Teleporte.getInstance();
        this.lockSetupManager = teleporte.getLockSetupManager();

        // Initialize the default lock list and start subscriptions
        this.lockManager = teleporte.getLockManager();
        // This subscription only toggles the empty view and the search view. The adapter gets its
        // own subscription in setupListView, and both are kept in disposables.
        this.disposables.add(lockManager.observe().subscribe(
                update -> handleLockManagerUpdates(update))
        );

        // Sets up the lock list and the search view with a filter icon
        setupListView();
        // The searchable info comes from the hosting activity's component, so submitting a query
        // uses that activity's search configuration.
        final SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        this.locksSearchView = view.findViewById(R.id.locksSearchView);
        this.emptyView = view.findViewById(R.id.emptyLayout);
        // The search button belongs to the framework's SearchView layout and has no app id, so it
        // is looked up by its platform id name to swap its icon for the filter icon.
        final int id = this.locksSearchView.getContext().getResources().getIdentifier("android:id/search_button", null, null);
        final ImageView img = this.locksSearchView.findViewById(id);
        img.setImageResource(R.drawable.ic_filter_black);
        // The search view stays hidden until the lock manager reports at least ten locks. Nothing
        // in this class hides it again after that.
        this.locksSearchView.setVisibility(View.GONE);
        this.locksSearchView.setSearchableInfo(searchManager.getSearchableInfo(this.getActivity().getComponentName()));
        this.locksSearchView.setOnQueryTextListener(this);

        this.btnGrantPermissions = rootView.findViewById(R.id.btnGrantPermissions);
        // The button is shown or hidden in onResume, depending on whether location is available.
        this.btnGrantPermissions.setOnClickListener(v -> {
            // Just doesn't have the permission set. Ask for it now.
            teleporte.assertServicesReady(Collections.singletonList(SystemService.Type.LOCATION), getActivity());
        });

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Activates the troubleshooting guide, sets up work sessions and the dimmer, and updates the
     * location permission button.
     */
    @Override
    public void onResume() {
        super.onResume();

        activateTroubleshootingGuide();
        Logger.debug(this, "Resuming locks tab.");

        // Sets up the work session helper
        Teleporte teleporte = Teleporte.getInstance();
        User user = teleporte.getUser();
        // The work session helper exists only for users with a membership that has site visit
        // records enabled. While it is null, isWorkSessionRequired returns false for every lock.
        if (hasOrganizationWithWorkSessionsEnabled(user)) {
            setupWorkSessionHelper();
        }

        if (this.activity != null) {
            dimmer = this.activity.findViewById(R.id.tabs_dimmer);
            dimmer.setOnClickListener(this);
            // If a sheet was still open when the tab was left, the dimmer and the keyboard are
            // restored so the sheet looks the same as before.
            if (lockHelperManager.isLockNoteShowing(activity) || lockHelperManager.isLockInfoShowing(activity)) {
                dimmer.setVisibility(View.VISIBLE);
                if (lockHelperManager.isKeyboardVisible(activity)) {
                    lockHelperManager.showKeyboard(activity);
                }
            } else {
                dimmer.setVisibility(View.INVISIBLE);
            }
        }

        // Show the permission button only while location isn't available.
        if (teleporte.hasServiceAvailable(SystemService.Type.LOCATION)) {
            this.btnGrantPermissions.setVisibility(View.GONE);
        } else {
            this.btnGrantPermissions.setVisibility(View.VISIBLE);
        }

        // This runs on every resume, so the adapter redraws and the no-locks troubleshooting text
        // is updated each time the tab comes back.
        refresh();
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.debug(this, "Pausing locks tab");
        deactivateTroubleshootingGuide();
    }

    /**
     * Updates textual information related to this tab.
     */
    @Override
    public void refresh() {
        if (this.btTroubleshootingNoLocks != null) {
            this.btTroubleshootingNoLocks.update();
        }

        if (this.locksAdapter != null) {
            this.locksAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View v) {
        // Tapping the dimmer or either collapse control closes both sheets together, whichever one
        // was open.
        if (v.getId() == R.id.infoCollapseSheet || v.getId() == R.id.noteCollapseSheet ||
                v.getId() == dimmer.getId()) {
            lockHelperManager.toggleLockInfoSheet(this.activity, null, false);
            lockHelperManager.toggleLockNoteSheet(this.activity, null, false);
            dimmer.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Handles the results of the activities started from this tab, such as the QR code scans for
     * lock setup and firmware updates, the lock activity and picture selection for notes.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every branch below needs the activity, either to push pages or to reach the helper
        // manager, so nothing is handled without it.
        if (activity == null) {
            Logger.error(this, "The activity was null in onActivityResult LocksTab");
            return;
        }

        // Returned from the lock activity, reset the delay timer of the lock.
        if (requestCode == 1110) {
            // Request code 1110 is the one passed when LockActivity is pushed from
            // handleLockClick. It is checked on its own, outside the else-if chain below. A
            // missing hwid extra reads as 0.
            if (this.lockTimerHelper != null && data != null) {
                final long hwid = data.getLongExtra("hwid", 0);
                Logger.debug(this, "Resetting timer for lock %d", hwid);
                this.lockTimerHelper.stopTimer(hwid);
                // Clearing the informed flag means the next click on this lock tells the user
                // about the delay again before any delayed opening is handled.
                this.lockTimerHelper.setWasInformedOfDelay(hwid, false);
            } else {
                Logger.warn(this, "Unable to reset lock timer because lockTimerHelper was null : %s or data was null : %s",
                        this.lockTimerHelper, data);
            }
        }

        // Handles the scan for a firmware update of a lock running in the bootloader.
        if (requestCode == 500) {
            // A result code of 200 from the scanner means a sticker was read. In that case, the
            // returned lockSticker is needed for the hardware id that DfuActivity receives.
            if (resultCode == 200) {
                this.lockSticker = data.getParcelableExtra("lockSticker");
                Logger.debug(this, "Received a valid result code from the scanning activity with a hardware id of: %s", this.lockSticker.getHardwareId());
                HashMap<String, Object> additionalData = new HashMap<>();
                additionalData.put("lock", this.updateLock);
                additionalData.put("hardwareId", String.valueOf(this.lockSticker.getHardwareId()));
                // DfuActivity reports back under request code 100, which is only logged below.
                this.getMainApplication().pushPageForResult(DfuActivity.class, this.activity,
                        100, additionalData);
            } else {
                Logger.warn(this, "Received activity result with lock firmware tag but result code does not indicate scan complete : %d",
                        resultCode);
                // Any other scanner result ends the flash flow, so the lock chosen in handleFlash
                // is disconnected.
                Teleporte.getInstance().disconnect(this.updateLock);
            }
        }
        // Called when DfuActivity completes or when the user backs out of it.
        else if (requestCode == 100) {
            Logger.debug(this, "The dfu activity completed, ending the FirmwareDownloadActivity");
        }

        // Handles a request to perform lock registration
        else if (requestCode == 700) {
            // The QR is valid, take the next ILS steps to get the public key
            if (resultCode == 200) {
                this.lockSticker = data.getParcelableExtra("lockSticker");
                // This flag pairs with retrievedPublicKey. If the key arrives later,
                // provisionStarted sees it and re-enables the next button.
                this.scanComplete = true;

                Logger.debug(this, "Obtained lock setup scan results for lock %d", this.lockSticker.getHardwareId());
                // Decide what the state of provisioning is with a public key request from the server.
                if (this.retrievedPublicKey) {
                    // The public key was already received, just ask the user to confirm proximity
                    showSetupAcknowledgement(createFormattedMessage(R.string.setup_initial_lock_setup_descr_confirm, lockSticker.getHardwareId(), false));
                    // AlertDialog.getButton returns a button only once the dialog has been shown.
                    // showSetupAcknowledgement shows the dialog before returning, so the button
                    // can be enabled or disabled here.
                    confirmConnection.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                } else {
                    // Still waiting for the public key, keep the next button disabled
                    showSetupAcknowledgement(createFormattedMessage(R.string.setup_getting_public_key, lockSticker.getHardwareId(), true));
                    confirmConnection.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                }
            } else {
                // If the scan is cancelled or fails, the whole setup attempt ends the same way the
                // dialog listeners end it: the lock is disconnected and provisioning callbacks are
                // detached.
                this.scanComplete = false;
                Logger.warn(this, "Received activity result with lock setup tag but result code does not indicate scan complete : %d",
                        resultCode);
                Teleporte.getInstance().disconnect(this.updateLock);
                this.lockSetupManager.detatchProvisioningState(this);
            }

            // Update the scan settings if they were returned
            if (data != null && data.hasExtra("qrScanSettings")) {
                // The settings returned by the scanner are kept and passed back in on the next
                // setup scan by setupAcknowledgementListener.
                this.qrScanSettings = data.getParcelableExtra("qrScanSettings");

            }
        }

        // Handles a request from the lock setup workflow to prompt the user to add an account.
        else if (requestCode == 900) {
            Logger.debug(this, "User added an account for lock setup");
        }

        // Handles a picture taken for a lock note.
        else if (requestCode == 300) {
            Logger.debug(this, "Notifying lockNoteHelper that a picture was taken from the locks tab");
            this.lockHelperManager.notifyPictureTaken(this.activity);
        }

        else if (requestCode == 400) {
            this.lockHelperManager.notifyPictureSelected(this.activity, data);
        }
    }

    /**
     * Handles lock manager notifications, toggling the empty view and the search view depending on
     * the count of locks.
     */
    private void handleLockManagerUpdates(LockManager.LockUpdate update) {
        switch (update.getType()) {
            case LOST:
                // The empty view appears once the manager holds one lock or fewer when a lock is
                // lost.
                if (this.lockManager.getLocks().size() <= 1) {
                    this.emptyView.setVisibility(View.VISIBLE);
                }
                break;
            case DISCOVERED:
                this.emptyView.setVisibility(View.GONE);
                // Once at least ten locks are known, the filter becomes available. For example,
                // the tenth discovery shows the search view.
                if (this.lockManager.getLocks().size() >= 10) {
                    this.locksSearchView.setVisibility(View.VISIBLE);
                }
                break;
            default:
                break;
        }
        if (this.btTroubleshootingNoLocks != null) {
            this.btTroubleshootingNoLocks.update();
        }
    }

    /**
     * Updates the status text of the locks tab.
     */
    public void updateStatus(final int newStatus) {
        if (rootView == null) {
            return;
        }
        // The text is set through runOnUiThread so this can be called from any thread. Before the
        // root view exists, the call does nothing.
        this.activity.runOnUiThread(() ->
                ((TextView) rootView.findViewById(R.id.textViewMainPageStatus)).setText(newStatus));
    }

    /**
     * Make sure the list view is ready for locks.
     */
    public void setupListView() {
        if (this.activity == null) {
            Logger.error(this, "Cannot setup in null activity");
            return;
        }

        // Don't try to setup the lock list if it was already set up.
        if (locksGridView != null) {
            Logger.debug(this, "Lock grid view is already setup.");
            return;
        }

        //
        // Bind in the list of locks managed by Teleporte with a custom adapter for the list view.
        //
        final Teleporte teleporte = Teleporte.getInstance();
        final LockManager teleporteLockManager = teleporte.getLockManager();
        // The item width passed to the adapter is derived from the same column count, so the
        // columns fill the screen width.
        final int numColumns = calculateGridColumnCount();

        locksAdapter = new LocksAdapter(teleporteLockManager, activity, new LockSelectListener(),
                calculateGridItemWidth(numColumns));
        locksGridView = (RecyclerView) rootView.findViewById(R.id.locksGridView);
        locksGridView.setAdapter(locksAdapter);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), numColumns);
        locksGridView.setLayoutManager(gridLayoutManager);
        // The lock timer helper below is created only here, so it stays null until the list has
        // been set up. The code that uses it checks for null.
        disposables.add(teleporteLockManager.observe().subscribe(locksAdapter::handleLockManagerUpdates));

        //
        // Setup the timer helper.
        //
        lockTimerHelper = new LockTimerHelper(this.activity, this.locksAdapter);
    }

    /**
     * Handles a click on a lock: errored locks, locks needing setup or a firmware flash are handled
     * first, then the lock is opened if the user has a key, or an access request is offered.
     */
    private void handleLockClick(int position, Lock lock) {
        // The order of these checks matters. Errors, registration and firmware come before any key
        // handling. An expired session is reported before an open is tried. A future key is caught
        // before the plain key check, because a future key is also non-null.
        if (lock.getErrorState() != Lock.ErrorState.NONE) {
            // Tries to handle the errored lock action for the lock.
            handleErroredLock(this.activity, lock);
        } else if (lock.needsUpdate()) {
            // The lock needs to be registered.
            handleIls(this.activity, lock);
        } else if (lock.needsFlash()) {
            // The lock is running in the bootloader and needs firmware.
            handleFlash(this.activity, lock);
        } else if (lock.isBusy() && !lock.isAvailableToUser()) {
            // If the lock is busy, then show a friendly status message.
            UiHelper.showToast(this.activity, R.string.setting_lock_up);
        } else if (hasAnExpiredSession(lock)) {
            // Need to inform the user of an expired session before we try to open the lock.
            informOfExpiredSession(lock.getTwsMembership());
        } else if (Teleporte.getInstance().getKeyValidator().canBeUsedLater(lock.getCurrentKey())) {
            // We have a key for the lock, but it will only be available in the future.
            UiHelper.showToast(activity, getString(R.string.key_valid_in_future,
                    Utilities.dateToLocalizedString(lock.getCurrentKey().getValidFrom())));
        } else if (lock.getCurrentKey() != null) {
            // We have a key for this lock. Open the lock details.
            UiHelper.clearToast();

            // The work session check runs only once a usable key exists, so a missing session
            // blocks opening but not the earlier setup paths.
            if (isWorkSessionRequired(lock)) {
                // This lock belongs to an organization that requires a work session.
                final String orgName = lock.getTwsMembership().getTenantName();
                new WsRequiredDialog(orgName).show(this.activity, (result, tag, data) -> {
                    // Do nothing.
                }, null);
            } else if (isTimeDelayRequired(lock)) {
                // A delayed lock takes two clicks: the first tells the user about the delay, and
                // the second handles the delayed opening. The informed flag is cleared when
                // LockActivity returns.
                if (!lockTimerHelper.wasInformedOfDelay(lock)) {
                    // The delay hasn't been shown to the user yet for this lock.
                    lockTimerHelper.informUserOfDelay(lock);
                } else {
                    // The user was already informed of the delay, handle the delayed opening.
                    lockTimerHelper.handleOpenDelay(lock);
                }
            } else {
                // The request code 1110 ties this push to the timer reset in onActivityResult.
                getMainApplication().pushPageForResult(LockActivity.class, this.activity,
                        1110, lock);
            }
        } else if (lock.canRequestKey()) {
            // The user doesn't have a key for this lock, but maybe they're allowed to ask for one?
            if (isWorkSessionRequired(lock)) {
                // A work session is required by the organization before a request can be made.
                final String orgName = lock.getTwsMembership().getTenantName();
                new WsRequiredDialog(orgName).show(this.activity, (result, tag, data) -> {
                    // Do nothing.
                }, null);
            } else {
                // Yup, they can ask for a key for this lock.
                sendAccessRequest(lock);
            }
        } else {
            // No key for this lock and no key can be requested.
            UiHelper.showToast(this.activity, R.string.no_key_cannot_open);
        }
    }

    /**
     * Returns true if the work session for the lock's membership has expired.
     */
    private boolean hasAnExpiredSession(Lock lock) {
        // Lazy load a reference to the work session manager.
        if (this.workSessionManager == null) {
            // The manager is fetched on first use and reused. setupWorkSessionHelper may also set
            // it.
            this.workSessionManager = Teleporte.getInstance().getWorkSessionManager();
        }
        return workSessionManager.workSessionIsExpired(lock.getTwsMembership());
    }

    /**
     * If the work session helper is null, then the user is not part of an organization that
     * has Site Visit Records enabled, so by default we return false. Otherwise the work session
     * helper applies the logic.
     */
    private boolean isWorkSessionRequired(Lock lock) {
        // A null helper also covers the time after destroyWorkSessions has run.
        if (this.workSessionHelper == null) {
            Logger.debug(this, "Work session helper is null when checking to see if lock %d requires a work session", lock.getHardwareId());
            return false;
        }
        TwsMembership membership = lock.getTwsMembership();
        if (membership == null) {
            Logger.error(this, "Cannot determine if a lock requires a work session with a null membership");
            return false;
        }
        return this.workSessionHelper.isWorkSessionRequired(membership);
    }

    /**
     * Returns true if the lock has an open timer with time remaining.
     */
    private boolean isTimeDelayRequired(Lock lock) {
        // A timer with no time left counts as no delay, so the lock opens directly.
        return lock.getLockOpenTimer() != null
                && lock.getLockOpenTimer().getLongTimeRemaining() > 0;
    }

    /**
     * Handles ILS registration by presenting a confirmation dialog and then scanning for a QR code.
     */
    private void handleIls(Activity activity, Lock toSetup) {
        final Teleporte teleporte = Teleporte.getInstance();
        // This returns before updateLock is assigned, so there is nothing to disconnect if the
        // camera is not ready.
        if (!teleporte.assertServiceReady(SystemService.Type.CAMERA, activity)) {
            Logger.debug(this, "Don't have camera permissions yet to continue with ILS. Waiting...");
            return;
        }

        updateLock = toSetup;

        // Setup requires an account and an internet connection.
        TwsAccount twsAccount = teleporte.getUser().getTwsAccount();
        // An account with no memberships is treated the same as having no account.
        if (twsAccount == null || twsAccount.getTwsMemberships().isEmpty()) {
            UiHelper.showToast(activity, R.string.no_account);
        } else if (!teleporte.isConnectedToNetwork()) {
            UiHelper.showSetupNetworkDialog(activity, connectivityDialogListener,
                    R.string.lock_registration, R.string.setup_initial_lock_setup_connect);
        } else {
            // Yup, looks good to run the workflow from here.
            if (ilsMessageShown) {
                // While the registration dialog is up, further clicks do nothing. The flag is
                // cleared only in setupAcknowledgementListener.
                return;
            }
            ilsMessageShown = true;

            // Start provisioning to get the public key, then lay out the steps
            // of registration and ask the user to confirm.
            this.scanComplete = false;
            this.retrievedPublicKey = false;
            // The flags above are reset first so a previous attempt cannot enable the next button.
            // Attaching before starting ensures that provisionStarted and provisionFinished for
            // this run reach this tab.
            this.lockSetupManager.attachProvisioningState(this);
            this.lockSetupManager.startLockProvisioning(this.updateLock);
            // The user's answer goes to setupAcknowledgementListener, which either starts the
            // scanner or ends the attempt.
            UiHelper.showSetupScanDialog(activity, this.setupAcknowledgementListener,
                    R.string.lock_registration, R.string.setup_initial_lock_setup_descr);
        }
    }

    /**
     * Puts a lock into firmware updating mode.
     */
    private void handleFlash(Activity activity, Lock lock) {
        final Teleporte teleporte = Teleporte.getInstance();

        // Firmware updating requires an internet connection.
        if (!teleporte.isConnectedToNetwork()) {
            UiHelper.showAlertDialog(activity, connectivityDialogListener,
                    R.string.bootloader_activity_title, R.string.connectivity_dialog_desc);
        } else {
            // The DFU state is set before the user confirms. updateLock is what onActivityResult
            // hands to DfuActivity, or disconnects if the scan does not complete.
            lock.setDfuState(Lock.DfuState.IS_IN_DFU);
            this.updateLock = lock;
            UiHelper.showAlertDialogNextButton(activity, teleporteImageFlashListener,
                    R.string.bootloader_activity_title, R.string.bootloader_lock_flash_dialog_desc);
        }
    }

    /**
     * Handles the lock click action when the lock has a state with an error.
     */
    private void handleErroredLock(Activity activity, Lock lock) {
        // Only a positive answer clears the error state. Once cleared, the next click on the lock
        // goes through the normal checks.
        TeleporteDialogListener listener = (result, tag, data) -> {
            if (result == TeleporteDialogResult.POSITIVE) {
                lock.setErrorState(Lock.ErrorState.NONE);
            }
        };

        new LockErrorDialog().show(activity, listener, null);
    }

    /**
     * Checks the access request status for the lock and offers the user to send an access request.
     */
    private void sendAccessRequest(Lock lock) {
        // Check if a request has already been made for this lock.
        Teleporte teleporte = Teleporte.getInstance();
        AccessSolicitationsManager manager = teleporte.getAccessSolicitationsManager();
        manager.getRequestStatusForLock(lock, new AccessSolicitationsManager.Callback() {
            @Override
            public void requestResult(AccessRequestStatus status, AccessSolicitation accessSolicitation) {
                String dialogMessage = "";
                boolean canSubmit = false;

                // They may submit if access may be created and accessSolicitation is null.
                if (status == AccessRequestStatus.CAN_BE_CREATED && accessSolicitation == null) {
                    dialogMessage = activity.getString(R.string.access_request_prompt, lock.getName());
                    canSubmit = true;
                }

                // If a request is pending.
                else if (status == AccessRequestStatus.ALREADY_PENDING && accessSolicitation != null) {
                    Date createdAt = accessSolicitation.getCreatedAt();
                    dialogMessage = activity.getString(R.string.access_request_submit_fail_already_pending, lock.getName(), Utilities.dateToLocalString(createdAt));
                }

                // If the user is not part of the organization that owns the lock.
                else if (status == AccessRequestStatus.USER_NOT_IN_ORGANIZATION) {
                    dialogMessage = activity.getString(R.string.access_request_submit_fail_user);
                }

                // If the lock is null.
                else if (status == AccessRequestStatus.LOCK_IS_NULL) {
                    dialogMessage = activity.getString(R.string.access_request_submit_fail_lock);
                }

                // Show the dialog.
                SendKeyRequestDialog dialog = new SendKeyRequestDialog();
                // Index 0 holds the message and index 1 holds whether submitting is allowed.
                ArrayList<Object> data = new ArrayList<>();
                data.add(dialogMessage);
                data.add(canSubmit);
                dialog.show(LocksTab.this.activity, new TeleporteDialogListener() {
                    @Override
                    public void onDialogResult(TeleporteDialogResult result, String tag, Object data) {
                        if (result == TeleporteDialogResult.POSITIVE) {
                            // Open the page to send the request.
                            MainApplication mainApplication = LocksTab.this.getMainApplication();
                            mainApplication.pushPage(RequestKeyActivity.class, LocksTab.this.activity, lock);
                        }
                    }
                }, data);
            }
        });
    }

    /**
     * Activates the bluetooth troubleshooting guide to give help to the user.
     */
    private void activateTroubleshootingGuide() {
        // The guide and its no-locks strategy are created once, then turned on and off on each
        // resume and pause.
        if (this.btTroubleshootingGuide == null) {
            final ViewGroup layout = (ViewGroup) rootView.findViewById(R.id.rootView);
            this.btTroubleshootingNoLocks = new BtTroubleshootingNoLocks();
            this.btTroubleshootingGuide = new BtTroubleshootingGuide(this.activity, layout, Teleporte.getInstance());
            this.btTroubleshootingGuide.setStrategy(this.btTroubleshootingNoLocks);
        }
        if (this.btTroubleshootingGuide != null) {
            this.btTroubleshootingGuide.setActive(true);
        }
    }

    /**
     * Disables the bluetooth troubleshooting guide.
     */
    private void deactivateTroubleshootingGuide() {
        if (this.btTroubleshootingGuide != null) {
            this.btTroubleshootingGuide.setActive(false);
        }
    }

    /**
     * Initializes the listener that acts on the results from a request to flash a lock
     * running in the bootloader.
     */
    TeleporteDialogListener teleporteImageFlashListener = new TeleporteDialogListener() {
        @Override
        public void onDialogResult(TeleporteDialogResult result, String tag, Object additionalData) {
            if (result == TeleporteDialogResult.POSITIVE) {
                // Launch the scanner with the setup tag
                Logger.debug(this, "User selected to setup the lock running in the bootloader");
                HashMap<String, Object> additionalDataQr = new HashMap<>();
                // The setup tag 800 differs from the request code. The scan result comes back
                // under request code 500, together with the lock stored in handleFlash.
                additionalDataQr.put("setupTag", 800);
                getMainApplication().pushPageForResult(QrScannerActivity.class, activity, 500, additionalDataQr);
            }
        }
    };

    /**
     * Initializes the listener that acts on the results of confirming the user is connected to the
     * correct lock after scanning a QR code.
     */
    TeleporteDialogListener setupPostScanListener = new TeleporteDialogListener() {
        @Override
        public void onDialogResult(TeleporteDialogResult result, String tag, Object additionalData) {
            // Only a confirmed, still managed lock keeps the connection for finalizing.
            boolean btDisconnect = true;
            // Something bad happened with the activity.
            if (activity == null) {
                Logger.error(this, "Activity was null in onDialogResult locks tab");
            } else {
                switch (result) {
                    case NEGATIVE: {
                        Logger.debug(this, "User selected they are not connected to the correct lock, disconnecting from lock %d", lockSticker.getHardwareId());
                        UiHelper.showSetupError(activity, null,
                                R.string.lock_registration, R.string.setup_wrong_lock_error_desc);
                        break;
                    }
                    case POSITIVE: {
                        Logger.debug(this, "User confirmed they are connected to the correct lock after scanning");
                        // The lock may have been lost while the user was scanning. Matching is
                        // done by hardware id, and a missing lock ends the attempt below.
                        if (!lockManagerContainsLock(updateLock)) {
                            Logger.debug(this, "The lock manager doesn't contain the lock %d being registered anymore, informing the user", lockSticker.getHardwareId());
                            UiHelper.showErrorAlertDialog(activity, null, R.string.lock_registration, R.string.setup_lost_connectivity);
                            break;
                        }
                        Logger.debug(this, "Continuing with finalizing provisioning on lock %d", lockSticker.getHardwareId());
                        // Go to the final provisioning step.
                        lockSetupManager.finalizeProvisioning(lockSticker);
                        // This dialog cannot be cancelled, so it is taken down either by the timer
                        // 3000 ms later or by provisionFinished on a failure.
                        showSetupCompleteDialog(null, getString(R.string.setup_completing_registration, "<strong>" + Utilities.decimalToHexString(lockSticker.getHardwareId()) + "</strong>"));
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                setupComplete.dismiss();
                            }
                        }, 3000);
                        // Only this path keeps the connection, because finalizeProvisioning still
                        // needs the lock. Its end is handled in provisionFinished.
                        btDisconnect = false;
                        break;
                    }
                    default:
                }
            }
            // Every other outcome arrives here, including a wrong lock, a lost lock and a null
            // activity, and the attempt is cleaned up.
            if (btDisconnect) {
                retrievedPublicKey = false;
                scanComplete = false;
                Teleporte.getInstance().disconnect(updateLock);
                lockSetupManager.detatchProvisioningState(LocksTab.this);
            }
        }
    };

    /**
     * Handles the result when the user is asked to add an account to be able to set up a lock.
     * If the user declines, the lock is disconnected.
     */
    TeleporteDialogListener teleporteAddAccountListener = new TeleporteDialogListener() {
        @Override
        public void onDialogResult(TeleporteDialogResult result, String tag, Object additionalData) {
            if (result == TeleporteDialogResult.POSITIVE) {
                // Ask the user to add an account.
                Logger.debug(this, "User wants to add an account after scanning a qr code");
                // Request code 900 is only logged when it returns.
                getMainApplication().pushPageForResult(AddAccountActivity.class, LocksTab.this.activity, 900);
            } else {
                Logger.debug(this, "User declined to add an account");
                Teleporte teleporte = Teleporte.getInstance();
                teleporte.disconnect(updateLock);
            }
        }
    };

    /**
     * Handles the user's answer to the prompt to register the lock.
     */
    TeleporteDialogListener setupAcknowledgementListener = new TeleporteDialogListener() {
        @Override
        public void onDialogResult(TeleporteDialogResult result, String tag, Object additionalData) {
            // Clear the flag because the dialog is done.
            ilsMessageShown = false;

            // Start the camera up to read the qr code for lock registration after the user
            // acknowledges.
            boolean btDisconnect = true;
            if (result == TeleporteDialogResult.POSITIVE) {
                Logger.debug(this, "User selected to register the lock");
                HashMap<String, Object> additionalDataQr = new HashMap<>();
                // The tag and the request code are both 700, so the result goes to the
                // registration branch of onActivityResult.
                additionalDataQr.put("setupTag", 700);
                additionalDataQr.put("qrScanSettings", qrScanSettings);
                getMainApplication().pushPageForResult(QrScannerActivity.class, activity, 700, additionalDataQr);
                // The connection and the provisioning callbacks stay in place while the scanner
                // runs. Their cleanup then happens in onActivityResult or in the later dialogs.
                btDisconnect = false;
            } else if (result == TeleporteDialogResult.NEGATIVE) {
                Logger.debug(this, "User declined to register the lock");
            } else if (result == TeleporteDialogResult.NEUTRAL) {
                Logger.debug(this, "User selected the help option when attempting ILS");
                // Opening the help guide still ends this attempt, so the user has to click the
                // lock again to register it.
                UiHelper.launchSetupGuide(activity);
            }

            // Disconnect unless the scanner was started.
            if (btDisconnect) {
                retrievedPublicKey = false;
                scanComplete = false;
                Teleporte.getInstance().disconnect(updateLock);
                lockSetupManager.detatchProvisioningState(LocksTab.this);
            }
        }
    };


    /**
     * Logs the user's acknowledgement that they are not connected to the internet.
     */
    TeleporteDialogListener connectivityDialogListener = new TeleporteDialogListener() {
        @Override
        public void onDialogResult(TeleporteDialogResult result, String tag, Object additionalData) {
            if (result == TeleporteDialogResult.POSITIVE) {
                Logger.debug(this, "User acknowledged that they are not connected to the internet");
            }
        }
    };

    /**
     * Calculates the number of columns to display in the locks grid view based on the screen width.
     * Note: this only works properly if the @dimen/lock_list_item_width value for the size
     * qualifier is set properly
     *
     * @return The number of columns to use to display grid items nicely.
     */
    private int calculateGridColumnCount() {
        // If the dimension is wider than the screen, this yields 0 columns, which the item width
        // division cannot take.
        int optimalWidth = getResources().getDimensionPixelSize(R.dimen.lock_list_item_width);
        int width = getResources().getDisplayMetrics().widthPixels;
        // Integer division drops the remainder. For example, a 1080 px width with 320 px items
        // gives 3 columns.
        return width / optimalWidth;
    }

    /**
     * Calculates the width of each column from the screen width.
     *
     * @param numColumns Number of columns to display.
     * @return Width of each column.
     */
    private int calculateGridItemWidth(int numColumns) {
        int width = getResources().getDisplayMetrics().widthPixels;
        // With 1080 px and 3 columns, each item is 360 px. With 1000 px and 3 columns, each item
        // is 333 px, and the leftover pixel is unused.
        return width / numColumns;
    }


    /**
     * Determines if the lock is still being managed by the Teleporte LockManager.
     *
     * @param currentLock The lock to check for.
     * @return Returns true if the lock is managed by the app.
     */
    private boolean lockManagerContainsLock(Lock currentLock) {
        boolean isManaged = false;
        // The loop walks a copy, so changes to the manager's list during the loop do not reach it.
        ArrayList<Lock> currentLockList = new ArrayList<>(Teleporte.getInstance().getLockManager().getLocks());
        for (Lock lock : currentLockList) {
            // Locks are matched by hardware id, not by object identity.
            if (lock.getHardwareId() == currentLock.getHardwareId()) {
                isManaged = true;
                break;
            }
        }
        return isManaged;
    }

    /**
     * Hides the dialogs managed by the locks tab.
     */
    private void hideDialogs() {
        if (setupComplete != null && setupComplete.isShowing()) {
            setupComplete.hide();
        }

        if (errorDialog != null && errorDialog.isShowing()) {
            errorDialog.hide();
        }

        if (confirmConnection != null && confirmConnection.isShowing()) {
            confirmConnection.hide();
        }
    }

    /**
     * Returns a formatted string for the lock setup descriptions.
     */
    private String createFormattedMessage(int resId, long hwid, boolean asFinishedText) {
        // The resource used here must take three format arguments, and the other branch takes one.
        // This branch formats the id from lockSticker rather than hwid.
        if (!asFinishedText) {
            return this.getString(resId,
                    "<strong>" + getString(R.string.setup_important) + "<br/><br/></strong>",
                    "<strong>" + getString(R.string.setup_blue) + "</strong>",
                    "<strong>" + Utilities.decimalToHexString(this.lockSticker.getHardwareId()) + "</strong>.<br/><br/>");
        } else {
            return this.getString(resId,
                    "<strong>" + Utilities.decimalToHexString(hwid) + "</strong>.");
        }
    }

    /**
     * When the sheets have been shown, we can display the dimmer view to highlight them by dimming
     * the background.
     */
    @Override
    public void notifySheetShown() {
        // Dim the background after a slight delay
        handler.postDelayed(() -> {
            // The dimmer is shown 100 ms after the sheet instead of at once.
            dimmer.setVisibility(View.VISIBLE);
        }, 100L);

        // The work session button is hidden while a sheet is open and brought back in
        // notifySheetHidden.
        if (this.workSessionHelper != null) {
            this.workSessionHelper.toggleFab(false);
        }
    }

    /**
     * When a sheet has been hidden, the dimmer stays only if another lock sheet is still showing.
     */
    @Override
    public void notifySheetHidden() {
        if (this.activity == null || this.activity.isFinishing()) {
            Logger.error(this, "The activity was null when note sheet was hidden");
            return;
        }

        // If the lock info or lock note is still showing, keep the dimmer view.
        if (lockHelperManager.isLockInfoShowing(this.activity) || lockHelperManager.isLockNoteShowing(this.activity)) {
            // Closing one sheet keeps the dimmer while the other sheet is still open.
            dimmer.setVisibility(View.VISIBLE);
        } else {
            dimmer.setVisibility(View.INVISIBLE);
        }

        // After the sheet is hidden, bring back the fab
        if (workSessionHelper != null) {
            workSessionHelper.toggleFab(true);
        }
    }

    @Override
    public void noteUploaded() {

    }

    @Override
    public void noteUploadFailed(LockNotesManager.NoteStatus status, LockNote note) {

    }

    /**
     * Sets up the work session helper with its floating action button and informs the user of
     * expired sessions.
     */
    public void setupWorkSessionHelper() {
        // The helper is built at most once. If the activity is not ready, the next resume tries
        // again.
        if (this.workSessionHelper == null) {
            if (activity != null) {
                Logger.debug(this, "Setting up work session helper");

                this.workSessionHelper = new WorkSessionHelper();

                FloatingActionButton fab = this.activity.findViewById(R.id.fabWorkSession);
                this.workSessionHelper.setFab(fab, activity);

                // Inform the user of an expired session if needed.
                if (this.workSessionManager == null) {
                    this.workSessionManager = Teleporte.getInstance().getWorkSessionManager();
                }
                if (this.workSessionManager.hasExpiredSessions()) {
                    // A null membership shows the expired dialog without an organization name.
                    informOfExpiredSession(null);
                }
            } else {
                // Didn't get the FAB, try again later
                Logger.debug(this, "Can't setup work session helper since activity is not ready. Will try later");
            }
        }
    }

    /**
     * Informs the user that their work session for an organization has expired and offers to open
     * the work session page.
     */
    private void informOfExpiredSession(final TwsMembership membership) {
        String orgName = (membership != null) ? membership.getTenantName() : null;
        new WsExpiredDialog(orgName).show(this.activity, (result, tag, data) -> {
            if (result == TeleporteDialogResult.POSITIVE) {
                // Bring them to the work session page.
                getMainApplication().pushPage(WorkSessionActivity.class, this.activity, null);
            }
        }, null);
    }

    /**
     * Returns true if the user is in an organization with site visit records enabled.
     */
    private boolean hasOrganizationWithWorkSessionsEnabled(User user) {
        if (user.getTwsAccount() == null) {
            return false;
        }
        // The first membership with site visit records enabled is enough to return true.
        for (TwsMembership membership : user.getTwsAccount().getTwsMemberships()) {
            if (membership.getTenantFeatures().siteVisitRecordsEnabled()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes the work session helper and hides its floating action button.
     */
    public void destroyWorkSessions() {
        // Clearing the helper makes every lock report that no work session is required, until
        // setupWorkSessionHelper runs again.
        this.workSessionHelper = null;
        if (this.activity != null) {
            FloatingActionButton fab = this.activity.findViewById(R.id.fabWorkSession);
            fab.hide();
        }
    }

    /**
     * Submits the result of provisioning to the server and informs the user of failures.
     */
    @Override
    public void provisionFinished(boolean success, final Lock lock, final LockSetupManager.ErrorCodes errorCode) {
        final TwsAccount account = Teleporte.getInstance().getUser().getTwsAccount();
        final SupportPackage sp = new SupportPackage(this.activity, this);

        // This callback ends the setup attempt whether it succeeds or fails. The cleanup at the
        // bottom runs for both.
        Logger.debug(this, "Received a notification that ILS completed for lock %d, success: %s, errorcode: %s",
                lock.getTemporaryHardwareId(), success, errorCode.name());
        if (!success) {
            // Try and inform the user of what happened
            String errorMessage;
            boolean addAnAccount = false;
            boolean suppressMessage = false;
            switch (errorCode) {
                case NO_PUBLIC_KEY: {
                    errorMessage = getString(R.string.setup_no_public_key);
                    break;
                }
                case LOCK_ALREADY_PROVISIONED: {
                    errorMessage = getString(R.string.setup_lock_already_provisioned);
                    break;
                }
                case INVALID_HARDWARE_ID: {
                    errorMessage = getString(R.string.setup_invalid_hardware_id);
                    break;
                }
                // These empty cases have no break, so all four share the not-found-on-server
                // message below.
                case UNKNOWN_ERROR_CODE: {
                    // Fall through
                }
                case FAILED_TO_ENCRYPT: {
                    // Fall through
                }
                case LOCK_NOT_FOUND: {
                    // Fall through
                }
                case FAILED_TO_CREATE_CERT: {
                    errorMessage = getString(R.string.setup_lock_not_found_on_server,
                            Utilities.decimalToHexString(lock.getTemporaryHardwareId()));
                    break;
                }
                case SERVER_ERROR: {
                    errorMessage = getString(R.string.setup_unable_to_connect_to_server);
                    break;
                }
                case POST_SETUP_ERROR: {
                    // This failure is still reported to the server below, with an empty message,
                    // but the user is not shown an error.
                    errorMessage = "";
                    suppressMessage = true;
                    break;
                }
                case NO_ACCOUNT: {
                    // Ask the user to add an account.
                    errorMessage = getString(R.string.setup_no_account_for_server);
                    // Only this error leads to the add account prompt instead of the error dialog.
                    addAnAccount = true;
                    break;
                }
                default: {
                    errorMessage = getString(R.string.setup_provisioning_failed);
                    Logger.error(this, "Received an unrecognized error state: %s", errorCode);
                    break;
                }
            }

            // Submits the ILS FAILED automatic event to the server.
            SharedPreferences sharedPreferences = this.getActivity().getSharedPreferences(SupportActivity.CONTACT_PREFERENCES, Context.MODE_PRIVATE);
            // The issue type is sent as its enum ordinal, so reordering IssueType changes the
            // value the server receives.
            sp.submitApplicationLogs(account,
                    sharedPreferences.getString("last_contact_email_address", ""),
                    sharedPreferences.getString("last_contact_phone_number", ""),
                    "",
                    "",
                    String.valueOf(IssueType.ILS_FAIL_AUTO.ordinal()),
                    "[AUTO] Failure to complete ILS",
                    String.valueOf(lock.getTemporaryHardwareId()),
                    errorMessage
            );

            // Hide the setup complete dialog.
            if (setupComplete != null && setupComplete.isShowing()) setupComplete.dismiss();
            // The setup complete dialog is dismissed first, then every remaining setup dialog is
            // hidden, so the failure prompt is the only dialog shown.
            hideDialogs();

            // Start to create the dialog to warn the user about the failure.
            if (addAnAccount) {
                UiHelper.showAddAccountDialog(this.getActivity(), this.teleporteAddAccountListener,
                        R.string.lock_registration, R.string.setup_no_account_for_server);
            } else if (suppressMessage) {
                Logger.warn(this, "Post message to server indicating setup complete failed, not showing error message to the user");
            } else {
                final String finalMessage = errorMessage;
                // The error dialog is built inside runOnUiThread, so it is created on the UI
                // thread whichever thread delivers this callback.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showErrorDialog(null, finalMessage);
                    }
                });
            }
        } else {
            Logger.debug(this, "ILS was successful for lock %d", lock.getTemporaryHardwareId());

            // Submits the ILS PASS automatic event to the server.
            SharedPreferences sharedPreferences = this.activity.getSharedPreferences(SupportActivity.CONTACT_PREFERENCES, Context.MODE_PRIVATE);
            sp.submitApplicationLogs(account,
                    sharedPreferences.getString("last_contact_email_address", ""),
                    sharedPreferences.getString("last_contact_phone_number", ""),
                    "",
                    "",
                    String.valueOf(IssueType.ILS_PASS_AUTO.ordinal()),
                    "[AUTO] Successful ILS completion",
                    String.valueOf(lock.getTemporaryHardwareId()),
                    "ILS completed"
            );
        }

        // This is reached on success and on every failure, including the add account case, so the
        // lock is always disconnected and the callbacks are detached here.
        this.scanComplete = false;
        this.retrievedPublicKey = false;
        Teleporte teleporte = Teleporte.getInstance();
        teleporte.disconnect(this.updateLock);
        this.lockSetupManager.detatchProvisioningState(LocksTab.this);
    }

    private void showSetupCompleteDialog(final TeleporteDialogListener dialogListener, String message) {
        if (this.activity == null) {
            return;
        }

        // Only one setup complete dialog is kept. An earlier one still showing is dismissed before
        // the new one replaces the field.
        if (this.setupComplete != null && this.setupComplete.isShowing()) {
            this.setupComplete.dismiss();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        View view = activity.getLayoutInflater().inflate(R.layout.dialog_two_text_views_with_image, null);
        builder.setView(view);
        ((ImageView) view.findViewById(R.id.imgImage)).setBackgroundResource(R.drawable.ic_qr_code);
        ((TextView) view.findViewById(R.id.tvHeader)).setText(activity.getResources().getString(R.string.lock_registration));
        TextView bodyText = ((TextView) view.findViewById(R.id.tvBody));
        // The message carries strong and br tags. The flags overload is used from Android N, and
        // the older overload before that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            bodyText.setText(Html.fromHtml(message, Html.FROM_HTML_MODE_COMPACT));
        } else {
            bodyText.setText(Html.fromHtml(message));
        }
        setupComplete = builder.create();
        // The dialog has no buttons and cannot be cancelled, so it stays until the code dismisses
        // it.
        setupComplete.setCancelable(false);
        setupComplete.show();
    }
    /**
     * Unlike the other two setup dialogs, the body here is set as plain text, so any HTML tags in
     * the message would appear as written.
     */
    private void showErrorDialog(final TeleporteDialogListener dialogListener, String message) {
        if (this.activity == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        View view = this.activity.getLayoutInflater().inflate(R.layout.dialog_two_text_views_with_image, null);
        builder.setView(view);
        ((ImageView) view.findViewById(R.id.imgImage)).setBackgroundResource(R.drawable.ic_qr_code);
        ((TextView) view.findViewById(R.id.tvHeader)).setText(this.activity.getResources().getString(R.string.lock_registration));
        ((TextView) view.findViewById(R.id.tvBody)).setText(message);

        // Show the dismiss button
        builder.setPositiveButton(UiHelper.getResourceString(this.activity, R.string.btn_dismiss), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                if (dialogListener != null) {
                    dialogListener.onDialogResult(TeleporteDialogResult.POSITIVE, UiHelper.class.toString(), null);
                }
            }
        });
        errorDialog = builder.create();
        errorDialog.setCancelable(false);
        errorDialog.show();
    }

    private void showSetupAcknowledgement(String message) {
        if (this.activity == null) {
            Logger.error(this, "Activity was null when setting up acknowledgment dialog");
        }
        // Only one confirmation dialog is visible at a time. When the public key arrives, the
        // dialog is rebuilt with new text instead of updated in place.
        if (confirmConnection != null && confirmConnection.isShowing()) {
            confirmConnection.hide();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        View layoutView = activity.getLayoutInflater().inflate(R.layout.dialog_two_text_views_with_image, null);
        builder.setView(layoutView);
        ((ImageView) layoutView.findViewById(R.id.imgImage)).setBackgroundResource(R.drawable.ic_blue_led);
        ((TextView) layoutView.findViewById(R.id.tvHeader)).setText(activity.getResources().getString(R.string.lock_registration));
        TextView bodyText = ((TextView) layoutView.findViewById(R.id.tvBody));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            bodyText.setText(Html.fromHtml(message, Html.FROM_HTML_MODE_COMPACT));
        } else {
            bodyText.setText(Html.fromHtml(message));
        }

        // Show the positive and negative result
        builder.setPositiveButton(UiHelper.getResourceString(activity, R.string.btn_next), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                if (setupPostScanListener != null) {
                    setupPostScanListener.onDialogResult(TeleporteDialogResult.POSITIVE, UiHelper.class.toString(), null);
                }
            }
        });
        builder.setNegativeButton(UiHelper.getResourceString(activity, R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                if (setupPostScanListener != null) {
                    setupPostScanListener.onDialogResult(TeleporteDialogResult.NEGATIVE, UiHelper.class.toString(), null);
                }
            }
        });
        confirmConnection = builder.create();
        confirmConnection.setCancelable(false);
        // The dialog has been shown once this line runs, so the callers can enable or disable its
        // positive button right after this method returns.
        confirmConnection.show();
    }

    /**
     * Called when provisioning started and the public key was retrieved. If the sticker was
     * already scanned, the confirmation dialog is shown again with the next button enabled.
     */
    @Override
    public void provisionStarted() {
        // If the sticker has not been scanned yet, this flag alone is enough. The scan result in
        // onActivityResult then shows the dialog with the button enabled.
        this.retrievedPublicKey = true;

        // Enable the next button if the lock sticker was scanned before we got the public key.
        if (this.scanComplete) {
            // The dialog is re-shown only while it is still showing. If the user has already
            // answered, nothing is re-opened.
            if (this.confirmConnection != null && this.confirmConnection.isShowing()) {
                showSetupAcknowledgement(createFormattedMessage(R.string.setup_initial_lock_setup_descr_confirm, lockSticker.getHardwareId(), false));
                confirmConnection.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
            }
        }
    }

    /**
     * Handles the selection of a lock from the list.
     */
    class LockSelectListener implements LockViewHolder.SelectListener {
        @Override
        public void onLockSelected(int position, Lock lock) {
            handleLockClick(position, lock);
        }
    }

    /**
     * Handles when the log is submitted.
     *
     * @param responseId The id of the submitted log.
     */
    @Override
    public void logSubmitted(String responseId) {
        Logger.debug(this, "Logs were submitted with log id: %s", responseId);
    }

    /**
     * Handles the log submission error.
     *
     * @param errorCode The error code of the submission.
     */
    @Override
    public void logError(String errorCode) {
        Logger.error(this, "There was an error submitting logs with code: %s", errorCode);
    }

    /**
     * Resets the lock timer helper.
     */
    public void resetLockTimerHelper() {
        // The timer helper stays null until setupListView has run, so a reset before that does
        // nothing.
        if (this.lockTimerHelper != null) {
            this.lockTimerHelper.reset();
        }
    }

    /**
     * Returning false lets SearchView carry out its default action for a submitted query.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        // Doesn't do anything
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // The list is filtered on every keystroke, and true marks the change as handled.
        this.locksAdapter.reloadLockList(newText);
        return true;
    }
}

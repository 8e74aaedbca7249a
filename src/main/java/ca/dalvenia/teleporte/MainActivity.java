/*
 * Hosts the app's main screen: a tabbed pager, the Bluetooth-off and note-upload sheets, and
 * snackbars for key sync and work sessions. onCreate builds the views, then subscribes to user and
 * Teleporte event streams whose handlers switch on the event type and drive sheets, dialogs and
 * lock discovery. onResume and onStop start and stop discovery only while the application's
 * activity list holds one entry. Account setup runs through AddAccountDialog, onDialogResult and
 * onActivityResult, which then run the consent and membership checks. Work-session observation is
 * attached once per session, guarded by workSessionsSetup, and cleared when the session is
 * destroyed.
 */
package ca.dalvenia.teleporte;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import ca.dalvenia.teleporte.activities.AboutActivity;
import ca.dalvenia.teleporte.activities.AddAccountActivity;
import ca.dalvenia.teleporte.activities.SupportActivity;
import ca.dalvenia.teleporte.controls.ErrorSheet;
import ca.dalvenia.teleporte.controls.NoteUploadSheet;
import ca.dalvenia.teleporte.dialogs.AddAccountDialog;
import ca.dalvenia.teleporte.dialogs.MaintenanceAlertDialog;
import ca.dalvenia.teleporte.dialogs.NotifyOfPendingConsentDialog;
import ca.dalvenia.teleporte.dialogs.TeleporteDialogListener;
import ca.dalvenia.teleporte.dialogs.TeleporteDialogResult;
import ca.dalvenia.teleporte.dialogs.WorkSessions.WsIntroDialog;
import ca.dalvenia.teleporte.service.LockNote;
import ca.dalvenia.teleporte.service.Teleporte;
import ca.dalvenia.teleporte.service.TeleporteConfigurations;
import ca.dalvenia.teleporte.service.TwsAccount;
import ca.dalvenia.teleporte.service.TwsMembership;
import ca.dalvenia.teleporte.service.User;
import ca.dalvenia.teleporte.service.WorkSession;
import ca.dalvenia.teleporte.service.managers.LockNotesManager;
import ca.dalvenia.teleporte.service.managers.WorkSessionManager;
import ca.dalvenia.teleporte.service.utils.Logger;
import ca.dalvenia.teleporte.service.utils.SupportPackage;
import ca.dalvenia.teleporte.service.utils.Utilities;
import ca.dalvenia.teleporte.tabs.Tab;
import ca.dalvenia.teleporte.tabs.TabAdapter;
import ca.dalvenia.teleporte.tabs.TabFragment;
import ca.dalvenia.teleporte.tabs.main.LocksTab;
import ca.dalvenia.teleporte.tabs.main.MainTab;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;

import io.reactivex.rxjava3.disposables.CompositeDisposable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class MainActivity extends AppCompatActivity implements TeleporteDialogListener, LockHelperManager.SheetCallbacks, WorkSessionManager.WorkSessionSynchronizationObservers
{

    /**
     * Created in setupTabs; the membership dialogs call its onPageSelected to jump to the ACCOUNT
     * tab.
     */
    private ViewPagerListener viewPagerListener = null;



    private ErrorSheet btOffErrorSheet = null;

    private NoteUploadSheet noteUploadSheet;



    private TabAdapter tabAdapter;
    private TabLayout tabLayout;

    private Snackbar workSessionSnackbar;
    private User user;

    private WorkSessionManager workSessionManager;

    /**
     * Set once the work-session observer is attached, so a later session event does not attach it
     * again; reset on SESSION_DESTROYED so the next session can set it up afresh.
     */
    private boolean workSessionsSetup = false;

    /**
     * Replaced by a new Snackbar on every showKeyDownloadStatus call.
     */
    private Snackbar keysDownloadStatusSnackBar = null;

    private LockHelperManager lockHelperManager = null;

    /**
     * Holds the user and Teleporte event subscriptions made in onCreate; cleared in onDestroy so
     * events stop reaching this activity.
     */
    private CompositeDisposable disposables = new CompositeDisposable();

    

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Logger.debug(this,"Main activity created");

        setContentView(R.layout.activity_main);

        setupToolbar();

        // The event handlers use tabAdapter and btOffErrorSheet, so both are built before the
        // subscriptions below are added.
        setupTabs();
        loadBtOffErrorSheet();

        Teleporte teleporte = Teleporte.getInstance();

        user = teleporte.getUser();

        disposables.add(user.observe().subscribe(event -> handleUserEvent(event)));
        disposables.add(teleporte.observe().subscribe(event -> handleTeleporteEvent(event)));


        lockHelperManager = LockHelperManager.getInstance();
        // Registers this activity for the note-upload callbacks noteUploaded and noteUploadFailed.
        lockHelperManager.attachNoteUploadCallbacks(this);

        // Only intents that carry extras are dispatched; a plain launch intent skips handleIntent.
        if (getIntent().getExtras() != null)
            handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Logger.debug(this, "New intent received");
        handleIntent(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Logger.debug(this, "Main activity started");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Logger.debug(this, "Main activity stopped");

        // A count of one is taken to mean this is the only tracked activity, so the app is leaving
        // the foreground: discovery stops and found locks are dropped. With another page on top,
        // nothing is stopped.
        if (getMainApplication().getActivities().size() == 1)
        {
            Logger.debug(this, "Main activity goes in the background as the top activity");
            Teleporte teleporte = Teleporte.getInstance();
            teleporte.stopLockDiscovery();
            teleporte.clearLocks();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger.debug(this, "Main activity paused");
    }

    @Override
    protected void onResume() {
        super.onResume();

        boolean wasBackgrounded = getMainApplication().wasBackgrounded();

        Logger.debug(this, "Main activity resumed");

        // Session and discovery work runs only when this is the sole tracked activity; if another
        // page is returning to it, the resume is only logged.
        if (getMainApplication().getActivities().size() == 1)
        {
            Logger.debug(this,"Main activity maximized %s ", wasBackgrounded ? "from background" : "from fresh launch");
            Teleporte teleporte = Teleporte.getInstance();

            // Check if location source is enabled
            if ( !teleporte.assertServicesReady(Collections.singletonList(SystemService.Type.LOCATION), this) )
            {
                Logger.debug(this,"Location service not ready when main activity resumed. Going to guide the user to give us access.");
                // Returning early also skips starting lock discovery, so no scan runs until
                // location is available and the activity resumes again.
                return;
            }

            // Exactly one of three steps runs: no valid session shows the add-account prompt, a
            // session with no pending extension request is extended, and otherwise the state is
            // resynced. Discovery is started after any of them, because the dialog does not block.
            if (!teleporte.hasValidTwsSession())
            {
                Logger.debug(this, "Prompt user for account setup");
                new AddAccountDialog().show(this, this, null);
            }
            else if (!teleporte.extendSessionRequested())
            {
                Logger.debug(this, "Extending user's session");
                teleporte.extendSession();
            }
            else
            {
                Logger.debug(this, "Resync Teleporte");
                teleporte.resync();
            }

            Logger.debug(this,  "Starting lock discovery");
            teleporte.startLockDiscovery();
        }
        else
            Logger.debug(this,"Main activity uncovered");

    }

    @Override
    protected void onDestroy()
    {
        Logger.debug(this, "Main activity destroyed");

        // Every tab fragment gets onShuttingDown before the observers and subscriptions are
        // released.
        for (int i=0; i < tabAdapter.getCount(); i++)
            ((TabFragment)tabAdapter.getItem(i)).onShuttingDown();


        // workSessionManager stays null until continueWorkSessionSetup finds a membership with
        // work sessions, so detaching is skipped in that case.
        if (workSessionManager != null)
            workSessionManager.detachWorkSessionObserver(this);

        disposables.clear();

        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        Logger.verbose(this, "Creating options menu in the main activity");

        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == R.id.action_support) {
            getMainApplication().pushPage(SupportActivity.class, this);
            return true;
        }

        if (item.getItemId() == R.id.action_about) {
            getMainApplication().pushPage(AboutActivity.class, this);
            return true;
        }

        if (item.getItemId() == R.id.action_user_guide)
        {
            UiHelper.showUserGuide(this);
            return true;
        }

        // Items not matched above go to the default handling.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // 900: account added, 901: account recovered
        if (requestCode == 900 || requestCode == 901)
        {
            if (resultCode == RESULT_OK)
            {
                // Reached after AddAccountActivity (pushed with 900 from onDialogResult) or a
                // dispatched intent whose request code is 900 or 901 returns OK; the keyboard is
                // hidden before the consent and suspension dialogs appear.
                hideSoftKeyBoard();

                checkForConsent();
                checkForSuspendedMemberships();
            }
            else
                Logger.error(this, "There was an error after adding/recovering an account in onActivity: %d", resultCode);

        }
        else
        {
            Logger.debug(this, "Activity result: Request=%d Result=%d", requestCode, resultCode);

            // Any other request code is forwarded to every tab fragment, so a tab that started an
            // activity gets its result here.
            for (int i=0; i < tabAdapter.getCount(); i++)
                ((TabFragment)tabAdapter.getItem(i)).onActivityResult(requestCode, resultCode, data);
        }
    }

    private void handleIntent(Intent intent) {
        Logger.verbose(this, "Handling an intent" );
        if (intent == null) {
            Logger.debug(this, "MainActivity Received a null intent??");
            return;
        }

        IntentDispatcher intentDispatcher = new IntentDispatcher();

        // The dispatcher turns the incoming intent into an activity intent, or null when there is
        // nothing to start.
        Intent addAccountIntent = intentDispatcher.parseIntent(this, intent);

        if (addAccountIntent != null)
            startActivityForResult(addAccountIntent, addAccountIntent.getIntExtra("request_code", 0));
        else
            Logger.debug(this, "Intent was null");
    }

    private void handleTeleporteEvent(Teleporte.Event event) {
        Teleporte teleporte = Teleporte.getInstance();

        switch (event)
        {
            case BT_POWERED_ON:
                Logger.debug(this, "BT Radio Was powered ON");
                // The Bluetooth-off sheet is hidden only here, so it stays up until the radio
                // reports it is powered on.
                toggleBtOffErrorSheet(false);
                teleporte.startLockDiscovery();
                break;

            case BT_POWERED_OFF:
                Logger.debug(this, "BT Radio Was powered OFF");
                toggleBtOffErrorSheet(true);
                teleporte.stopLockDiscovery();
                break;

            case KEYS_SYNC_STARTED:
                showKeyDownloadStatus(KeyDownloadStatus.DOWNLOADING);
                break;

            case KEYS_SYNC_STOPPED:
                // When sync stops, the connection state picks the message: connected shows sync
                // finished, disconnected shows the no-network message.
                if (teleporte.isConnectedToNetwork())
                    showKeyDownloadStatus(KeyDownloadStatus.NOT_DOWNLOADING);
                else
                    showKeyDownloadStatus(KeyDownloadStatus.NO_NETWORK);

                break;
        }

    }

    private void handleUserEvent(User.Event event)
    {
        // Other event types are ignored.
        switch (event.getType())
        {
            case ACCOUNT_DISABLED:
                handleAccountDisabled();
                break;

            case SESSION_CREATED:
            case SESSION_EXTENDED:
            case SESSION_OFFLINE:
            case SESSION_DESTROYED:
                handleUserSessionEvent(event);
                break;
        }

    }

    /**
     * Nothing happens unless some membership has site visit records enabled. The first time, the
     * intro dialog is shown and the flag is saved as false; setup then continues from
     * onDialogResult when the WsIntroDialog reports back. On later sessions setup continues
     * directly.
     */
    private void showWorkSessionsIntroDialog() {
        TeleporteConfigurations configurations = getMainApplication().getTeleporteConfigurations();

        if (hasOrganizationWithWorkSessionsEnabled(user)) {
            if (configurations.getShouldShowWorkSessionsIntroDialog()) {
                new WsIntroDialog().show(this, this);
                configurations.setShouldShowWorkSessionsIntroDialog(false);
                getMainApplication().saveTeleporteConfigurations(configurations);
            } else {
                continueWorkSessionSetup();
            }
        }
    }

    /**
     * The guards run in order: already set up, no user, no account. Each one logs and returns
     * without changing state.
     */
    private void continueWorkSessionSetup() {
        if (workSessionsSetup) {
            Logger.debug(this, "Work sessions have already been setup");
            return;
        }

        if(user == null) {
            Logger.error(this, "Cannot setup work sessions with null user");
            return;
        }

        if(user.getTwsAccount() == null) {
            Logger.error(this, "Cannot setup work sessions with null tws account");
            return;
        }

        if (hasOrganizationWithWorkSessionsEnabled(user)) {
            // The flag is set before the manager is fetched, so it stays true even when
            // getWorkSessionManager returns null and no observer is attached.
            workSessionsSetup = true;

            workSessionManager = Teleporte.getInstance().getWorkSessionManager();
            if (workSessionManager != null)
                workSessionManager.attachWorkSessionObserver(this);

            Logger.debug(this, "Found a membership with site visit records enabled");
        }

    }

    /**
     * Returns true as soon as one membership of the user's account has site visit records enabled;
     * an account with no memberships gives false. It reads user.getTwsAccount() directly, so the
     * caller must have an account; continueWorkSessionSetup checks for null before calling it.
     */
    private boolean hasOrganizationWithWorkSessionsEnabled(User user) {

        for(TwsMembership twsMembership: user.getTwsAccount().getTwsMemberships()) {
            if (twsMembership.getTenantFeatures().siteVisitRecordsEnabled())
                return true;
        }


        return false;
    }

    private void loadBtOffErrorSheet() {

        btOffErrorSheet = new ErrorSheet(this, (ViewGroup) findViewById(R.id.sheetParentLayout));

        btOffErrorSheet.setMessage(R.string.bt_off);

        // The hidden callback has no work to do. A click asks Teleporte to enable Bluetooth and
        // shows a toast; the sheet itself stays until BT_POWERED_ON arrives.
        btOffErrorSheet.setCallback(new ErrorSheet.Callback() {
            @Override
            public void hidden() {

            }

            @Override
            public void clicked() {
                Teleporte teleporte = Teleporte.getInstance();

                teleporte.enableBt();

                UiHelper.showToast(MainActivity.this, R.string.bt_power_on);
            }
        });
    }

    private void toggleBtOffErrorSheet(boolean show) {
        if (btOffErrorSheet != null)
            btOffErrorSheet.toggle(show);
    }

    public MainApplication getMainApplication() {
        // Casts to the app's MainApplication, which holds the activity list, page navigation and
        // saved configurations used throughout this class.
        return (MainApplication)getApplication();
    }

    private void setupToolbar()
    {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    private void checkForConsent() {
        if (user.hasPendingConsentMembership()){
            new NotifyOfPendingConsentDialog().show(this,this,null);
        }
    }

    private void checkForSuspendedMemberships() {
        // A positive answer selects the ACCOUNT tab, using the MainTab ordinal as the pager index;
        // this works because the adapter is built from MainTab.class.
        if (user.hasSuspendedMembership())
            UiHelper.showViewAccountsDialog(this,
                    (result, tag, extra) -> {
                        if (result == TeleporteDialogResult.POSITIVE)
                            viewPagerListener.onPageSelected(MainTab.ACCOUNT.ordinal());
                    }, R.string.suspended_membership_title, R.string.suspended_membership);
    }
    private void checkForDeviceLockedMemberships() {
        if (user.hasDeviceLockedMembership())
            UiHelper.showViewAccountsDialog(this,
                    (result, tag, extra) -> {
                        if (result == TeleporteDialogResult.POSITIVE)
                            viewPagerListener.onPageSelected(MainTab.ACCOUNT.ordinal());
                    }, R.string.device_locked_membership_title, R.string.device_locked_memberships);
    }
    private void checkForMaintenance() {
        if (user.hasMembershipInMaintenance())
            new MaintenanceAlertDialog().show(this, null, null);
    }

    /**
     * Tags are matched by substring and the checks are independent ifs, so a tag containing
     * several names triggers each matching branch. The WsIntroDialog branch runs for any result,
     * so dismissing the intro still attaches the work-session observer.
     */
    @Override
    public void onDialogResult(TeleporteDialogResult result, String tag, Object extra)
    {
        if (tag.contains("AddAccountDialog") && result == TeleporteDialogResult.POSITIVE) {
            // Request code 900 routes the returned result into the account branch of
            // onActivityResult.
            getMainApplication().pushPageForResult(AddAccountActivity.class, this, 900);
        }

        if (tag.contains("EnableLocationDialog") && result == TeleporteDialogResult.POSITIVE)
            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));

        if (tag.contains("UiHelper") && result == TeleporteDialogResult.POSITIVE)
            viewPagerListener.onPageSelected(MainTab.ACCOUNT.ordinal());

        if (tag.contains("NotifyOfPendingConsentDialog") && result == TeleporteDialogResult.POSITIVE)
            viewPagerListener.onPageSelected(MainTab.ACCOUNT.ordinal());

        if (tag.contains("SuspendedMembershipDialog") && result == TeleporteDialogResult.POSITIVE)
            viewPagerListener.onPageSelected(MainTab.ACCOUNT.ordinal());

        if (tag.contains("WsIntroDialog")) {
            continueWorkSessionSetup();
        }
    }

    private void setupTabs() {
        // The null check means the pager, tab layout and listener are built only once, even if
        // this is called again.
        if (tabAdapter == null)
        {
            Logger.verbose(this, "Setting up tabs");

            ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
            tabAdapter = new TabAdapter<>(MainTab.class, getSupportFragmentManager());
            viewPager.setAdapter(tabAdapter);

            // Keeping as many offscreen pages as there are tabs keeps every tab fragment attached
            // while others are shown, which the loops over tabAdapter.getItem in this class rely
            // on.
            viewPager.setOffscreenPageLimit(tabAdapter.getCount());

            tabLayout = (TabLayout) findViewById(R.id.tablayout);
            tabLayout.setupWithViewPager(viewPager);

            viewPager.setOffscreenPageLimit(tabAdapter.getCount());

            viewPagerListener = new ViewPagerListener(viewPager);
            // Called directly so the first tab gets its active icon and visibility flags before
            // the user swipes.
            viewPagerListener.onPageSelected(0);
        }
    }

    @Override
    public void noteUploaded() {
        // The success sheet is shown only while this window has focus; otherwise the upload is not
        // reported here.
        if(hasWindowFocus()) {
            Logger.debug(this, "Notes were successfully uploaded");
            String noteUploadText = UiHelper.getPluralString(this, R.plurals.lock_note_uploaded, Teleporte.getInstance().getLockNotesManager().uploadedNoteCount());
            showNoteUploadSheet(noteUploadText, R.drawable.ic_done_white);
        }
    }

    /**
     * Maps the failure status to a message, icon and two flags. For example, NETWORK_ERROR uses
     * the error icon, puts the number of stored notes in the message (1 when there is no notes
     * manager) and skips log submission; REACHED_MAXIMUM_SENDS shows a dialog naming the lock
     * instead of the sheet and submits nothing; every other status uses the generic message and
     * submits logs.
     */
    @Override
    public void noteUploadFailed(LockNotesManager.NoteStatus noteStatus, LockNote note) {
        String errorMsg;
        boolean submitLogs = true;
        int errorDrawable = R.drawable.ic_cancel_white;
        boolean showFailedSheet = true;

        switch (noteStatus) {
            case DEFAULT_ERROR:
            case NOTE_NOT_CREATED:
            case REQUEST_ERROR:
                errorMsg = getString(R.string.lock_note_error);
                break;
            case NETWORK_ERROR:
                errorMsg = getString(R.string.lock_note_network_error, Teleporte.getInstance().getLockNotesManager() != null ? Teleporte.getInstance().getLockNotesManager().getAllNotes().size() : 1);
                errorDrawable = R.drawable.ic_error_white;
                submitLogs = false;
                break;
            case REACHED_MAXIMUM_SENDS:
                UiHelper.showAlertDialogOk(this, null, R.string.note_failed_dialog_title, getString(R.string.lock_notes_failed_dialog_desc, note.getLockName()));
                submitLogs = false;
                errorMsg = "";
                showFailedSheet = false;
                break;
            default:
                errorMsg = getString(R.string.lock_note_error);
                break;
        }


        if ( submitLogs )
        {
            // With no account the list is empty, and the loop leaves temp as a blank membership.
            ArrayList<TwsMembership> twsMemberships = Teleporte.getInstance().getUser().getTwsAccount() == null ? new ArrayList<>() : Teleporte.getInstance().getUser().getTwsAccount().getTwsMemberships();
            TwsMembership temp = new TwsMembership();
            // The note's membership id is compared without case; if several match, the last one
            // wins, and if none match, the blank TwsMembership supplies the id and server alias.
            for (TwsMembership twsMembership : twsMemberships) {
                if (twsMembership.getId().equalsIgnoreCase(note.getTwsMembershipId()))
                    temp = twsMembership;
            }

            TwsAccount twsAccount = Teleporte.getInstance().getUser().getTwsAccount();


            SupportPackage supportPackage = new SupportPackage(this);
            // The contact email and phone saved from the support screen are attached, or empty
            // strings when never saved.
            SharedPreferences preferences = getSharedPreferences(SupportActivity.CONTACT_PREFERENCES, Context.MODE_PRIVATE);
            supportPackage.submitApplicationLogs(twsAccount,
                    preferences.getString("last_contact_email_address", ""),
                    preferences.getString("last_contact_phone_number", ""),
                    temp.getId(),
                    temp.getTenantServerAlias(),
                    String.valueOf(IssueType.NOTE_UPLOAD_FAILURE.ordinal()),
                    "[AUTO] Note upload failure",
                    note.getLockName(),
                    errorMsg);
        }

        if (showFailedSheet)
            showNoteUploadSheet(errorMsg, errorDrawable);

    }

    private void showNoteUploadSheet(String errorMsg, int errorDrawable) {
        // With no focused view the sheet is not shown and the message is only logged.
        if (getCurrentFocus() == null){
            Logger.error(this, "View was null when showing note sheet to indicate : %s", errorMsg);
            return;
        }

        Logger.debug(this, "Showing note sheet to user indicating if the note upload was successful");
        // The sheet is created on first use under rootView and reused; a sheet already showing
        // gets its message and icon replaced without toggling again.
        if (noteUploadSheet == null) {
            ViewGroup parentLayout = (ViewGroup) findViewById(R.id.rootView);
            noteUploadSheet = new NoteUploadSheet(this, parentLayout);
        }

        noteUploadSheet.setMessage(errorMsg, errorDrawable);
        if (!noteUploadSheet.isNoteUploadSheetShowing())
            noteUploadSheet.toggle(true);
    }

    private void handleUserSessionEvent(User.Event event) {


        // A destroyed session clears the work-session flag and resets the locks tab's timer helper
        // and work sessions. An offline session only shows the no-network key message. Created and
        // extended sessions read the "success" argument.
        if (event.getType() == User.Event.Type.SESSION_DESTROYED){
            workSessionsSetup = false;
            LocksTab locksTabFragment = (LocksTab)tabAdapter.getTabFragment(MainTab.LOCKS);
            locksTabFragment.resetLockTimerHelper();
            locksTabFragment.destroyWorkSessions();
        } else if ( event.getType() == User.Event.Type.SESSION_OFFLINE ) {
            showKeyDownloadStatus(KeyDownloadStatus.NO_NETWORK);
        } else {

            try {
                boolean success = event.getBooleanArg("success");

                // On success the checks run in this order, and each may open its own dialog:
                // pending consent, suspended, device-locked, maintenance, then the work-session
                // intro or setup.
                if (success) {
                    checkForConsent();
                    checkForSuspendedMemberships();
                    checkForDeviceLockedMemberships();
                    checkForMaintenance();
                    showWorkSessionsIntroDialog();
                }
            } catch (User.Event.ArgumentException ex) {
                Logger.error(this, "Failed to parse session event result: %s", ex.getMessage());
            }
        }

    }

    public void handleAccountDisabled() {

        // The account is read before signOut so it can still be handed to AddAccountActivity under
        // "TAG_ADD_ACCOUNT" when the user confirms.
        TwsAccount twsAccount = user.getTwsAccount();
        user.signOut();

        // runOnUiThread makes the dialog open on the UI thread whichever thread delivered the
        // event.
        runOnUiThread(() -> UiHelper.showAlertDialogOk(this, (r,t,e) -> {
            if (r == TeleporteDialogResult.POSITIVE) {
                Map<String,Object> extras = new HashMap<>();
                extras.put("TAG_ADD_ACCOUNT", twsAccount);
                getMainApplication().pushPage(AddAccountActivity.class, this, extras);
            }
        }, R.string.dialog_action_needed_title, getString(R.string.dialog_action_needed_description)));
    }

    @Override
    public void onWorkSessionStarted(WorkSession session, int responseCode) {
        Logger.debug(this, "Work session started in main activity");
        runOnUiThread(() -> {
            View anchorView = findViewById(R.id.fabWorkSession);

            // The snackbar anchors to the work-session button when the layout has one, and falls
            // back to sheetParentLayout otherwise.
            anchorView = anchorView == null ? findViewById(R.id.sheetParentLayout) : anchorView;

            workSessionSnackbar = Snackbar.make(anchorView, "", Snackbar.LENGTH_LONG);
            // The start time is formatted with Utilities and inserted into the started message.
            String formattedStartDate = Utilities.getFullFormattedDate(session.getStartedAtTime());
            workSessionSnackbar.setText(getString(R.string.work_session_snackbar_started, formattedStartDate));
            workSessionSnackbar.show();
        });
    }

    @Override
    public void onWorkSessionEnded(WorkSession session, int responseCode) {
        Logger.debug(this, "Work session ended in main activity");
        runOnUiThread(() -> {
            View anchorView = findViewById(R.id.fabWorkSession);

            anchorView = anchorView == null ? findViewById(R.id.sheetParentLayout) : anchorView;

            workSessionSnackbar = Snackbar.make(anchorView, "", Snackbar.LENGTH_LONG);
            // Same as onWorkSessionStarted, but the message uses the session's end time.
            String formattedEndDate = Utilities.getFullFormattedDate(session.getEndedAtTime());
            workSessionSnackbar.setText(getString(R.string.work_session_snackbar_ended, formattedEndDate));
            workSessionSnackbar.show();
        });
    }

    /**
     * Each call builds a new snackbar on the UI thread. NO_NETWORK uses the accent colour;
     * DOWNLOADING, any unlisted status and NOT_DOWNLOADING use the dark primary colour with their
     * own message.
     */
    private void showKeyDownloadStatus(KeyDownloadStatus status) {

        runOnUiThread(() -> {
                View anchorView = findViewById(R.id.fabWorkSession);
                anchorView = anchorView == null ? findViewById(R.id.sheetParentLayout) : anchorView;
                keysDownloadStatusSnackBar = Snackbar.make(anchorView, "", Snackbar.LENGTH_LONG);


            String message;

            switch (status) {
                case NOT_DOWNLOADING:
                    keysDownloadStatusSnackBar.getView().setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
                    message = UiHelper.getResourceString(this, R.string.key_sync_finished);
                    break;

                case NO_NETWORK:
                    message = UiHelper.getResourceString(this, R.string.no_network_key_download);
                    keysDownloadStatusSnackBar.getView().setBackgroundColor(ContextCompat.getColor(this, R.color.colorAccent));
                    break;
                case DOWNLOADING:
                default:
                    keysDownloadStatusSnackBar.getView().setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
                    message = UiHelper.getResourceString(this, R.string.key_sync_started);
                    break;
            }

            keysDownloadStatusSnackBar.setText(message);

            // Before showing, the layout params are cast to CoordinatorLayout params and set to
            // bottom gravity, which needs the anchor's snackbar view to sit in a
            // CoordinatorLayout.
            if (!keysDownloadStatusSnackBar.isShownOrQueued()) {

                CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) keysDownloadStatusSnackBar.getView().getLayoutParams();
                params.anchorGravity = Gravity.BOTTOM;
                params.gravity = Gravity.BOTTOM;
                keysDownloadStatusSnackBar.getView().setLayoutParams(params);

                keysDownloadStatusSnackBar.show();
            }
        });

    }

    @Override
    public void notifySheetShown() {
    }

    @Override
    public void notifySheetHidden() {
    }

    @Override
    public void onBackPressed() {
        // While either lock sheet is open, Back closes both sheets and stays on this screen;
        // otherwise the default Back handling runs.
        if(lockHelperManager.isLockNoteShowing(this) || lockHelperManager.isLockInfoShowing(this)) {
            lockHelperManager.toggleLockNoteSheet(this, null, false);
            lockHelperManager.toggleLockInfoSheet(this,null,false);
        } else {
            super.onBackPressed();
        }

    }

    private class ViewPagerListener implements ViewPager.OnPageChangeListener, View.OnTouchListener
    {
        /**
         * Registers itself on the pager both as touch listener and as page-change listener.
         */
        public ViewPagerListener(ViewPager viewPager)
        {
            viewPager.setOnTouchListener(this);
            viewPager.addOnPageChangeListener(this);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
        {

        }

        @Override
        public void onPageSelected(int position)
        {
            // Update the icon, selection and visibility of every tab
            for (int i=0; i < tabLayout.getTabCount(); i++)
            {
                Tab tab = tabAdapter.getTab(i);
                TabLayout.Tab tl = tabLayout.getTabAt(i);
                if (i == position)
                {

                    tl.setIcon(tab.getIconResId());
                    tl.select();
                }
                else
                {
                    tl.setIcon(tab.getIconInactiveResId());
                }

                TabFragment tabFragment = (TabFragment)tabAdapter.getItem(i);
                // Only the chosen fragment is flagged visible, but menu visibility is set true on
                // every fragment.
                tabFragment.setTabVisible(i == position);
                tabFragment.setMenuVisibility(true);
            }

        }

        @Override
        public void onPageScrollStateChanged(int state)
        {

        }

        @Override
        public boolean onTouch(View touchedView, MotionEvent touchEvent)
        {
            // Do not consume the touch event
            return false;
        }
    }

    /**
     * Hides the keyboard only when the input method is taking text and a view has focus, whose
     * window token is needed for the hide request; a missing InputMethodManager is logged and
     * ignored.
     */
    private void hideSoftKeyBoard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        if (imm == null) {
            Logger.error(this, "The inputMethodManager was null");
            return;
        }

        if (imm.isAcceptingText() && getCurrentFocus() != null) { // verify if the soft keyboard is open
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }
}

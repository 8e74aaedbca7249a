/*
 * Shows the control screen for one lock. It loads the Lock passed through the application's page
 * extra data, wires the views, subscribes to the lock's updates and then connects to it. Each
 * update is handled on the UI thread by handleLockUpdates. That method switches on the operation
 * state to drive the spinner, the main button, the state and error text, the toolbar icons and the
 * overflow menu, and it plays a latch sound when the secured state flips. A button press goes
 * through handleUnlockButton, and the disconnectAfterOpen and disconnectRequested flags carry its
 * intent forward to later WAITING updates. The note and info sheets are run by the shared
 * LockHelperManager, whose callbacks show or hide the dimmer.
 */
package ca.dalvenia.teleporte.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import ca.dalvenia.teleporte.IssueType;
import ca.dalvenia.teleporte.LockHelperManager;
import ca.dalvenia.teleporte.LockLabelManager;
import ca.dalvenia.teleporte.R;
import ca.dalvenia.teleporte.UiHelper;
import ca.dalvenia.teleporte.controls.BusySpinner;
import ca.dalvenia.teleporte.controls.LockControl;
import ca.dalvenia.teleporte.controls.NoteUploadSheet;
import ca.dalvenia.teleporte.controls.ToolbarIcon;
import ca.dalvenia.teleporte.dialogs.EditNicknameDialog;
import ca.dalvenia.teleporte.dialogs.MultiAuthDialog;
import ca.dalvenia.teleporte.dialogs.TeleporteDialogResult;
import ca.dalvenia.teleporte.service.LockNote;
import ca.dalvenia.teleporte.service.Teleporte;
import ca.dalvenia.teleporte.service.TwsAccount;
import ca.dalvenia.teleporte.service.TwsMembership;
import ca.dalvenia.teleporte.service.enums.LockType;
import ca.dalvenia.teleporte.service.interfaces.MultiAuthObserver;
import ca.dalvenia.teleporte.service.locks.Lock;
import ca.dalvenia.teleporte.service.locks.LockDescriptor;
import ca.dalvenia.teleporte.service.managers.LockNotesManager;
import ca.dalvenia.teleporte.service.utils.Logger;
import ca.dalvenia.teleporte.service.utils.SupportPackage;
import ca.dalvenia.teleporte.troubleshooting.BtTroubleshootingGuide;
import ca.dalvenia.teleporte.troubleshooting.BtTroubleshootingLockError;
import ca.dalvenia.teleporte.troubleshooting.BtTroubleshootingStateCallbacks;

import java.util.ArrayList;
import java.util.HashMap;

public class LockActivity extends BaseActivity implements MultiAuthObserver, View.OnClickListener, LockHelperManager.SheetCallbacks {

	private BusySpinner busySpinner = null;
	private Button btnUnlock = null;
	private Lock lock = null;
	private LockControl lockControl = null;
	private TextView stateTextView = null;
	private TextView errorTextView = null;
	private TextView latchInstructionsTextView = null;
	private ToolbarIcon connectionStateIcon = null;
	private ToolbarIcon openStateIcon = null;
	private MediaPlayer mediaPlayer = null;
	private View dimmer = null;
	/**
	 * Secured state seen at the last update. handleLockUpdates compares against it so the latch
	 * sound plays only on a change. It is seeded from isLatched() but later overwritten with
	 * LockDescriptor.isSecured().
	 */
	private boolean wasLatched = false;
	/**
	 * Set by an ERROR update. While it is true, handleLockUpdates skips its whole state switch, so
	 * later states cannot replace the error display. Only a button press through
	 * handleUnlockButton clears it.
	 */
	private boolean wasError = false;
	/**
	 * Registered on the spinner in onCreate. It reveals both toolbar icons, which onResume and
	 * INITIALIZING hide.
	 */
	private final BusySpinner.StateObserver spinnerObserver = () -> LockActivity.this.toggleToolbarIcons(true);
	private NoteUploadSheet noteUploadSheet;
	private LockLabelManager lockLabelManager;
	private LockHelperManager lockHelperManager;
	private Menu menu = null;

	/**
	 * Set when the button releases a secured shackle on an unlatch-by-default lock. The next
	 * WAITING update that finds the shackle open uses it up and schedules a disconnect.
	 */
	private boolean disconnectAfterOpen = false;
	/**
	 * Set when that delayed disconnect is scheduled. It keeps the Lock button hidden in later
	 * WAITING updates until an ERROR or NONE update resets it.
	 */
	private boolean disconnectRequested = false;

	@Override
	protected void onResume() {
		super.onResume();
		// Order matters: restore the dimmer and keyboard for any open sheet, schedule note
		// curation, then hide the toolbar icons until the spinner observer shows them again.
		adjustForegroundViews();
		flushLockNotes();
		toggleToolbarIcons(false);
	}

	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );

		// The lock is stored under this activity's class. If it is missing, the activity finishes
		// before any other field is set, which is why onDestroy checks lockHelperManager and lock
		// for null.
		lock = (Lock) getMainApplication().getPageExtraData( LockActivity.class );

		if ( lock == null ) {
			Logger.error( this, "Lock is null in onCreate" );
			this.finish();
			return;
		}

		Logger.info( this, "Showing lock page for %s (%d)", lock.getName(), lock.getHardwareId() );

		lockLabelManager = new LockLabelManager( this );

		busySpinner = (BusySpinner) findViewById( R.id.busySpinner );
		btnUnlock = (Button) findViewById( R.id.btnUnlock );
		lockControl = (LockControl) findViewById( R.id.customLockControl );
		stateTextView = (TextView) findViewById( R.id.tvOperationState );
		errorTextView = (TextView) findViewById( R.id.tvErrorMessage );
		latchInstructionsTextView = (TextView) findViewById( R.id.tvLatchInstructions );
		connectionStateIcon = (ToolbarIcon) findViewById( R.id.toolbarConnection );
		openStateIcon = (ToolbarIcon) findViewById( R.id.toolbarState );
		dimmer = findViewById( R.id.activity_dimmer );
		dimmer.setOnClickListener( this );

		// The button stays hidden until a lock update decides whether it reads Connect, Unlock or
		// Lock.
		btnUnlock.setVisibility( View.INVISIBLE );
		btnUnlock.setOnClickListener( this );

		mediaPlayer = MediaPlayer.create( this, R.raw.latch );

		latchInstructionsTextView.setVisibility( View.INVISIBLE );

		TextView lblLockName = (TextView) findViewById( R.id.lblLockName );
		lblLockName.setText( lock.getName() );

		TextView lblLockNickname = (TextView) findViewById( R.id.lblLockNickname );
		lblLockNickname.setText( lockLabelManager.getUserLabel( lock.getHardwareId() ) );

		findViewById(R.id.layoutNickname).setOnClickListener( this );

		// Seeds the sound comparison so the first update plays the latch sound only if the secured
		// state differs from this value.
		wasLatched = lock.isLatched();

		// Updates may arrive on any thread; handleLockUpdates reposts each one to the UI thread
		// before touching views.
		disposables.add( lock.observe().subscribe( this::handleLockUpdates ) );
		// Paired with removeMultiAuthObserver in onDestroy.
		lock.addMultiAuthObserver( this );

		busySpinner.setStateObserver( spinnerObserver );

		lockHelperManager = LockHelperManager.getInstance();
		lockHelperManager.attachNoteUploadCallbacks( this );
		lockHelperManager.initNoteSheet( this );
		lockHelperManager.initInfoSheet( this );

		setupTroubleshootingGuide( lock );
		checkForUpdates( lock );

		// Connecting only after the subscription and the multi-auth observer are in place lets
		// this activity handle the state changes the connection produces.
		Teleporte.getInstance().connect( lock );

		// Covers a lock that is already mid-operation, so the spinner does not wait for the next
		// INITIALIZING update.
		if ( lock.isBusy() ) busySpinner.show();
	}

	/**
	 * The version strings are read only for the log line. The prompt appears only when
	 * eligibleForOTA() is true, and only a POSITIVE answer opens the firmware activity.
	 */
	private void checkForUpdates(Lock lock) {
		// Check for firmware updates
		String currentVersion = lock.getHardwareConfiguration().getFirmwareVersionCurrent();
		String nextVersion = lock.getServerConfiguration().getFirmwareVersionNext();

		if ( lock.eligibleForOTA() ) {
			Logger.debug( this, lock.getHardwareId(), "Lock has a new update available. Current version:%s, Next version:%s", currentVersion, nextVersion );
			UiHelper.promptForOta( this, ( result, tag, payload ) -> {
				if ( result == TeleporteDialogResult.POSITIVE ) showDfuActivity();
			},  R.string.lock_update_available, R.string.lock_update_message );
		}
	}

	private void showDfuActivity() {
		// The lock travels to DfuActivity in this argument map under the key "lock". Request code
		// 100 is what onActivityResult uses to recognise the return.
		HashMap<String, Object> args = new HashMap<>();
		args.put( "lock", lock );
		getMainApplication().pushPageForResult( DfuActivity.class, this, 100, args );
	}

	@Override
	public boolean onCreateOptionsMenu( Menu menu ) {
		getMenuInflater().inflate( R.menu.lock, menu );
		this.menu = menu;
		// The notes item's visibility is fixed once, when the menu is built. The remaining items
		// are adjusted on every update by showLockStateMenuItems, which does nothing until this
		// field is set.
		this.menu.findItem(R.id.action_notes).setVisible( lock.isEligibleForNotes() );
		return true;
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item ) {
		switch ( item.getItemId() ) {
			case R.id.action_notes:
				lockHelperManager.showLockNote( this, lock );
				return true;

			case R.id.lock_info:
				lockHelperManager.showLockInfo( this, lock );
				return true;

			case R.id.action_dfu:
				showDfuActivity();
				return true;

			case R.id.action_battery_swap:
				// The command is sent and the dialog is shown straight away; the dialog does not
				// wait for any outcome.
				Teleporte.getInstance().batterySwap( lock );
				UiHelper.showAlertDialogDismiss( this, null, R.string.battery_swap_dialog_title, R.string.battery_swap_dialog_desc );
				return true;

			case R.id.action_about:
				getMainApplication().pushPage( AboutActivity.class, this );
				return true;

			case R.id.action_support:
				getMainApplication().pushPage( SupportActivity.class, this );
				return true;

			case R.id.action_user_guide:
				UiHelper.showUserGuide( this );
				return true;

			case R.id.action_release_shackle:
				Teleporte.getInstance().releaseShackle( lock );
				return true;

			case R.id.action_secure_shackle:
				Teleporte.getInstance().secureShackle( lock );
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent data) {
		super.onActivityResult( requestCode, resultCode, data);
		// Request code 100 comes back from the firmware page; any result leaves this page through
		// onBackPressed, which disconnects and finishes. Codes 300 and 400 forward picture results
		// to the note sheet. Other codes are ignored.
		switch ( requestCode ) {
			case 100:
				onBackPressed();
				break;
			case 300:
				lockHelperManager.notifyPictureTaken( this );
				break;
			case 400:
				lockHelperManager.notifyPictureSelected( this, data );
				break;
		}
	}

	@Override
	protected void onDestroy() {
		// onDestroy can follow an onCreate that bailed out on a null lock, so both the helper
		// manager and the lock may be null here.
		if (null != lockHelperManager) {
			lockHelperManager.removeInfoSheet( this );
			lockHelperManager.removeNoteSheet( this );
			lockHelperManager.detachNoteUploadCallbacks( this );
		}
		else Logger.debug(this, "onDestroy() called when lockHelperManager was null");

		if ( lock != null ) lock.removeMultiAuthObserver( this );
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
        Logger.debug( this, "User pressed back in the lock activity" );

        // Hides the spinner and disconnects before returning the hardware id to the caller as
        // RESULT_OK. It then closes any open sheets and finishes.
        if ( lock != null ) {
            busySpinner.hide();
            Teleporte.getInstance().disconnect( lock );
        }

		Intent returnIntent = new Intent();
		returnIntent.putExtra( "hwid", lock.getHardwareId() );
		setResult( Activity.RESULT_OK, returnIntent );

		hideForegroundViews();
		finish();
	}

	/**
	 * Called on resume to maintain the visibility of views appearing on top of the activity such as the keyboard.
	 */
	private void adjustForegroundViews() {
		// The dimmer is visible only while the note or info sheet is showing. In that case the
		// keyboard is reopened if the manager reports it was up.
		if (!lockHelperManager.isLockNoteShowing( this ) && !lockHelperManager.isLockInfoShowing( this )) dimmer.setVisibility(View.INVISIBLE);
		else {
			dimmer.setVisibility(View.VISIBLE);
			// Keeping the keyboard up
			if ( lockHelperManager.isKeyboardVisible( this ) ) lockHelperManager.showKeyboard( this );
		}
	}

	private void updateStateText() {
		LockDescriptor lockDescriptor = new LockDescriptor( lock );
		// A lock that is auto-advertising gets the red info text and a hidden button; otherwise
		// the text reads "establishing connection".
		if ( lockDescriptor.isAutoAdvertising() ) {
			displayInfoText();
		}
		else stateTextView.setText( R.string.lock_operation_establishing_connection );
	}

	private void flushLockNotes() {
		final LockNotesManager notesManager = Teleporte.getInstance().getLockNotesManager();

		if ( notesManager != null ) {
			// The Handler is bound to the calling thread's looper, so curateNotes runs 5000 ms
			// later on that thread. Nothing happens when no notes manager exists.
			Handler h = new Handler();
			h.postDelayed(() -> notesManager.curateNotes(), 5000L);
		}
	}

	/**
	 * Decision table: a disconnected lock is connected; a connected unlatch-by-default lock that
	 * is secured has its shackle released and disconnectAfterOpen set; one that is not secured has
	 * its shackle secured, and a padlock also gets push instructions; any other lock is unlocked.
	 * Clearing wasError lets the following updates reach the state switch again.
	 */
	private void handleUnlockButton() {
		// Guard against the button being clicked while no lock is set
		if ( lock != null ) {
			wasError = false;
			Teleporte instance = Teleporte.getInstance();

			if ( lock.isDisconnected() ) {
				instance.connect( lock );
				latchInstructionsTextView.setVisibility(View.INVISIBLE);
			}
			else {
				LockDescriptor lockDescriptor = new LockDescriptor( lock );
				if ( lockDescriptor.unlatchByDefault() ) {
					if ( lockDescriptor.isSecured() ) {
						// Inside this branch unlatchByDefault() is true, so the flag is always set
						// to true here.
						disconnectAfterOpen = lockDescriptor.unlatchByDefault();
						instance.releaseShackle( lock );
					}
					else {
						instance.secureShackle( lock );
						// padlocks. Give the user some instructions on how to lock the padlock
						if ( lock.getServerConfiguration().getLockType() == LockType.PADLOCK ) {
							latchInstructionsTextView.setText( R.string.push_shackle );
							latchInstructionsTextView.setVisibility( View.VISIBLE );
						}
					}
				}
				else instance.unlock( lock );
			}
		}
	}

	private void initiateNickNameUpdate() {
		EditNicknameDialog nicknameDialog = new EditNicknameDialog();
		nicknameDialog.show( this, ( result, tag, payload ) -> {
			// An empty entry becomes a null label. A null payload or a non-POSITIVE result leaves
			// the label unchanged. After saving, the shown text is re-read from the label manager
			// instead of using the typed value.
			String nickname = null;
			if (payload != null && payload.toString().length() > 0) nickname = payload.toString();
			if (payload != null && result == TeleporteDialogResult.POSITIVE) {
				lockLabelManager.setUserLabel( lock.getHardwareId(), nickname );
				TextView lblLockNickname = (TextView) findViewById( R.id.lblLockNickname );
				lblLockNickname.setText( lockLabelManager.getUserLabel( lock.getHardwareId() ) );
			}
		}, lockLabelManager.getUserLabel( lock.getHardwareId() ));
	}

	/**
	 * Handle any view that shows up on top of the activity
	 */
	private void hideForegroundViews() {
		// Closes both sheets and the dimmer together. It is used by back navigation and by taps on
		// the dimmer or either sheet's collapse handle.
		dimmer.setVisibility(View.INVISIBLE);
		lockHelperManager.toggleLockNoteSheet( this, lock,false );
		lockHelperManager.toggleLockInfoSheet( this, lock, false );
	}

	@Override
	public void onClick( View view ) {
		// Clearing the info text first removes any auto-advertising or error message before the
		// press is acted on.
		if ( view.getId() == R.id.btnUnlock ) {
			clearInfoText();
			handleUnlockButton();
		} else if (view.getId() == R.id.layoutNickname){
			initiateNickNameUpdate();
		}
		else if ( view.getId() == R.id.noteCollapseSheet || view.getId() == R.id.infoCollapseSheet || view.getId() == dimmer.getId() ) hideForegroundViews();
	}

	// Inject the interface for the alert actions
	private void setupTroubleshootingGuide( Lock lock ) {
		// Attaches the guide to the root view with a lock-error strategy. If the user accepts
		// troubleshooting, this activity finishes; cancelling only logs.
		ViewGroup rootView = (ViewGroup) findViewById(R.id.rootView);
		BtTroubleshootingGuide bluetoothTroubleshootingGuide = new BtTroubleshootingGuide( this, rootView, Teleporte.getInstance() );
		bluetoothTroubleshootingGuide.setStrategy( new BtTroubleshootingLockError( lock ) );
		bluetoothTroubleshootingGuide.setTroubleshootingStateCallbacks( new BtTroubleshootingStateCallbacks() {
			@Override
			public void troubleshootingStarted() {
				Logger.info( this, "User accepted troubleshooting problematic lock" );
				LockActivity.this.finish();
			}

			@Override
			public void troubleshootingCanceled() {
				Logger.info( this, "User denied help in troubleshooting problematic lock" );
			}
		} );
	}

	private void playSound(){
		// Failures are caught and logged so a sound problem cannot break update handling, which
		// calls this method.
		try {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
			}
			mediaPlayer.start();
		}
		catch (Exception e){
			Logger.error( this, "Failed to play latch sound: %s", e.getMessage() );
		}
	}

	/**
	 * The parameter shadows the lock field, so the update's own lock instance is used throughout.
	 * The state switch runs only while wasError is false. The disconnected check, the lock
	 * control, the latch sound and the menu refresh then run for every update, including errors.
	 */
	private void handleLockUpdates( final Lock lock ) {
		runOnUiThread( () -> {
			LockDescriptor lockDescriptor = new LockDescriptor( lock );

			if ( !wasError ) {
				switch ( lock.getOperationState() ) {
					case INITIALIZING:
						toggleToolbarIcons( false );
						btnUnlock.setVisibility(View.INVISIBLE);
						stateTextView.setVisibility( View.VISIBLE );
						errorTextView.setVisibility( View.INVISIBLE );
						// INITIALIZING shows the spinner, OPERATING advances it to step 2, and
						// WAITING or ERROR completes it.
						busySpinner.show();
						updateStateText();
						break;

					case OPERATING:
						busySpinner.setStep( 2 );
						stateTextView.setVisibility( View.VISIBLE );
						errorTextView.setVisibility( View.INVISIBLE );
						break;

					case WAITING:
						clearInfoText();
						busySpinner.complete();
						connectionStateIcon.setText( getString( R.string.connection_state_connected ) );

						// Example on an unlatch-by-default lock: the user presses Unlock while
						// secured, so releaseShackle runs and disconnectAfterOpen becomes true.
						// The next WAITING update sees the shackle open, clears the flag, sets
						// disconnectRequested, hides the button, schedules a disconnect after 5
						// seconds and shows "return to lock".
						if ( lockDescriptor.unlatchByDefault() ) {
							if ( lockDescriptor.isSecured() ) {
								btnUnlock.setText( R.string.unlock );
								btnUnlock.setVisibility( View.VISIBLE );
								latchInstructionsTextView.setVisibility(View.INVISIBLE);
							}
							else {
								// Also disconnect if requested after opening
								if ( disconnectAfterOpen ) {
									disconnectAfterOpen = false;
									disconnectRequested = true;
									btnUnlock.setVisibility( View.INVISIBLE );
									disconnectLock( 5 );
									latchInstructionsTextView.setVisibility( View.VISIBLE );
									latchInstructionsTextView.setText( R.string.return_to_lock );
								}
								// Only show the lock button if no disconnect was requested
								else if ( !disconnectRequested ) {
									btnUnlock.setVisibility( View.VISIBLE );
									btnUnlock.setText( R.string.lock );
								}
							}
						}
						else {
							btnUnlock.setText( R.string.unlock );
							btnUnlock.setVisibility( View.VISIBLE );
						}
						break;

					case ERROR:
						// The lock is disconnected and wasError is set, so the error stays visible
						// through later updates until the user presses the button again.
						Teleporte.getInstance().disconnect( lock );
						connectionStateIcon.setText( getString( R.string.connection_state_disconnected ) );
						wasError = true;
						busySpinner.complete();
						stateTextView.setVisibility( View.INVISIBLE );
						latchInstructionsTextView.setVisibility(View.INVISIBLE);
						errorTextView.setVisibility( View.VISIBLE );
						disconnectRequested = false; // Error case. No disconnect was requested
						break;

					case NONE:
						btnUnlock.setVisibility( View.VISIBLE );
						btnUnlock.setText( R.string.connect );
						stateTextView.setVisibility( View.INVISIBLE );
						stateTextView.setText( "" );
						busySpinner.hide();
						disconnectRequested = false;
						break;

					default:
						break;
				}
			}

			Logger.debug( this, "Lock operation state: %s", lock.getOperationState() );
			Logger.debug( this, "Lock connection state: %d", lock.connectionState() );
			Logger.debug( this, "Lock latched ? %s", String.valueOf( lock.isLatched() ) );
			Logger.debug( this, "Lock locked ? %s", String.valueOf(lock.isLocked()));

			// This runs even while wasError is set, so a disconnected lock always ends with the
			// Connect button and a hidden spinner, whatever the switch did.
			if ( lock.isDisconnected() ) {
				// Reset the button and state text when disconnected
				connectionStateIcon.setText( getString( R.string.connection_state_disconnected ) );
				btnUnlock.setVisibility( View.VISIBLE );
				btnUnlock.setText( R.string.connect );
				stateTextView.setVisibility( View.INVISIBLE );
				stateTextView.setText( "" );
				busySpinner.hide();
			}

			lockControl.setLockedState( lockDescriptor.isSecured() );

			// Sound plays whenever the secured state differs from the previous update's value, in
			// either direction.
			if ( wasLatched != lockDescriptor.isSecured() ) {
				playSound();
			}

			wasLatched = lockDescriptor.isSecured();

			showLockStateMenuItems(lockDescriptor);
		});
	}

	private void disconnectLock( int waitInSeconds ) {
		Handler handler = new Handler();
		// The delay is converted to milliseconds, so 5 becomes 5000. The field lock is read when
		// the task runs, not when it is posted.
		handler.postDelayed(() -> Teleporte.getInstance().disconnect( lock ), waitInSeconds * 1000);
	}

	private void showLockStateMenuItems(LockDescriptor lockDescriptor) {
		if ( menu != null ) {
			MenuItem dfuOption = menu.findItem( R.id.action_dfu );
			MenuItem batteryItem = menu.findItem( R.id.action_battery_swap );
			MenuItem releaseShackleItem = menu.findItem( R.id.action_release_shackle );
			MenuItem secureShackleItem = menu.findItem( R.id.action_secure_shackle );

			// All four state-dependent items are hidden unless the lock is connected and available
			// to the user. While connected, both shackle items are always offered.
			if ( lock.isDisconnected() || !lock.isAvailableToUser() || !lock.isConnected() ) {
				dfuOption.setVisible( false );
				batteryItem.setVisible( false );
				releaseShackleItem.setVisible( false );
				secureShackleItem.setVisible( false );
			}
			else {
				// Shackle operations
				releaseShackleItem.setVisible( true );
				secureShackleItem.setVisible( true );

				// DFU/Battery options
				if ( lockDescriptor.isSecured() ) {
					openStateIcon.setText( getString( R.string.lock_state_closed ) );
					openStateIcon.setIcon( R.drawable.ic_lock_outline_black );
					dfuOption.setVisible( false );
					batteryItem.setVisible( false );
				}
				else {
					openStateIcon.setText( getString( R.string.lock_state_open ) );
					openStateIcon.setIcon( R.drawable.ic_lock_outline_red );
					if ( lock.eligibleForOTA() ) {
						Logger.debug( this, "Lock is eligible for a firmware upgrade" );
						dfuOption.setVisible( true );
					}
					else {
						Logger.debug( this, "Lock is not eligible for a firmware upgrade" );
						dfuOption.setVisible( false );
					}

					if ( lock.hasBattery() ) batteryItem.setVisible( true );
				}
			}
		}
	}

	private void displayInfoText() {
		btnUnlock.setVisibility( View.INVISIBLE );
		stateTextView.setVisibility( View.VISIBLE );
		stateTextView.setText( R.string.auto_advertising_on );
		stateTextView.setTextColor( Color.RED );
		stateTextView.setTextAlignment( View.TEXT_ALIGNMENT_CENTER );
		// Resources.getDrawable without a theme is the older API; the icon is placed left of the
		// text at its intrinsic size.
		Drawable icon = getResources().getDrawable( R.drawable.ic_info_red );
		stateTextView.setCompoundDrawablesWithIntrinsicBounds( icon, null, null, null );
	}

	private void clearInfoText() {
		stateTextView.setText( "" );
		// Undoes displayInfoText by removing the icon and restoring gray text, so the next state
		// message is not shown in red.
		stateTextView.setCompoundDrawables( null, null, null, null );
		stateTextView.setVisibility( View.INVISIBLE );
		stateTextView.setTextColor( Color.GRAY );
		errorTextView.setVisibility( View.INVISIBLE );
	}

	private void toggleToolbarIcons( boolean visible ) {
		if ( visible ) {
			connectionStateIcon.setVisibility(View.VISIBLE);
			openStateIcon.setVisibility(View.VISIBLE);
		}
		else {
			connectionStateIcon.setVisibility(View.INVISIBLE);
			openStateIcon.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void noteUploaded() {
		// only show the sheet if the activity has window focus, meaning that the note was uploaded in the current activity.
		if (hasWindowFocus()) {
			Logger.debug(this, "Notes were successfully uploaded");
			String message = UiHelper.getPluralString( this, R.plurals.lock_note_uploaded, Teleporte.getInstance().getLockNotesManager().uploadedNoteCount() );
			showNoteUploadSheet( message, R.drawable.ic_done_white );
		}
	}

	@Override
	public void noteUploadFailed( LockNotesManager.NoteStatus status, LockNote lockNote ) {
		boolean submitLogs = true;
		boolean showSheet = true;
		String message;
		int icon = R.drawable.ic_cancel_white;

		// REACHED_MAXIMUM_SENDS shows only a dialog and sends no logs. NETWORK_ERROR shows a sheet
		// counting all stored notes, or 1 without a manager, and sends no logs. Every other status
		// shows the generic error and submits support logs.
		switch (status) {
			// These errors are sent to support
			case NOTE_NOT_CREATED:
			case REQUEST_ERROR:
			case DEFAULT_ERROR:
				message = getString(R.string.lock_note_error);
				break;
			case REACHED_MAXIMUM_SENDS:
				UiHelper.showAlertDialogOk( this, null, R.string.note_failed_dialog_title, getString( R.string.lock_notes_failed_dialog_desc, lockNote.getLockName() ) );
				message = "";
				showSheet = false;
				submitLogs = false;
				break;
			// The success case is handled by the noteUploaded interface method
			case NETWORK_ERROR:
				// extract count of notes from the lock notes manager but if its null default to 1
				int total = (Teleporte.getInstance().getLockNotesManager() != null) ? Teleporte.getInstance().getLockNotesManager().getAllNotes().size() : 1;
				message = getString( R.string.lock_note_network_error, total );
				icon = R.drawable.ic_error_white;
				submitLogs = false;
				break;
			default:
				message = getString(R.string.lock_note_error);
				break;
		}

		if (submitLogs) {
			// Fetch tws membership
			ArrayList<TwsMembership> memberships = (Teleporte.getInstance().getUser().getTwsAccount() == null) ? new ArrayList<>() : Teleporte.getInstance().getUser().getTwsAccount().getTwsMemberships();
			TwsMembership membership = new TwsMembership();
			for (TwsMembership m : memberships) {
				if (m.getId().equalsIgnoreCase(lockNote.getTwsMembershipId())) {
					membership = m;
				}
			}

			TwsAccount account = Teleporte.getInstance().getUser().getTwsAccount();
			SupportPackage supportPackage = new SupportPackage(this);
			SharedPreferences settings = getSharedPreferences(SupportActivity.CONTACT_PREFERENCES, Context.MODE_PRIVATE);

			// Fetch last used email and phone number in contact form
			String lastEmail = settings.getString("last_contact_email_address", "");
			String lastPhone = settings.getString("last_contact_phone_number", "");
			supportPackage.submitApplicationLogs(
					account,
					lastEmail, lastPhone,
					membership.getId(),
					membership.getTenantServerAlias(),
					String.valueOf(IssueType.NOTE_UPLOAD_FAILURE.ordinal()),
					"[AUTO] Note upload failure",
					lockNote.getLockName(),
					message
			);
		}

		if (showSheet) showNoteUploadSheet( message, icon );
	}

	@Override
	public void notifySheetShown() {
		dimmer.setVisibility( View.VISIBLE );
	}

	@Override
	public void notifySheetHidden() {
		// Hiding one sheet keeps the dimmer up while the other sheet is still showing.
		if (lockHelperManager.isLockInfoShowing( this ) || lockHelperManager.isLockNoteShowing( this )) dimmer.setVisibility( View.VISIBLE );
		else dimmer.setVisibility( View.INVISIBLE );
	}

	private void showNoteUploadSheet(String message, int icon) {
		// Ignore display of popup if there is no active view because we are either in background
		View view = this.getCurrentFocus();
		if ( view == null ) Logger.error( this, "View was null when showing note sheet to indicate : %s", message );
		else {
			Logger.debug( this, "Showing note sheet to user indicating if the note upload was successful" );
			if ( noteUploadSheet == null ) {
				ViewGroup rootView = (ViewGroup) findViewById( R.id.rootView );
				noteUploadSheet = new NoteUploadSheet(this, rootView);
			}
			noteUploadSheet.setMessage( message, icon );
			if ( !noteUploadSheet.isNoteUploadSheetShowing() ) noteUploadSheet.toggle( true );
		}
	}

	@Override
	public void notifyMultiAuthRequired( Lock lock ) {
		// The disconnect happens at once on the calling thread. Any dialog result then closes this
		// page, returning the hardware id as RESULT_OK.
		Teleporte.getInstance().disconnect( lock );

		// This callback may come from a background thread, so we need to use the UI thread
		runOnUiThread(() -> {
			MultiAuthDialog dialog = new MultiAuthDialog();
			dialog.show( this, ( result, tag, payload ) -> {
				// Go back to the previous page
				Intent returnIntent = new Intent();
				returnIntent.putExtra( "hwid", lock.getHardwareId() );
				setResult( Activity.RESULT_OK, returnIntent );
				finish();
			}, lock);
		});
	}

	@Override
	public int getLayoutId() {
		return R.layout.include_lock;
	}

	@Override
	public int getTitleId() {
		return R.string.activity_lock;
	}
}

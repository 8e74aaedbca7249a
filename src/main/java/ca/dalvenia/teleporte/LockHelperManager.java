package ca.dalvenia.teleporte;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;

import ca.dalvenia.teleporte.photoUtils.PhotoHelper;
import ca.dalvenia.teleporte.service.LockNote;
import ca.dalvenia.teleporte.service.Teleporte;
import ca.dalvenia.teleporte.service.locks.Lock;
import ca.dalvenia.teleporte.service.managers.LockNotesManager;
import ca.dalvenia.teleporte.service.utils.Logger;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Activities view the LockHelperManager whenever they need to reference the bottom sheets, whether it be to expand them
 * or listen for state changes (such as when the sheets hide or show.) The lock helper manager will keep track of
 * a lock note and a info sheet for each activity the user has created.
 */
public class LockHelperManager implements LockNotesManager.LockNotesStates, LockSheet.LockSheetState {
    /**
     * Created on the first getInstance call and kept from then on. Activities stay as keys in the
     * two maps below until removeNoteSheet or removeInfoSheet is called for them.
     */
    private static LockHelperManager lockHelperManager;
    private LockNotesManager lockNotesManager;
    private HashMap<Activity, LockInfoSheet> infoActivities;
    private HashMap<Activity, LockNoteSheet> noteActivities;
    private List<SheetCallbacks> subscribers;
    private PhotoHelper photoHelper;
    private Handler handler;

    private LockHelperManager() {
        infoActivities = new HashMap<>();
        noteActivities = new HashMap<>();
        subscribers = new ArrayList<>();
        photoHelper = new PhotoHelper();
        handler = new Handler();
        // A Handler made without a Looper is bound to the calling thread's Looper, so the first
        // getInstance call must come from a thread that has one. The first check runs after 5000
        // ms, then every 500 ms.
        handler.postDelayed(waitForNotesManager, 5000);
    }

    public static LockHelperManager getInstance() {
        if(lockHelperManager == null) {
            lockHelperManager = new LockHelperManager();
        }
        return lockHelperManager;
    }

    /**
     * Any activity which requires the bottom sheets to be shown will attach it's activity
     * to the SheetCallbacks so that it can be informed when the lock note is uploaded or when it's state
     * has changed (collapsed / expanded)
     */
    public void attachNoteUploadCallbacks(SheetCallbacks callbacks) {
        // Duplicates are ignored, so each subscriber gets one callback per event.
        if (!subscribers.contains(callbacks)) {
            subscribers.add(callbacks);
        }
    }

    /**
     * Detaches the subscriber from the SheetCallbacks
     */
    public void detachNoteUploadCallbacks(SheetCallbacks callbacks) {
        // Removing a subscriber that is not attached does nothing.
        if (subscribers.contains(callbacks)) {
            subscribers.remove(callbacks);
        }
    }

    /**
     * If the lock note and info sheets are not tracking the activity they'll create a new helper
     * for them
     */
    public void initInfoSheet(Activity activity) {
        // Repeat calls for the same activity keep the existing sheet, so this manager subscribes
        // to each sheet only once.
        if (!infoActivities.containsKey(activity)) {
            Logger.debug(this, "Creating a new info helper and attaching to info sheet states for activity : %s", activity);
            infoActivities.put(activity, new LockInfoSheet());
            // Subscribing here is what turns sheet hide and expand events into SheetCallbacks
            // notifications.
            infoActivities.get(activity).attachSheetSubscriber(this);
        }
    }
    public void initNoteSheet(Activity activity) {
        if (!noteActivities.containsKey(activity)) {
            Logger.debug(this, "Creating a new note helper and attaching to note sheet states for activity : %s", activity);
            noteActivities.put(activity, new LockNoteSheet());
            noteActivities.get(activity).attachSheetSubscriber(this);
        }
    }

    /**
     * Whenever a bottom sheet is shown by the user's click, we'll check to see if we already have a sheet
     * for the activity. If we do then we populate and show it, notify our subscriber's and if
     * the lock note sheet is up, we'll remove it so there's only one tracking added per activity.
     */
    public void showLockNote(Activity activity, Lock lock) {
        // An untracked activity makes this a no-op, so initNoteSheet must be called for the
        // activity first.
        if ( !noteActivities.containsKey(activity) ) {
            Logger.debug(this,"Trying to show the lock note sheet when we're not tracking the activity");
            return;
        }

        /** we don't show the note sheet and info sheet at the same time **/
        if ( infoActivities.containsKey(activity) && infoActivities.get(activity).isSheetVisible() ) {
            infoActivities.get(activity).hide();
            notifySheetHidden();
        }

        /** pressing again while the note sheet is up hides it **/
        if ( noteActivities.get(activity).isSheetVisible() ) {
            noteActivities.get(activity).hide();
            notifySheetHidden();
        }
        else {
            if (infoActivities.containsKey(activity)) {
                if (infoActivities.get(activity).isSheetVisible()) {
                    infoActivities.get(activity).hide();
                    notifySheetHidden();
                }
                Logger.debug(this, "User wants to add a note in %s activity", activity);
                // Show the sheet first, then notify, so subscribers see it already up.
                noteActivities.get(activity).show(activity, lock);
                notifySheetShown();
            }
        }

    }
    /**
     * This mirrors showLockNote with the roles swapped. initInfoSheet must be called for the
     * activity first.
     */
    public void showLockInfo(Activity activity, Lock lock) {
        if ( !infoActivities.containsKey(activity) ) {
            Logger.debug(this,"Trying to show the lock info sheet when we're not tracking the activity");
            return;
        }

        if ( noteActivities.containsKey(activity) && noteActivities.get(activity).isSheetVisible() ) {
            noteActivities.get(activity).hide();
            notifySheetHidden();
        }
        if ( infoActivities.get(activity).isSheetVisible() ) {
            infoActivities.get(activity).hide();
            notifySheetHidden();
        }
        else {
            if (noteActivities.containsKey(activity)) {
                if (noteActivities.get(activity).isSheetVisible()) {
                    noteActivities.get(activity).hide();
                    notifySheetHidden();
                }
                Logger.debug(this, "User wants to view lock info in %s activity", activity);
                infoActivities.get(activity).show(activity, lock);
                notifySheetShown();
            }
        }
    }

    /**
     * This drops the sheet without hiding it. Call it when the activity goes away so the map stops
     * holding it.
     */
    public void removeNoteSheet(Activity activity) {
        if ( noteActivities.containsKey(activity) ) {
            noteActivities.remove(activity);
        }
    }
    public void removeInfoSheet(Activity activity) {
        if ( infoActivities.containsKey(activity) ) {
            infoActivities.remove(activity);
        }
    }

    /**
     * This allows another location to show and hide the bottom sheets.
     */
    public void toggleLockInfoSheet(Activity activity, Lock lock, boolean showSheet) {
        // The activity must already be tracked. Unlike showLockInfo, the show path here sends no
        // notifySheetShown; only the hide path notifies subscribers.
        Logger.debug(this,"Toggling info sheet in activity %s to : %s", activity, showSheet);
        if (showSheet) {
            infoActivities.get(activity).show(activity, lock);
        }
        else {
            infoActivities.get(activity).hide();
            notifySheetHidden();
        }
    }
    public void toggleLockNoteSheet(Activity activity, Lock lock, boolean showSheet) {
        Logger.debug(this,"Toggling note sheet in activity %s to : %s", activity, showSheet);
        if (showSheet) {
            noteActivities.get(activity).show(activity, lock);
        }
        else {
            noteActivities.get(activity).hide();
            notifySheetHidden();
        }
    }

    /**
     * Returns false for a null or untracked activity.
     */
    public boolean isLockInfoShowing(Activity activity) {
        if (activity == null) {
            Logger.error(this, "Activity was null when checking to see if the camera was launched");
            return false;
        }

        if ( !infoActivities.containsKey(activity) ) {
            Logger.debug(this, "lockNoteHelperActivities does not contain the activity : %s", activity);
            return false;
        }
        return infoActivities.get(activity).isSheetVisible();
    }

    public boolean isLockNoteShowing(Activity activity) {
        if (activity == null) {
            Logger.error(this, "Activity was null when checking to see if the camera was launched");
            return false;
        }

        if ( !noteActivities.containsKey(activity) ) {
            Logger.debug(this, "lockNoteHelperActivities does not contain the activity : %s", activity);
            return false;
        }
        return noteActivities.get(activity).isSheetVisible();
    }

    /**
     * Notifies the user's note sheet of a state change from a taken picture, selected picture, or camera app launched
     */
    public void notifyPictureTaken(Activity activity) {
        if (activity == null) {
            Logger.error(this, "Activity was null when checking to see if the camera was launched");
            return;
        }
        else {
            if ( !noteActivities.containsKey(activity) ) {
                Logger.debug(this, "lockNoteHelperActivities does not contain the activity : %s", activity);
                return;
            }
        }

        // The note sheet stays up after the camera returns, so subscribers are told it is shown.
        noteActivities.get(activity).notifyPictureTaken();
        notifySheetShown();
    }
    /**
     * The activity must be tracked. If decoding fails or there is no data, a null picture is
     * passed on and the note sheet falls back to resetPicture.
     */
    public void notifyPictureSelected(Activity activity, Intent data) {
        String picturePath = null;
        Bitmap selectedPicture = null;

        if (data != null) {
            try {
                if(data.getData() != null) {
                    // BitmapFactory.decodeStream returns null when the stream cannot be decoded;
                    // that null is passed on unchanged.
                    selectedPicture = BitmapFactory.decodeStream(activity.getContentResolver().openInputStream(data.getData()));
                    Logger.debug(this, "Created bitmap after user took picture for note");
                }
            } catch (FileNotFoundException e) {
                Logger.error(this, "Failed to find user selected picture: %s", e.getMessage());
            }
            picturePath = photoHelper.getFileNameFromIntent(activity, data);
        }
        else {
            Logger.debug(this, "Data was null when user selected a picture");
        }

        noteActivities.get(activity).notifyPictureSelected(selectedPicture, picturePath);
        notifySheetShown();
    }

    /**
     * Returns false for an untracked activity.
     */
    public boolean isKeyboardVisible(Activity activity) {
        return noteActivities.containsKey(activity) && noteActivities.get(activity).isKeyBoardVisible();
    }
    public void showKeyboard(Activity activity) {
        if ( noteActivities.containsKey(activity) ) {
            noteActivities.get(activity).showSoftKeyboard(activity, 500);
        }
    }

    /**
     * Polls until the Teleporte service provides the lock notes manager, then attaches to it
     */
    private Runnable waitForNotesManager = new Runnable() {
        @Override
        public void run() {
            // The Teleporte service may not have created the notes manager yet, so this keeps
            // polling until it exists. removeCallbacks drops any other pending post of this
            // runnable, so attaching happens once.
            if ( Teleporte.getInstance().getLockNotesManager() != null ) {
                handler.removeCallbacks(this);
                lockNotesManager = Teleporte.getInstance().getLockNotesManager();
                // Attach before curateNotes so this manager is already subscribed when curation
                // starts.
                attachToLockNotesManager();
                lockNotesManager.curateNotes();
            }
            else {
                handler.postDelayed(this, 500);
            }
        }
    };

    /**
     * Subscribes to the note upload states held in the lock notes manager
     */
    private void attachToLockNotesManager() {
        lockNotesManager.attachNoteStateCallbacks(this);
    }

    /**
     * When notes are uploaded successfully, subscribers are notified and the pictures deleted
     */
    @Override
    public void noteUploaded() {
        // Subscribers are notified before the pictures are deleted. Pictures are deleted after
        // both success and failure, so none remain after an attempt.
        for(SheetCallbacks callback : subscribers) {
            callback.noteUploaded();
        }
        photoHelper.deletePictures();
    }

    /**
     * If uploading notes failed, subscribers are notified here and the reason for failure
     */
    @Override
    public void noteUploadFailed(LockNotesManager.NoteStatus status, LockNote note) {
        for(SheetCallbacks callback : subscribers) {
            callback.noteUploadFailed(status, note);
        }
        photoHelper.deletePictures();
    }

    /**
     * Notifies subscribers when sheets are shown
     */
    public void notifySheetShown() {
        for(SheetCallbacks callback : subscribers) {
            callback.notifySheetShown();
        }
    }

    /**
     * Used to notify subscribers when a sheet is hidden, either by activity state change or by user input
     */
    public void notifySheetHidden() {
        for(SheetCallbacks callback : subscribers) {
            callback.notifySheetHidden();
        }
    }

    /**
     * When sheets are hidden or expanded, the lock helper manager will notify all of their subscribers
     */
    @Override
    public void sheetHidden(Activity activity, int layoutId) {
        // The activity and layoutId are ignored, so a sheet changing in any activity is reported to
        // every subscriber.
        notifySheetHidden();
    }
    @Override
    public void sheetExpanded(Activity activity, int layoutId) {
        notifySheetShown();
    }

    /**
     * The Lock Helper Manager's subscribers can attach to know when notes have been submitted and uploaded and
     * when the sheets are shown
     */
    public interface SheetCallbacks {
        public void notifySheetShown(); // when they get shown
        public void noteUploadFailed(LockNotesManager.NoteStatus status, LockNote note);
        public void noteUploaded();
        public void notifySheetHidden(); // when they get hidden
    }
}

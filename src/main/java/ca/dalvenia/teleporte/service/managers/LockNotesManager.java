/*
 * Queues lock notes carrying a photo and uploads them one at a time, each to the server of the
 * membership the note belongs to. submitNotes builds a note, writes it to persistence and to the
 * in-memory list, and sends it. Each reply, success or failure, calls processNoteQueue, which
 * sends the note after it in allNotes, so the list drains in order as a chain of callbacks. init
 * must run before submitNotes, since it sets the work session manager that submitNotes uses.
 * Registered LockNotesStates listeners hear of each upload and each failure.
 */
package ca.dalvenia.teleporte.service.managers;

import ca.dalvenia.teleporte.service.LockNote;
import ca.dalvenia.teleporte.service.TwsAccount;
import ca.dalvenia.teleporte.service.TwsMembership;
import ca.dalvenia.teleporte.service.User;
import ca.dalvenia.teleporte.service.interfaces.ResourceManager;
import ca.dalvenia.teleporte.service.locks.Lock;
import ca.dalvenia.teleporte.service.lockstasy.requests.LockNotesRequest;
import ca.dalvenia.teleporte.service.lockstasy.requests.RequestFactory;
import ca.dalvenia.teleporte.service.persistence.Persistence;
import ca.dalvenia.teleporte.service.persistence.PersistenceException;
import ca.dalvenia.teleporte.service.utils.Logger;
import ca.dalvenia.teleporte.service.utils.Utilities;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

public class LockNotesManager implements ResourceManager {
    private LocationManager locationManager;
    private RealTimeClockManager rtcManager;

    /**
     * Counts successful uploads in the current chain; processNoteQueue resets it to 0 when the
     * chain reaches the end of the list.
     */
    private int uploadedNoteCount;
    private WorkSessionManager workSessionManager;

    private RequestFactory requestFactory;
    private Persistence persistence;
    private User user;
    /**
     * Notes waiting for upload, in load and submission order; that order decides which note
     * processNoteQueue sends next.
     */
    private final List<LockNote> allNotes;
    /**
     * Not synchronized; attachNoteStateCallbacks keeps out entries that are equal to one already
     * present.
     */
    private ArrayList<LockNotesStates> noteStates;
    private String locksmithUuid;

    LockNotesManager(RequestFactory requestFactory, Persistence persistence, User user, String locksmithUuid) {
        this.requestFactory = requestFactory;
        this.persistence = persistence;
        this.user = user;
        this.allNotes = Collections.synchronizedList(new ArrayList<LockNote>());
        this.noteStates = new ArrayList<>();
        this.locksmithUuid = locksmithUuid;
    }

    /**
     * Sets the work session manager before the account check. With a null account it returns
     * early, leaving location and clock managers null and loading no notes.
     */
    public void init(LocationManager locationManager, WorkSessionManager workSessionManager, RealTimeClockManager rtcManager) {
        TwsAccount twsAccount = user.getTwsAccount();
        this.workSessionManager = workSessionManager;
        if (twsAccount == null) {
            Logger.error(this, "Cannot init LockNotesManager. Null account");
            return;
        } else {
            this.locationManager = locationManager;
            this.rtcManager = rtcManager;
        }

        try {
            // Runs before loadNotes so the list is read after pruning; a failed prune is only
            // logged and loading still goes ahead.
            persistence.pruneLockNotes(twsAccount.getTwsMembershipIds());
        } catch (PersistenceException e) {
            Logger.error(this, "Failed to prune lock notes");
        }
        allNotes.addAll(loadNotes());
    }

    public void attachNoteStateCallbacks (LockNotesStates state) {
        if (!noteStates.contains(state)) {
            Logger.debug(this, "Attaching lock note state %s to list of callbacks", state);
            noteStates.add(state);
        }
    }

    /**
     * Returns an empty list when persistence fails, so init never appends null.
     */
    private List<LockNote> loadNotes() {
        List<LockNote> notes;

        try {
            notes = persistence.getAllLockNotes();
        }
        catch (PersistenceException e) {
            Logger.error(this, "Failed to load lock notes from persistence");
            notes = new ArrayList<>();
        }

        return notes;
    }

    /**
     * Starts the chain with the first note only; later notes are sent one by one from
     * processNoteQueue as replies arrive.
     */
    public void curateNotes () {
        TwsAccount twsAccount = user.getTwsAccount();

        if (twsAccount == null) {
            Logger.debug (this, "TWS Account is null when curating notes");
            return;
        } else {
            Logger.debug (this, "Found %d tws memberships when curating notes", twsAccount.getTwsMemberships().size());
        }

        if (!allNotes.isEmpty()) {
            Logger.debug(this, "Curating first note in allNotes");
            curateNotes(allNotes.get(0));
        } else {
            Logger.debug (this, "No lock notes to curate");
        }
    }

    private void curateNotes (LockNote note) {
        Logger.debug(this, "Looping through tws memberships to find account pertaining to user id: %s", note.getTwsMembershipId() );
        // If no membership id matches, nothing is sent, no reply callback fires, and the chain
        // stops at this note.
        for (TwsMembership membership : user.getTwsAccount().getTwsMemberships()) {
            if (membershipIdsMatch(membership, note)) {
                Logger.debug(this, "Sending lock note for tws member %s to tenant %s", membership.getId(), membership.getTenantServerAlias());
                sendNoteRequest(note, membership);
                break;
            } else {
                Logger.verbose(this, "Lock note does not match tws membership");
            }
        }
    }

    private boolean membershipIdsMatch(TwsMembership membership, LockNote note) {
        return note.getTwsMembershipId().equalsIgnoreCase(membership.getId());
    }

    /**
     * The photo, membership and maintenance checks run in that order, and any failing check logs
     * and returns before anything is stored or sent.
     */
    public void submitNotes(final Lock lock, String message, String photo) {
        if (photo == null) {
            Logger.error(this, "Bitmap to send to the server was null");
            return;
        }

        if (lock.getTwsMembership() == null) {
            Logger.error(this, "Unable to send lock note with no TwsMembership for lock %s", lock.getLoggingIdentifier());
            return;
        }

        if (lock.getTwsMembership().inMaintenance()) {
            Logger.error(this, "Membership %s is in maintenance", lock.getTwsMembership().getTenantName());
            return;
        }

        Logger.debug(this, "Building a lock note for lock %s", lock.getLoggingIdentifier());

        LockNote.Builder builder = new LockNote.Builder();
        builder.setUuid(UUID.randomUUID().toString());
        builder.setTwsMembershipId(lock.getTwsMembership().getId());
        builder.setUserId(lock.getTwsMembership().getTenantUserId());
        builder.setHardwareId(lock.getHardwareId());
        builder.setLocksmithUuid(locksmithUuid);
        builder.setLocation(getLocation());
        builder.setMessage(message);
        builder.setPhoto(photo);
        builder.setLockName(lock.getName());
        // Starts at 0, so handleError's first increment already reaches the limit of 1.
        builder.setSupportTicketAttempts(0);
        builder.setTakenAt(getTime());

        final LockNote note = builder.build();

        workSessionManager.decorateEvent(note);

        Logger.debug(this, "Sending lock note to server for lock %s", lock.getLoggingIdentifier());

        // Stored before sending, so the note stays in persistence until a reply removes it.
        storeLockNote(note);
        sendNoteRequest(note, lock.getTwsMembership());
    }

    private void sendNoteRequest(final LockNote note, final TwsMembership twsMembership) {
        // The cast relies on the factory returning a LockNotesRequest for the NOTES type.
        LockNotesRequest request = (LockNotesRequest) requestFactory.create(RequestFactory.Type.NOTES, twsMembership);

        // Attempt at handling a response from Volley
        request.submitLockNotes(note, new LockNotesRequest.ReplyHandler() {
            @Override
            public void onNotesUploaded(JSONObject response) {
                Logger.debug(this, "Successfully uploaded lock note: %s", note.toDebugString());
                uploadedNoteCount++;
                notifyUploaded();
                // Runs before removeLockNote so indexOf still finds the note: with A, B, C and B
                // uploaded, index 1 gives C. After removal, indexOf would return -1 and the chain
                // would restart at A.
                processNoteQueue(note);
                removeLockNote(note);

                Logger.debug(this, "Remaining notes to send to server : %d", allNotes.size());
            }

            @Override
            public void onNotesUploadedFail(VolleyError error) {
                Logger.error(this, "Failed to upload lock note: %s", note.toDebugString());
                Logger.debug(this, "Total queue size: %d", allNotes.size());
                // The next note is queued before handleError, which may remove this one from the
                // list.
                processNoteQueue(note);
                handleError(error, note);
            }
        });
    }

    /**
     * Sends the note after the given one. For a three-note list, a note at index 2 gives nextItem
     * 3, which is not below 3, so the chain ends. A note no longer in the list gives index -1, so
     * nextItem 0 sends the first note.
     */
    private void processNoteQueue(LockNote note) {
        int nextItem = allNotes.indexOf(note) + 1;
        Logger.debug(this, "Next note index to upload: %d", nextItem);
        Logger.debug(this, "Total queue size: %d", allNotes.size());
        if (nextItem < allNotes.size()) {
            LockNote nextNote = allNotes.get(nextItem);
            Logger.debug(this, "Processing next note in queue: %s", nextNote.toDebugString());
            curateNotes(nextNote);
        }
        else {
            Logger.debug (this, "No more notes to process, end of queue");
            uploadedNoteCount = 0;
        }
    }

    /**
     * Only errors carrying a network response raise the attempt count and persist it. A null
     * response yields NETWORK_ERROR, and the note stays in the list and in storage for a later
     * curateNotes pass.
     */
    private void handleError (VolleyError error, LockNote note) {
        NoteStatus status;

        NetworkResponse networkResponse = error.networkResponse;

        if (networkResponse != null) {
            int statusCode = networkResponse.statusCode;

            updateSupportTicketAttempts(note);
            updateLockNoteInPersistence(note);

            // A new note goes from 0 to 1 attempts here, so any failure with a response removes it
            // and reports REACHED_MAXIMUM_SENDS. The status-code mapping applies only to a note
            // whose count stays below 1 after the increment.
            if (note.getSupportTicketAttempts() >= 1) {
                Logger.debug(this, "Attempting sending this note %d times, not sending any more times. Removing from storage and informing user");
                removeLockNote(note);
                status = NoteStatus.REACHED_MAXIMUM_SENDS;
            } else {
                // 400 maps to REQUEST_ERROR, 422 to NOTE_NOT_CREATED, and any other code to
                // DEFAULT_ERROR.
                switch (statusCode) {
                    case 400:
                        Logger.error (this, "Received a 400 bad request");
                        status = NoteStatus.REQUEST_ERROR;
                        break;
                    case 422:
                        Logger.error (this, "Received a 422 note note created error");
                        status = NoteStatus.NOTE_NOT_CREATED;
                        break;
                    default:
                        Logger.error(this, "Received a response code of %d", statusCode);
                        status = NoteStatus.DEFAULT_ERROR;
                        break;
                }
            }
        } else {
            Logger.warn(this, "The network response was null in the volley error, unable to parse");
            status = NoteStatus.NETWORK_ERROR;
        }
        // Each branch sets exactly one status, so every failure notifies the listeners once.
        notifyUploadFailed(status, note);
    }

    private void updateSupportTicketAttempts(LockNote note) {
        int attempts = note.getSupportTicketAttempts() + 1;
        note.setSupportTicketAttempts(attempts);
    }

    private void updateLockNoteInPersistence(LockNote note) {
        Logger.debug(this, "Updating lock note in persistence");
        try {
            persistence.updateLockNote(note);
        } catch (PersistenceException e) {
            Logger.error(this, "Failed to update lock note in persistence : %s", e.getMessage());
        }
    }

    /**
     * The persistence write is skipped when the uuid is already in the list, but the list add runs
     * either way. Notes from submitNotes carry a fresh random uuid, so they are always written.
     */
    private void storeLockNote(LockNote note) {
        if (!isNoteExisting(note)) {
            Logger.debug(this, "Adding lock note to local cache");
            try {
                persistence.storeLockNote(note);
            }
            catch (PersistenceException e) {
                Logger.error(this, "Failed to store lock note in persistence : %s", e.getMessage());
            }
        }
        allNotes.add(note);
    }

    private boolean isNoteExisting(LockNote note) {
        // Iterating a synchronizedList requires locking it by hand; the wrapper only guards single
        // calls.
        synchronized (allNotes) {
            for (LockNote storedNote : allNotes) {
                if (note.getUuid().equalsIgnoreCase(storedNote.getUuid())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The note is removed from the list even when the persistence delete fails.
     */
    private void removeLockNote(LockNote note) {
        Logger.debug(this, "Removing note from persistence and cache: %s", note.toDebugString());
        try {
            persistence.removeLockNote(note);
        }
        catch (PersistenceException e) {
            Logger.error(this, "Failed to remove lock note from persistence : %s", e.getMessage());
        }
        allNotes.remove(note);
    }

    /**
     * Returns null when there is no location manager or no current fix, and submitNotes stores
     * that null as the note's location.
     */
    private String getLocation() {
        if (locationManager != null) {
            if (locationManager.getCurrentLocation() != null) {
                return Utilities.getLocation(locationManager.getCurrentLocation());
            } else {
                Logger.debug(this, "No location currently available");
            }
        } else {
            Logger.debug(this, "Location manager was null, unable to determine location");
        }
        return null;
    }

    /**
     * Prefers the real-time clock and falls back to the device clock, both in milliseconds since
     * the epoch.
     */
    public long getTime() {
        if (rtcManager == null || rtcManager.getRealTimeClock() == null) {
            Logger.error (this, "Unable to provide time for work session as either the rtcManager or rtClock was null");

            Logger.debug(this, "rtcManager was null? : %s", rtcManager == null);
            if (rtcManager != null) {
                Logger.debug(this, "rtClock was null? : %s", (rtcManager.getRealTimeClock() == null));
            }

            return new Date().getTime();
        }
        else {
            return rtcManager.getRealTimeClock().getCurrentTime().getTime();
        }
    }

    public int uploadedNoteCount() {
        return uploadedNoteCount;
    }

    /**
     * Returns the live synchronized list, not a copy, so callers that iterate it must lock it.
     */
    public List<LockNote> getAllNotes() { return allNotes; }

    /**
     * Clears the in-memory list even when removing the notes from persistence fails.
     */
    public void destroyAllNotes() {
        try {
            persistence.removeAllLockNotes();
        } catch (PersistenceException e) {
            Logger.error(this, "Failed to remove all lock notes from persistence");
        }
        allNotes.clear();
        Logger.debug (this, "Removed all lock notes from cache");
    }

    private void notifyUploaded() {
        for (LockNotesStates noteState : noteStates) {
            noteState.noteUploaded();
        }
    }

    private void notifyUploadFailed(NoteStatus status, LockNote note) {
        for (LockNotesStates noteState : noteStates) {
            noteState.noteUploadFailed(status, note);
        }
    }

    /**
     * Failure reasons passed to noteUploadFailed, chosen in handleError.
     */
    public enum NoteStatus {
        REQUEST_ERROR,
        NOTE_NOT_CREATED,
        DEFAULT_ERROR,
        NETWORK_ERROR,
        REACHED_MAXIMUM_SENDS
    }

    /**
     * Listener interface for upload results: noteUploaded fires after each successful upload, and
     * noteUploadFailed fires once per failed upload.
     */
    public interface LockNotesStates {
        void noteUploaded();
        void noteUploadFailed(NoteStatus status, LockNote note);
    }
}

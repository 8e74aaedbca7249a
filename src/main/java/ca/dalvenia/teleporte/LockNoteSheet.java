/*
 * Lets the user write a note about a lock, attach a camera or gallery picture, and submit both.
 * show binds the activity and lock, clears old data, looks up the views and wires listeners. From
 * then on the text watcher and the picture methods keep the submit button enabled whenever there
 * is note text or a picture. Picture results arrive from outside through notifyPictureTaken and
 * notifyPictureSelected, which use the activity and views bound by show, so show must run first.
 * Submitting encodes the picture, hides the sheet, and passes note and image to the Teleporte lock
 * notes manager one second later.
 */
package ca.dalvenia.teleporte;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import ca.dalvenia.teleporte.photoUtils.PhotoHelper;
import ca.dalvenia.teleporte.service.Teleporte;
import ca.dalvenia.teleporte.service.locks.Lock;
import ca.dalvenia.teleporte.service.utils.Logger;

import java.io.File;
import java.util.Arrays;

/**
 * Creates and handles the expansion and showing of a persistent bottom sheet in which the user writes a note
 * about a lock and may attach a picture to it.
 */
public class LockNoteSheet extends LockSheet implements View.OnClickListener {

    private PhotoHelper photoHelper;
    private Lock lock;
    private Activity activity;
    private TextView characterCount;
    private Button btnAddPicture, btnSubmitNotes;
    private EditText editNote;
    /**
     * Raw note text as typed, untrimmed; it becomes "-" when blank at submit time.
     */
    private String userNotes;
    private ImageView userPicture, removePicture;
    /**
     * The attached picture; while it is non-null, submit stays enabled even if there is no text.
     */
    private Bitmap bitmap;
    private boolean sheetVisible;

    LockNoteSheet() {
        super();
        photoHelper = new PhotoHelper();
        sheetVisible = false;
    }

    public boolean isSheetVisible() {
        return sheetVisible;
    }

    @SuppressLint("ClickableViewAccessibility")
    public void show(Activity activity, Lock lock) {
        this.activity = activity;
        this.lock = lock;
        // Runs before the views are looked up again, so it clears whatever the previous show left
        // behind; its null checks cover the very first show, when no views are bound yet.
        clearSheetData();
        show(activity, R.layout.sheet_lock_notes, R.id.lock_notes_sheet, R.id.noteCollapseSheet);
        characterCount = (TextView) view.findViewById(R.id.tvLockNotesCharCount);
        btnAddPicture = (Button) view.findViewById(R.id.btnAttachPicture);
        btnSubmitNotes = (Button) view.findViewById(R.id.btnSaveNotes);
        editNote = (EditText) view.findViewById(R.id.edNotes);
        userPicture = (ImageView) view.findViewById(R.id.imgAttachedPicture);
        removePicture = (ImageView) view.findViewById(R.id.imgRemovePicture);

        userPicture.setBackgroundResource(R.drawable.ic_camera);
        userPicture.setOnClickListener(this);
        removePicture.setOnClickListener(this);
        toggleRemovePictureIcon(false);
        characterCount.setText(activity.getString(R.string.lock_notes_char_count, "0"));
        btnAddPicture.setOnClickListener(this);
        btnSubmitNotes.setEnabled(false);
        btnSubmitNotes.setOnClickListener(this);
        editNote.addTextChangedListener(formWatcher);
        editNote.setHint(activity.getString(R.string.notes_hint, lock.getName()));
        // Marks the keyboard as wanted so the picture callbacks reopen it after the camera or
        // gallery returns; returning false lets the EditText handle the touch as usual.
        editNote.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent e) {
                keyBoardVisible = true;
                editNote.requestFocus();
                return false;
            }
        });
        // Submit starts disabled, so this placeholder is only sent if text or a picture later
        // enables the button.
        userNotes = "-";
    }

    @Override
    public void onClick(View v) {

        if (v == btnAddPicture) { // launches the camera Intent
            takePicture(activity);
        } else if (v == btnSubmitNotes) { // submit the note and picture

            // A picture-only submission sends "-" as its note, for example when the text is "   ".
            userNotes = (userNotes.trim().isEmpty()) ? "-" : userNotes;
            // The photo directory path goes to the encoder, or null when PhotoHelper has no
            // directory.
            String path = (photoHelper.getPhotoDirectory() != null) ? photoHelper.getPhotoDirectory().getPath() : null;
            sendNotes(lock, userNotes, bitmap, path);
            hide();
            bitmap = null;

        } else if (v == userPicture) { // when the users picture has been taken, allow taking a new picture
            takePicture(activity);
        } else if (v == removePicture) {
            // The bitmap is nulled before resetPicture so that it shows the camera placeholder
            // instead of restoring the picture.
            bitmap = null;
            clearImage();
            resetPicture();
            // With the picture gone, submit stays enabled only if some non-blank text remains.
            if (userNotes == null || userNotes.trim().isEmpty()) {
                btnSubmitNotes.setEnabled(false);
            } else {
                btnSubmitNotes.setEnabled(true);
            }
        }
    }

    /**
     * Keeps the character count, the note text and the submit button state in sync with the edit text
     **/
    private TextWatcher formWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Emptiness and the count use trimmed text, while userNotes keeps the untrimmed text:
            // typing "  hi " shows a count of 2 and stores "  hi ".
            String text = editNote.getText().toString().trim();
            if (text.length() > 0) {
                characterCount.setText(activity.getString(R.string.lock_notes_char_count, String.valueOf(text.length())));
                userNotes = editNote.getText().toString();
                btnSubmitNotes.setEnabled(true);
            } else {
                userNotes = "";
                // When the text empties, the cursor goes back to the start and the field shrinks
                // to one line.
                editNote.setSelection(0);
                editNote.setLines(1);
                characterCount.setText(activity.getString(R.string.lock_notes_char_count, String.valueOf(0)));
                // Clearing the text disables submit only when no picture is attached.
                if (bitmap == null) {
                    btnSubmitNotes.setEnabled(false);
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    @Override
    public void hide() {
        // Does the same cleanup as the hidden callback, and hides the keyboard with no delay.
        sheetVisible = false;
        clearSheetData();
        hideSoftKeyboard(activity, 0);
        super.hide();
    }

    /**
     * Check to ensure that the picture is created successfully, if not move on with life
     **/
    public void notifyPictureTaken() {
        setCameraLaunched(false);
        boolean resetPicture = false;
        // Reads the file that PhotoHelper's camera capture wrote; the media scan broadcast adds it
        // to the device's media store.
        File file = new File(photoHelper.getPhotoPathAndName());
        if (file.exists()) {
            activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
            bitmap = photoHelper.getImageFromFile(file);

            if (bitmap != null) {
                clearImage();
                // The decoded picture is rotated by PhotoHelper before it is displayed and kept
                // for submission.
                bitmap = photoHelper.rotateBitmap(bitmap);
                setUserPicture(bitmap);
            } else {
                Logger.warn(this, "Bitmap was null when creating from picture file %s", file.getAbsolutePath());
                resetPicture = true;
            }
        } else {
            Logger.warn(this, "Failed to find the picture file for the users note picture");
            resetPicture = true;
        }

        // After a failed decode, bitmap is null and the camera placeholder returns. If the file is
        // missing, bitmap is untouched, so any earlier picture is shown again.
        if (resetPicture) {
            resetPicture();
        }

        // Reopens the keyboard after 500 ms if the user had it open before the camera launched.
        if (keyBoardVisible) {
            showSoftKeyboard(activity, 500);
        }
    }

    /**
     * Shows a picture selected by the user; without a picture or a file name the picture is reset
     **/
    public void notifyPictureSelected(Bitmap pictureSelected, String path) {

        // If either the picture or its file name is missing, resetPicture keeps or restores any
        // picture attached earlier.
        if (pictureSelected == null || path == null) {
            resetPicture();
        } else {
            // The file name is joined to the photo directory, so "a.jpg" becomes the directory
            // path, a separator, then "a.jpg"; rotateBitmap receives this full path along with the
            // picture.
            path = photoHelper.getPhotoDirectory().getPath() + File.separator + path;
            bitmap = photoHelper.rotateBitmap(pictureSelected, path);
            setUserPicture(bitmap);
        }

        if (keyBoardVisible) {
            showSoftKeyboard(activity, 500);
        }
    }

    /**
     * Clears the attached picture and the note text
     **/
    private void clearSheetData() {
        bitmap = null;
        clearImage();
        if (editNote != null) {
            editNote.setText("");
        }
        if (btnAddPicture != null) {
            btnAddPicture.setText(R.string.lock_notes_picture);
        }
    }

    /**
     * Clears the view first, then shows the remove icon, hides the add button and enables submit;
     * nothing happens until show has bound the views.
     */
    private void setUserPicture(Bitmap picture) {
        clearImage();
        if (userPicture != null) {
            toggleRemovePictureIcon(true);
            toggleAddImageButton(false);
            userPicture.setImageBitmap(picture);
            btnSubmitNotes.setEnabled(true);
        }
    }

    private void clearImage() {
        if (userPicture != null) {
            toggleRemovePictureIcon(false);
            toggleAddImageButton(true);
            // Resource id 0 removes both the image and the background, leaving the slot empty.
            userPicture.setImageResource(0);
            userPicture.setBackgroundResource(0);
        }
    }

    /**
     * Restores the view to match bitmap: the camera placeholder and the add button when there is
     * no picture, or the current picture otherwise.
     */
    private void resetPicture() {
        if (bitmap == null) {
            toggleRemovePictureIcon(false);
            toggleAddImageButton(true);
            userPicture.setBackgroundResource(R.drawable.ic_camera);
            btnAddPicture.setText(R.string.lock_notes_picture);
        } else {
            setUserPicture(bitmap);
        }
    }

    private void toggleAddImageButton(boolean isVisible) {
        if (isVisible) {
            btnAddPicture.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the button's layout space, so the surrounding views do not shift
            // when it is hidden.
            btnAddPicture.setVisibility(View.INVISIBLE);
        }
    }

    private void toggleRemovePictureIcon(boolean isVisible) {
        if (isVisible) {
            removePicture.setVisibility(View.VISIBLE);
        } else {
            removePicture.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Submits the note and the encoded picture to the lock notes manager after a short delay
     */
    private void sendNotes(Lock lock, String notes, Bitmap photo, String photoLocation) {
        // When there is no photo, an empty string is sent as the image.
        final String encodedImage = (photo != null) ? photoHelper.encodeBitmap(photo, photoLocation) : "";
        final String userNotes = notes;
        final Lock userLock = lock;

        // The Handler posts to the calling thread's looper, so the submission runs one second
        // later on that thread, after the sheet has already been hidden.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Teleporte.getInstance().getLockNotesManager().submitNotes(userLock, userNotes, encodedImage);
            }
        }, 1000);
    }

    /**
     * Opens the camera once the camera service is ready; otherwise waits for the permission to be granted
     */
    private void takePicture(Activity activity) {
        // When the camera service is not ready, nothing is launched, and the user has to tap again
        // once permission is granted.
        if (Teleporte.getInstance().assertServicesReady(Arrays.asList(SystemService.Type.CAMERA), activity)) {
            setCameraLaunched(true);
            photoHelper.takePicture(activity);
        } else {
            Logger.debug(this, "Awaiting for camera permissions to be granted");
        }
    }

    @Override
    protected void notifySheetExpanded(Activity activity, int layoutId) {
        sheetVisible = true;
        // Opens the keyboard 500 ms after the sheet is expanded, whether it was expanded by show
        // or by a drag.
        showSoftKeyboard(activity, 500);
        super.notifySheetExpanded(activity, layoutId);
    }

    @Override
    protected void notifySheetHidden(Activity activity, int layoutId) {
        sheetVisible = false;
        // A sheet hidden by a drag or by the behavior is cleaned up the same way as one hidden
        // through hide.
        clearSheetData();
        hideSoftKeyboard(activity, 0);
        super.notifySheetHidden(activity, layoutId);
    }

    private void setCameraLaunched(boolean isLaunched) {

    }
}

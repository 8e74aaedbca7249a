/*
 * Runs one long flow for lock notes on the Front gate lock. A note with text and a photo is saved;
 * the backend must receive the message, the lock id and a non-empty photo, the upload sheet must
 * read "1 note uploaded", and the note_photos folder must be empty afterwards. The test then
 * records the thread of each upload sheet state change and waits for the sheet to hide, requiring
 * every change on the main looper thread. Finally, a photo attached on a sheet closed without
 * saving must not travel with the next note.
 */
package ca.dalvenia.teleporte.locks;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ca.dalvenia.teleporte.MainActivity;
import ca.dalvenia.teleporte.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LockNoteTest extends LockUpkeepSteps {

    @BeforeClass
    public static void backend() throws Exception {
        startBackend(SEED_UPKEEP);
    }

    @Test
    public void noteWithPhotoIsUploadedAndTheUploadSheetSaysSo() throws Exception {
        // Camera permission is granted up front so the attach button starts the capture intent.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        MainActivity main = startFocusedMain();
        discover(main, lock(4660));

        rowMenu(main, "Front gate", R.id.action_notes);
        EditText text = main.findViewById(R.id.edNotes);
        // Focus is set on the field as a user tap would set it.
        shadowOf(main).setCurrentFocus(text);   // the user taps it
        text.setText("Hinge squeaks");
        attachPhoto(main);

        elapse(5000);   // the app follows note uploads from 5 s after its start
        main.findViewById(R.id.btnSaveNotes).performClick();
        // Advances time past the save so the queued upload can run.
        elapse(1000);
        waitFor("note uploaded", () -> backend.notes().size() == 1);
        JsonObject note = backend.notes().get(0);
        assertEquals("Hinge squeaks", note.get("message").getAsString());
        assertEquals(4660, note.get("lock_id").getAsLong());
        assertFalse(note.get("photo").getAsString().isEmpty());
        waitFor("upload shown", () -> main.findViewById(R.id.tvNoteUploadSheetMessage) != null
                && ((TextView) main.findViewById(R.id.tvNoteUploadSheetMessage)).getText().toString().equals("1 note uploaded"));
        // The folder that held the captured photo must be empty once the note is uploaded.
        assertEquals("photos left after the upload", 0, new File(main.getFilesDir(), "note_photos").list().length);
        // The sheet hides itself five seconds later, its views touched on the main thread alone
        BottomSheetBehavior<?> uploadSheet = BottomSheetBehavior.from(main.findViewById(R.id.note_upload_sheet_layout));
        // A copy-on-write list takes appends from whichever thread fires the callback while the
        // test thread later iterates it.
        List<Thread> changedOn = new CopyOnWriteArrayList<>();
        uploadSheet.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(View sheet, int state) {
                changedOn.add(Thread.currentThread());
            }

            @Override
            public void onSlide(View sheet, float offset) {
            }
        });
        waitFor("upload sheet hidden", () -> uploadSheet.getState() == BottomSheetBehavior.STATE_HIDDEN);
        // If the sheet never changed state after the callback was added, the list is empty and the
        // loop checks nothing.
        for (Thread thread : changedOn)
            assertEquals("sheet changed on " + thread, Looper.getMainLooper().getThread(), thread);

        // A photo left on a sheet closed without saving is not sent with the next note
        rowMenu(main, "Front gate", R.id.action_notes);
        attachPhoto(main);
        // The second call closes the sheet with the photo still unsaved, and the third opens it
        // again for the new note.
        rowMenu(main, "Front gate", R.id.action_notes);
        rowMenu(main, "Front gate", R.id.action_notes);
        ((EditText) main.findViewById(R.id.edNotes)).setText("Latch oiled");
        main.findViewById(R.id.btnSaveNotes).performClick();
        elapse(1000);
        waitFor("second note uploaded", () -> backend.notes().size() == 2);
        JsonElement photo = backend.notes().get(1).get("photo");
        // Accepts an absent field, a JSON null or an empty string as "no photo".
        assertTrue(String.valueOf(photo), photo == null || photo.isJsonNull() || photo.getAsString().isEmpty());
    }

    /**
     * Stands in for the camera: it clicks attach, checks that an image-capture intent was started
     * for a result, and writes a 40×30 JPEG at quality 90 into note_photos under the output URI's
     * last path segment. The folder must already exist or FileOutputStream throws. The result is
     * delivered as RESULT_OK with no data, so the picture reaches the app only through the written
     * file.
     */
    private static void attachPhoto(MainActivity main) throws Exception {
        main.findViewById(R.id.btnAttachPicture).performClick();
        Intent camera = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (FileOutputStream photo = new FileOutputStream(new File(new File(main.getFilesDir(), "note_photos"), output.getLastPathSegment()))) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, photo);
        }
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK, null);
        idle();
    }
}

/*
 * Checks what the app shows about a known lock: the info sheet opened from the lock row's menu,
 * and the nickname edited on the lock screen. The nickname goes through the edit dialog and is
 * read back from the screen's label, and an empty name brings back the placeholder text.
 */
package ca.dalvenia.teleporte.locks;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import ca.dalvenia.teleporte.MainActivity;
import ca.dalvenia.teleporte.R;
import ca.dalvenia.teleporte.activities.LockActivity;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class LockInfoTest extends LockUpkeepSteps {

    @BeforeClass
    public static void backend() throws Exception {
        startBackend(SEED);
    }

    @Test
    public void rowMenuShowsTheLockInfoSheet() throws Exception {
        MainActivity main = startMain();
        discover(main, lock(4660));

        rowMenu(main, "Front gate", R.id.action_lock_info);

        // These values are the hardware id, configuration, firmware and site of lock 4660 in the
        // seed.
        assertEquals("1234", text(main, R.id.tvHardwareId));
        assertEquals("3", text(main, R.id.tvConfiguration));
        assertEquals("5.2", text(main, R.id.tvFirmware));
        assertEquals("Yard - gate", text(main, R.id.tvSiteId));
    }

    @Test
    public void nicknameIsSavedPerLockAndAnEmptyOneRemovesIt() throws Exception {
        MainActivity main = startMain();
        discover(main, lock(4660));
        tap(main, "Front gate");
        LockActivity screen = next(main, LockActivity.class);

        editNickname(screen, "Back door");
        // The label shows the saved nickname right after the dialog closes.
        assertEquals("Back door", text(screen, R.id.lblLockNickname));

        editNickname(screen, "");
        // With the nickname removed, the label falls back to the nickname placeholder string.
        assertEquals(screen.getString(R.string.nickname), text(screen, R.id.lblLockNickname));
    }

    /**
     * Opens the edit dialog from the nickname row, types the name, confirms, and idles so the
     * label is refreshed before the caller reads it.
     */
    private static void editNickname(LockActivity screen, String nickname) {
        screen.findViewById(R.id.layoutNickname).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edtEdit)).setText(nickname);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Reads a TextView's text by id from any activity.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}

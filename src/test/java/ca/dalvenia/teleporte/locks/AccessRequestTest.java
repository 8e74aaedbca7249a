/*
 * Tests access requests for locks the user holds no key for, using the upkeep seed and simulated
 * lock devices. The first test follows the request prompt into RequestKeyActivity and checks the
 * lock id and note that reach the backend. The second waits until the app sees the server's
 * pending request for a lock. It then checks that tapping the lock shows that request with the
 * send button disabled, and that a JSON round trip keeps the request's creation time.
 */
package ca.dalvenia.teleporte.locks;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonObject;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import ca.dalvenia.teleporte.MainActivity;
import ca.dalvenia.teleporte.R;
import ca.dalvenia.teleporte.activities.RequestKeyActivity;
import ca.dalvenia.teleporte.service.Teleporte;
import ca.dalvenia.teleporte.service.enums.AccessRequestStatus;
import ca.dalvenia.teleporte.service.lockstasy.resources.AccessSolicitation;
import ca.dalvenia.teleporte.service.locks.Lock;
import lock.LockDevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AccessRequestTest extends LockUpkeepSteps {

    @BeforeClass
    public static void backend() throws Exception {
        startBackend(SEED_UPKEEP);
    }

    @Test
    public void requestForALockWithoutAKeyIsCreatedWithTheNotes() throws Exception {
        MainActivity main = startMain();
        // Lock 4664 is built from the same seed the backend uses.
        discover(main, LockDevice.fromSeed(SEED_UPKEEP, 4664));
        tap(main, "Tool shed");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.access_request_prompt, "Tool shed"), body(dialog));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        RequestKeyActivity page = next(main, RequestKeyActivity.class);
        ((EditText) page.findViewById(R.id.etRequestAccessNotes)).setText("Mower inside");
        page.findViewById(R.id.btnRequestAccess).performClick();
        // The new request is the second one the backend holds, which is why it is read at index 1.
        waitFor("request created", () -> backend.accessRequests().size() == 2);
        JsonObject created = backend.accessRequests().get(1);
        assertEquals(4664, created.get("lock_id").getAsLong());
        assertEquals("Mower inside", created.get("msg").getAsString());
    }

    @Test
    public void requestPendingOnTheServerIsShownAndNotSentAgain() throws Exception {
        MainActivity main = startMain();
        LockDevice device = discover(main, lock(4663));
        // The dialog checked below depends on the app already knowing the request is pending, so
        // the test waits for the polled status first.
        waitFor("pending requests polled", () -> pending(appLock(device)));
        tap(main, "Office door");

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(body(dialog), body(dialog).startsWith("A request for Office door is already pending"));
        // A disabled positive button keeps the user from sending a second request while one is
        // pending.
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());

        // Written out as JSON and read back, the request keeps its creation time
        AccessSolicitation[] request = new AccessSolicitation[1];
        // The one-element array lets the lambda hand back the request. It is read right after the
        // call, so the callback must have run before getRequestStatusForLock returns.
        Teleporte.getInstance().getAccessSolicitationsManager().getRequestStatusForLock(appLock(device), (result, found) -> request[0] = found);
        assertEquals(request[0].getCreatedTime(), AccessSolicitation.fromJson(request[0].toJson()).getCreatedTime());
    }

    /**
     * Returns false both when the status differs and when the callback has not run yet, since
     * status[0] then stays null.
     */
    private static boolean pending(Lock lock) {
        AccessRequestStatus[] status = new AccessRequestStatus[1];
        Teleporte.getInstance().getAccessSolicitationsManager().getRequestStatusForLock(lock, (result, request) -> status[0] = result);
        return status[0] == AccessRequestStatus.ALREADY_PENDING;
    }

    /**
     * Reads the message from the dialog's own tvBody view.
     */
    private static String body(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(R.id.tvBody)).getText().toString();
    }
}

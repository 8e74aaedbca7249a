/*
 * Covers two sign-in flows against a backend seeded from memberships.json. In the first, the
 * pending-consent prompt leads to the Account page, and accepting consent on the membership row
 * makes the backend record one consent and set the membership active. That membership then gets a
 * key chain with one key. In the second, the text of every dialog still showing after sign-in must
 * include the suspended and the device-locked warnings.
 */
package ca.dalvenia.teleporte.account;

import android.app.Dialog;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import ca.dalvenia.teleporte.MainActivity;
import ca.dalvenia.teleporte.R;
import ca.dalvenia.teleporte.service.KeyChain;
import ca.dalvenia.teleporte.service.Teleporte;
import ca.dalvenia.teleporte.service.TwsMembership;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MembershipsTest extends AccountScreens {

    @BeforeClass
    public static void backend() throws Exception {
        startBackend("src/test/resources/account/memberships.json");
    }

    @Test
    public void consentFromAccountTabActivatesMembershipAndGetsItsKeys() {
        MainActivity main = signInFromStart("ray.kim@example.com", "quiet-river", "5145550188");
        assertTrue(dialogTexts().contains(main.getString(R.string.consent_pending_notify_body)));
        press(AlertDialog.BUTTON_POSITIVE);
        // Accepting the consent notice moves the pager to the page at index 2, the one holding
        // lvMemberships.
        assertEquals(2, ((ViewPager) main.findViewById(R.id.viewpager)).getCurrentItem());

        ListView memberships = main.findViewById(R.id.lvMemberships);
        shadowOf(memberships).populateItems();
        shadowOf(memberships).performItemClick(0);
        press(AlertDialog.BUTTON_POSITIVE); // PendingConsentDialog: accept
        waitFor("consent", () -> user().getTwsAccount().getMembership("m-ray").isActive());

        // The backend must have stored exactly one consent, and the membership's status field must
        // read 1.
        assertEquals(1, backend.consents().size());
        assertEquals(1, backend.membership("m-ray").get("status").getAsInt());
        waitFor("key chain of the new membership", () -> {
            // The chain can be null until the app creates it for the newly active membership,
            // hence the null check before counting keys.
            KeyChain chain = Teleporte.getInstance().getKeyChain(user().getTwsAccount().getMembership("m-ray"));
            return chain != null && chain.getKeys().size() == 1;
        });

        // A row bound after the account has lost its membership still gets a view
        assertNotNull(memberships.getAdapter().getView(memberships.getAdapter().getCount(), null, memberships));
    }

    @Test
    public void signInWarnsOfSuspendedAndDeviceLockedMemberships() {
        MainActivity main = signInFromStart("sam.lee@example.com", "long-bridge", "5145550199");

        List<String> shown = new ArrayList<>();
        // getShownDialogs also returns dialogs already dismissed, so only those still showing are
        // read.
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog.isShowing())
                shown.addAll(texts(dialog.getWindow().getDecorView()));
        assertTrue(shown.toString(), shown.contains(main.getString(R.string.suspended_membership)));
        assertTrue(shown.toString(), shown.contains(main.getString(R.string.device_locked_memberships)));
    }
}

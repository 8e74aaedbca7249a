/*
 * Follows the About screen from the main menu, then the gateway settings page. After the gateway
 * is changed there, the next sign-in must go to the new server and not the one the class started
 * with.
 */
package ca.dalvenia.teleporte.account;

import android.widget.EditText;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.BackendServer;
import ca.dalvenia.teleporte.LocalPreferences;
import ca.dalvenia.teleporte.MainActivity;
import ca.dalvenia.teleporte.R;
import ca.dalvenia.teleporte.activities.AboutActivity;
import ca.dalvenia.teleporte.activities.AddAccountActivity;
import ca.dalvenia.teleporte.activities.GatewayConfigActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AboutTest extends AccountScreens {

    private static final String SEED = "src/test/resources/account/sign-in.json";

    @BeforeClass
    public static void backend() throws Exception {
        startBackend(SEED);
    }

    @Test
    public void aboutShowsVersionAndGatewayAndAChangedGatewayTakesTheNextRequests() throws Exception {
        // A second server from the same seed knows the same account, so the sign-in can succeed
        // against either one; finally stops it even on failure.
        BackendServer other = BackendServer.start(SEED);
        try {
            MainActivity main = openApp();
            shadowOf(main).clickMenuItem(R.id.action_about);
            AboutActivity about = follow(main, AboutActivity.class);
            assertEquals("Version 5.8.19 (7cf1ce7)", ((TextView) about.findViewById(R.id.tvApplicationInfo)).getText().toString());
            // endsWith because the label shows text before the URL.
            assertTrue(((TextView) about.findViewById(R.id.tvGatewayName)).getText().toString().endsWith(backend.baseUrl()));

            about.findViewById(R.id.changeGateway).performClick();
            GatewayConfigActivity gateway = follow(about, GatewayConfigActivity.class);
            ((EditText) gateway.findViewById(R.id.editGateway)).setText(other.baseUrl());
            gateway.findViewById(R.id.gatewayApply).performClick();
            assertTrue(gateway.isFinishing());
            // The new URL is stored under the GatewayEnvironment preference.
            assertEquals(other.baseUrl(), new LocalPreferences(app()).getString("GatewayEnvironment", null));

            main.findViewById(R.id.btnSignIn).performClick();
            signIn(follow(main, AddAccountActivity.class), "lea.roy@example.com", "blue-lantern", "5145550142");
            waitFor("signed in", () -> user().isLoggedIn());
            // One session request on the new server and none on the old one shows the change took
            // effect without a restart.
            assertEquals(1, other.requests("/v3/sessions").size());
            assertEquals(0, backend.requests("/v3/sessions").size());
        } finally {
            other.stop();
        }
    }
}

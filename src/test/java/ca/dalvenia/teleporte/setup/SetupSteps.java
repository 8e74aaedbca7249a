/*
 * Base class for the setup and firmware tests, built on LockJobsTestSupport. startMain gets the
 * app into a scanning-ready state: a fitter's session, the location and camera permissions
 * granted, and Bluetooth on with the state change broadcast. Only then does it build MainActivity.
 * click and latestBody act on whatever dialog was shown last.
 */
package ca.dalvenia.teleporte.setup;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;


import ca.dalvenia.teleporte.MainActivity;
import ca.dalvenia.teleporte.R;
import ca.dalvenia.teleporte.locks.LockJobsTestSupport;
import ca.dalvenia.teleporte.service.Teleporte;

import static org.robolectric.Shadows.shadowOf;

/** Shared steps of the setup and firmware tests: a signed-in fitter, Bluetooth on, the Locks tab. */
abstract class SetupSteps extends LockJobsTestSupport {

    static final String SEED = "src/test/resources/setup/setup-seed.json";

    /** Signed in, location and camera granted, Bluetooth on: the main screen, scanning. */
    static MainActivity startMain() {
        Teleporte.getInstance().getUser().createTwsSession("fitter@example.com", "fit-it", "+15145550170");
        // The session is created asynchronously, so the test waits until it is valid before
        // anything depends on it.
        waitFor("session", () -> Teleporte.getInstance().hasValidTwsSession());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Enabling the shadow adapter does not notify anyone, so the state-change broadcast is
        // sent for the app's receivers to see Bluetooth on.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        // Lets the broadcast receivers run before the main screen is built, so the main screen
        // sees Bluetooth already on.
        idle();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs work the main screen posted during setup, such as any dialog it shows.
        idle();
        return activity;
    }

    /**
     * Presses a button on the newest dialog and then runs the looper, so its effects are visible
     * to the next assertion.
     */
    static void click(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    /**
     * Reads the body text of the newest dialog; the dialog must have a tvBody view.
     */
    static String latestBody() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvBody)).getText().toString();
    }
}

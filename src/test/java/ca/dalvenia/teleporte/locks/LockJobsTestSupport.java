package ca.dalvenia.teleporte.locks;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import ca.dalvenia.teleporte.BackendTestSupport;
import ca.dalvenia.teleporte.MainActivity;
import ca.dalvenia.teleporte.R;
import ca.dalvenia.teleporte.service.Teleporte;
import lock.LockDevice;

import static org.robolectric.Shadows.shadowOf;

/** Shared steps of the lock job tests: a signed-in user, Bluetooth, the Locks tab and its locks. */
abstract class LockJobsTestSupport extends BackendTestSupport {

    static final String SEED = "src/test/resources/locks-seed.json";

    /** The user signs in (through the app's service API) and waits for the session. */
    static void signIn() {
        Teleporte.getInstance().getUser().createTwsSession("opener@example.com", "open-sesame", "+15145550160");
        waitFor("session", () -> Teleporte.getInstance().hasValidTwsSession());
    }

    /** Location granted, then the radio comes on as Android reports it. */
    static void bluetoothOn() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        idle();
    }

    /** Signed in, Bluetooth on: the main screen, scanning. */
    static MainActivity startMain() {
        signIn();
        bluetoothOn();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    static LockDevice lock(long hardwareId) throws IOException {
        return LockDevice.fromSeed(SEED, hardwareId);
    }

    /** The names the Locks tab lists. */
    static List<String> listed(MainActivity activity) {
        RecyclerView grid = activity.findViewById(R.id.locksGridView);
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 20000);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++)
            names.add(((TextView) grid.getChildAt(i).findViewById(R.id.tvLockName)).getText().toString());
        return names;
    }

    /** Taps the listed lock of this name. */
    static void tap(MainActivity activity, String name) {
        RecyclerView grid = activity.findViewById(R.id.locksGridView);
        int index = listed(activity).indexOf(name);
        if (index < 0)
            throw new AssertionError(name + " not listed in " + listed(activity));
        grid.getChildAt(index).performClick();
        idle();
    }
}

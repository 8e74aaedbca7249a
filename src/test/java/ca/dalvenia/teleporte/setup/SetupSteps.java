package ca.dalvenia.teleporte.setup;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import ca.dalvenia.teleporte.BackendTestSupport;
import ca.dalvenia.teleporte.MainActivity;
import ca.dalvenia.teleporte.R;
import ca.dalvenia.teleporte.service.Teleporte;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/** Shared steps of the setup and firmware tests: a signed-in fitter, Bluetooth on, the Locks tab. */
abstract class SetupSteps extends BackendTestSupport {

    static final String SEED = "src/test/resources/setup/setup-seed.json";

    /** Signed in, location and camera granted, Bluetooth on: the main screen, scanning. */
    static MainActivity startMain() {
        Teleporte.getInstance().getUser().createTwsSession("fitter@example.com", "fit-it", "+15145550170");
        waitFor("session", () -> Teleporte.getInstance().hasValidTwsSession());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        idle();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    /** Lets this much main-looper time pass (the app connects 500 ms after it decides to). */
    static void elapse(long ms) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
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
        int index = listed(activity).indexOf(name);
        if (index < 0)
            throw new AssertionError(name + " not listed in " + listed(activity));
        ((RecyclerView) activity.findViewById(R.id.locksGridView)).getChildAt(index).performClick();
        idle();
    }

    static void click(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    static String latestBody() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvBody)).getText().toString();
    }
}

/*
 * Drives the real app, under Robolectric, against a seeded backend so that lock tests share one
 * set of steps. startMain signs in, grants location and turns Bluetooth on before MainActivity is
 * built, so the app starts scanning. discover advertises a LockDevice and moves main-looper time
 * until the Locks tab lists it and the app has resolved it, let it go and resumed scanning. The
 * screen steps (tap, openThroughItsPage, flash) all expect that state. All state is static and
 * lives in the Teleporte singleton, the Robolectric shadows and the main looper, so steps must run
 * in that order within a test.
 */
package ca.dalvenia.teleporte.locks;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import ca.dalvenia.teleporte.BackendTestSupport;
import ca.dalvenia.teleporte.MainActivity;
import ca.dalvenia.teleporte.R;
import ca.dalvenia.teleporte.activities.DfuActivity;
import ca.dalvenia.teleporte.activities.LockActivity;
import ca.dalvenia.teleporte.service.dfu.DfuServiceNordic;
import ca.dalvenia.teleporte.service.Teleporte;
import ca.dalvenia.teleporte.service.locks.Lock;
import lock.LockDevice;
import no.nordicsemi.android.dfu.DfuBaseService;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Shared steps of the lock job tests: a signed-in user, Bluetooth, the Locks tab and its locks. */
public abstract class LockJobsTestSupport extends BackendTestSupport {

    /**
     * Path that lock() reads devices from; a test using lock() starts its backend from a seed
     * holding the same hardware ids, or the app and the device would disagree about the lock.
     */
    static final String SEED = "src/test/resources/locks-seed.json";

    /** The user signs in (through the app's service API) and waits for the session. */
    static void signIn() {
        // The next line polls hasValidTwsSession, so nothing here relies on the session being
        // ready when this call returns.
        Teleporte.getInstance().getUser().createTwsSession("opener@example.com", "open-sesame", "+15145550160");
        waitFor("session", () -> Teleporte.getInstance().hasValidTwsSession());
    }

    static void grantLocation() {
        // Both location permissions are granted before MainActivity is built, as Android ties BLE
        // scanning to location permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** The radio comes on, as Android reports it. */
    static void bluetoothOn() {
        // Enabling the shadow adapter only changes what the adapter reports; the STATE_CHANGED
        // broadcast is what the app's receivers react to, and idle() then runs them.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        idle();
    }

    /** Signed in, Bluetooth on: the main screen, scanning. */
    static MainActivity startMain() {
        signIn();
        grantLocation();
        bluetoothOn();
        // setup() takes the activity through create, start and resume; the idle() afterwards
        // drains work it posted, such as starting the scan.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    /** Lets this much main-looper time pass (the app's delayed connect, a lock's relatch). */
    protected static void elapse(long ms) {
        // idleFor advances the looper's clock and runs every task that falls due in that span, so
        // delayed callbacks fire without real waiting.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Follows the app to the screen it started last. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        // getNextStartedActivity consumes the intent, so a second call for the same start sees
        // null; a null or another class fails with the intent in the message.
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !intent.getComponent().getClassName().equals(type.getName()))
            throw new AssertionError("expected " + type.getSimpleName() + ", started " + intent);
        // The screen is built from the very intent the app sent, so its extras reach it as they
        // would on a device.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * The lock advertises until the app lists it; this lets time pass until LockDepot has
     * answered for it and, for a lock of one of the user's memberships, the app has taken its
     * certificate (connecting at once), let it go and scans again.
     */
    static LockDevice discover(MainActivity activity, LockDevice device) {
        // The count taken before advertising means a lock already listed cannot satisfy the wait;
        // exactly one new row is expected.
        int before = listed(activity).size();
        device.advertise();
        waitFor("lock listed", () -> listed(activity).size() == before + 1);
        // Each poll moves 100 ms so delayed connects fire. It is done when remote configuration is
        // no longer pending, a lock with a membership holds a certificate (one without needs
        // none), the device is disconnected and a scan callback is registered again.
        waitFor("lock resolved, let go and scanning again", () -> {
            elapse(100);
            Lock lock = appLock(device);
            return !lock.isPendingRemoteConfigurations()
                    && (lock.getTwsMembership() == null || lock.getCertificate() != null)
                    && !device.isConnected()
                    && !shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty();
        });
        return device;
    }

    /** The app's record of this lock. */
    static Lock appLock(LockDevice device) {
        // Walks the lock manager's list and returns the first lock with the device's hardware id;
        // throwing instead of returning null makes the failure point at the step that needed the
        // lock.
        for (Lock lock : Teleporte.getInstance().getLockManager().getLocks())
            if (lock.getHardwareId() == device.getHardwareId())
                return lock;
        throw new AssertionError("the app has no lock " + device.getHardwareId());
    }

    static LockDevice lock(long hardwareId) throws IOException {
        // An IOException from reading the seed is passed on to the test.
        return LockDevice.fromSeed(SEED, hardwareId);
    }

    /** Taps the lock, and on its page unlocks it. */
    protected static LockActivity openThroughItsPage(MainActivity main, LockDevice device, String name) {
        tap(main, name);
        LockActivity screen = next(main, LockActivity.class);
        // Half a second lets the page's delayed connect run before the button is polled.
        elapse(500);
        Button unlock = screen.findViewById(R.id.btnUnlock);
        // Visibility alone is not enough: the button must also show the unlock label before it is
        // clicked.
        waitFor("connected", () -> unlock.getVisibility() == View.VISIBLE
                && unlock.getText().toString().equals(screen.getString(R.string.unlock)));
        unlock.performClick();
        // Waits on the device side, so the command must really have reached the lock.
        waitFor("opened", device::isOpened);
        return screen;
    }

    /** Starts the update page's flash: the image is downloaded, the lock reboots into its bootloader and the DFU service starts on it. */
    protected static void flash(DfuActivity update, LockDevice device) {
        Button start = update.findViewById(R.id.button1);
        waitFor("image downloaded", start::isEnabled);
        // The image is expected at a path built from the hardware id; the assertion fails here if
        // the download left no file.
        File image = new File(RuntimeEnvironment.getApplication().getFilesDir(), "dfu_images/" + device.getHardwareId() + "_image_data.hex.zip");
        assertTrue(image.isFile());
        start.performClick();
        elapse(500);
        // Once the device reports its bootloader it advertises again so the app can find it;
        // idle() then lets the app start the transfer service.
        waitFor("rebooted into the bootloader", device::isInBootloader);
        device.advertise();
        idle();
        Intent transfer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // The service started next must be the DFU service, aimed at the lock's MAC and at the
        // downloaded file's Uri.
        assertEquals(DfuServiceNordic.class.getName(), transfer.getComponent().getClassName());
        assertEquals(device.getMac(), transfer.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
        assertEquals(Uri.fromFile(image), transfer.getParcelableExtra(DfuBaseService.EXTRA_FILE_URI));
    }

    /** The names the Locks tab lists. */
    protected static List<String> listed(MainActivity activity) {
        RecyclerView grid = activity.findViewById(R.id.locksGridView);
        // A RecyclerView has children only after measure and layout; an exact 1080 by 20000 size
        // lays out every row at once rather than one screenful, so child i is row i.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 20000);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++)
            names.add(((TextView) grid.getChildAt(i).findViewById(R.id.tvLockName)).getText().toString());
        return names;
    }

    /** Taps the listed lock of this name. */
    protected static void tap(MainActivity activity, String name) {
        RecyclerView grid = activity.findViewById(R.id.locksGridView);
        // tap relies on child index matching list order, which listed() establishes by laying the
        // grid out again.
        int index = listed(activity).indexOf(name);
        if (index < 0)
            throw new AssertionError(name + " not listed in " + listed(activity));
        grid.getChildAt(index).performClick();
        idle();
    }
}

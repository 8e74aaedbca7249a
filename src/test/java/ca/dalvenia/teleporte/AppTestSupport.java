/*
 * Base for the Robolectric tests, which share process-wide singletons across tests. Before each
 * test, watchThisTestsAdapter reaches Teleporte's Bluetooth watcher by reflection and gives it the
 * current default adapter. After each test, resetProcessSingletons wipes Teleporte's instance
 * fields and three static fields. idle and waitFor let subclasses drive the main looper, where
 * asynchronous results land.
 */
package ca.dalvenia.teleporte;

import android.bluetooth.BluetoothAdapter;

import org.junit.After;
import org.junit.Before;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.function.BooleanSupplier;

import io.reactivex.rxjava3.disposables.CompositeDisposable;

import ca.dalvenia.teleporte.service.ApplicationStatus;
import ca.dalvenia.teleporte.service.ConnectivityTestSuite;
import ca.dalvenia.teleporte.service.Teleporte;
import ca.dalvenia.teleporte.service.bluetooth.scanners.BleScanner;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric creates a new MainApplication for each test in one class loader, while the app
 * keeps its core in process-wide singletons that may be initialized once. After each test this
 * clears them, so the next test's application starts the core as a fresh process would.
 */
public abstract class AppTestSupport {

    /** Runs what is due on the main looper. */
    protected static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Idles the main looper until the condition holds: network answers and worker threads post
     * their results there. Fails after thirty seconds.
     */
    protected static void waitFor(String what, BooleanSupplier condition) {
        // Wall-clock deadline, so time spent inside the condition and in idle counts toward the
        // thirty seconds.
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            // Idling comes before the check so results posted since the last pass are seen. The
            // condition is tested before the deadline, so a condition that turns true on the last
            // pass still succeeds.
            idle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
            try {
                // The short sleep gives worker threads time to post before the looper is idled
                // again.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Teleporte's Bluetooth watcher is made once per process and keeps the first test's adapter,
     * while Robolectric gives each test a new one; this points it at this test's adapter.
     */
    @Before
    public void watchThisTestsAdapter() throws Exception {
        // Private fields are found by name, so renaming btWatcher or its adapter field makes every
        // test fail here with NoSuchFieldException.
        Field watcherField = Teleporte.class.getDeclaredField("btWatcher");
        watcherField.setAccessible(true);
        Object watcher = watcherField.get(Teleporte.getInstance());
        Field adapter = watcher.getClass().getDeclaredField("adapter");
        adapter.setAccessible(true);
        adapter.set(watcher, BluetoothAdapter.getDefaultAdapter());
    }

    @After
    public void resetProcessSingletons() throws Exception {
        // Reads the existing instance straight from the holder class so the reset touches the
        // object the app used.
        Class<?> holder = Class.forName(Teleporte.class.getName() + "$TeleporteHolder");
        Field instance = holder.getDeclaredField("INSTANCE");
        instance.setAccessible(true);
        Object teleporte = instance.get(null);
        // Static and final fields are skipped. Each remaining field is reset according to its
        // type, and fields whose type is an interface keep their value.
        for (Field field : Teleporte.class.getDeclaredFields()) {
            int modifiers = field.getModifiers();
            if (Modifier.isStatic(modifiers) || Modifier.isFinal(modifiers))
                continue;
            field.setAccessible(true);
            // The CompositeDisposable is cleared rather than replaced, which disposes the last
            // test's subscriptions while keeping the same container.
            if (field.getType() == CompositeDisposable.class)
                ((CompositeDisposable) field.get(teleporte)).clear();
            else if (field.getType() == ApplicationStatus.class)
                field.set(teleporte, new ApplicationStatus());
            else if (field.getType() == boolean.class)
                field.setBoolean(teleporte, false);
            else if (!field.getType().isInterface())
                field.set(teleporte, null);
        }
        // Statics outside Teleporte are nulled so their holders rebuild them on next use.
        clearStatic(BleScanner.class, "bleScanner");
        clearStatic(LockHelperManager.class, "lockHelperManager");
        Field testsRunning = ConnectivityTestSuite.class.getDeclaredField("testsRunning");
        testsRunning.setAccessible(true);
        // testsRunning is static, so it is reset with a null target.
        testsRunning.setBoolean(null, false);
    }

    private static void clearStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }
}

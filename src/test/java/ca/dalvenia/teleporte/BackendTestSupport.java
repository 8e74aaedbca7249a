/*
 * Runs one HTTP backend per test class: startBackend stops any earlier server, starts one from a
 * seed file and publishes its base URL in HostApplication.gateway. stopBackend runs after the
 * class and clears both, so the next class starts with no gateway.
 */
package ca.dalvenia.teleporte;

import org.junit.AfterClass;
import org.robolectric.annotation.Config;

import java.io.IOException;

import backend.BackendServer;
import host.HostApplication;

/**
 * Tests against the backend stand-in: a test class starts it on its own seed in a @BeforeClass,
 * and the app, started as HostApplication, has its gateway setting pointed at it.
 */
@Config(application = HostApplication.class)
public abstract class BackendTestSupport extends AppTestSupport {

    protected static BackendServer backend;

    protected static void startBackend(String seed) throws IOException {
        // Stopping first means a second call in the same class never leaves the earlier server
        // running.
        stopBackend();
        backend = BackendServer.start(seed);
        HostApplication.gateway = backend.baseUrl();
    }

    @AfterClass
    public static void stopBackend() {
        if (backend != null)
            backend.stop();
        backend = null;
        HostApplication.gateway = null;
    }
}

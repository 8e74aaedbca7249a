package host;

import ca.dalvenia.teleporte.LocalPreferences;
import ca.dalvenia.teleporte.MainApplication;

/**
 * The app as Robolectric hosts it here: MainApplication itself, with the gateway setting
 * (About, change gateway) written before it starts, so that its requests go to the backend
 * stand-in on this machine.
 */
public class HostApplication extends MainApplication {

    /** Base URL of the backend stand-in, e.g. http://127.0.0.1:8080; null keeps the stored setting. */
    public static volatile String gateway;

    @Override
    public void onCreate() {
        // Unlike MainApplication, stores a set gateway synchronously before the app starts.
        if (gateway != null)
            new LocalPreferences(this).getEditor().putString("GatewayEnvironment", gateway).commit();
        super.onCreate();
    }
}

/*
 * Application object that starts the Teleporte service from stored settings, passes data between
 * screens and tracks whether the app has gone to the background. pushPage queues an optional
 * object for each target screen class, and the new screen polls it. The lifecycle callbacks keep a
 * list of live activities and a count of started screens that ignores configuration changes, and
 * they log a background each time that count falls to zero. Settings are read from and written to
 * local preferences under fixed keys, and the service identifier comes from the backup helper.
 */
package ca.dalvenia.teleporte;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import ca.dalvenia.teleporte.service.Teleporte;
import ca.dalvenia.teleporte.service.TeleporteConfigurations;
import ca.dalvenia.teleporte.service.utils.Logger;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Queue;

public class MainApplication extends Application implements Application.ActivityLifecycleCallbacks {

    /**
     * One FIFO queue per screen class, filled by pushPageData and drained by getPageExtraData, so
     * several pushes of the same screen are read back in the order they were pushed.
     */
    private final HashMap<Class, Queue<Object>> pageData = new HashMap<>();

    private final ArrayList<Activity> activities = new ArrayList<>();
    private final HashMap<Activity, Boolean> reconfiguredActivities = new HashMap<>();
    private int stackedActivities = 0;
    private int backgroundCount = 0;

    public MainApplication() {
        super();

        // Installed in the constructor, before onCreate, so it covers any thread without its own
        // handler for the life of the process. It logs the message and each stack frame, reports
        // the exception to Crashlytics and ends the process with status 1.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                Logger.error(this, "*** Uncaught Application Exception ***: %s", e.getMessage());
                for (StackTraceElement stack : e.getStackTrace())
                    Logger.error(this, stack.toString());
                FirebaseCrashlytics.getInstance().recordException(e);
                System.exit(1);
            }

        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Logger is set up first so the debug line below and anything logged during Teleporte.init
        // can be written.
        Logger.init(this);

        Logger.debug(this, "--- Application Started ---");

        Teleporte.init(this, getTeleporteConfigurations());

        // Register for our created activities so we can safely detect backgrounding and forgrounding events.
        registerActivityLifecycleCallbacks(this);
    }

    /**
     * The data is queued before the activity starts, so it is already waiting when the new screen
     * calls getPageExtraData; null data is not queued.
     */
    public void pushPage(Class pageClass, Context context, Object pageData) {

        pushPageData(pageClass, pageData);

        Intent i = new Intent(context, pageClass);
        context.startActivity(i);
    }

    public void pushPage(Class pageClass, Context context) {
        pushPage(pageClass, context, null);
    }

    public void pushPageForResult(Class pageClass, Context context, int requestCode, Object pageData) {
        pushPageData(pageClass, pageData);

        // The context must be an Activity here, because the result goes back to the activity that
        // called startActivityForResult; any other context fails the cast.
        Intent i = new Intent(context, pageClass);
        ((Activity)context).startActivityForResult(i, requestCode);
    }

    public void pushPageForResult(Class pageClass, Context context, int requestCode) {
        pushPageForResult(pageClass, context, requestCode, null);
    }

    public Object getPageExtraData(Class page) {
        // Each call consumes one item, and poll returns null when nothing is queued for that
        // screen.
        return getPageDataQueue(page).poll();
    }

    private Queue<Object> getPageDataQueue(Class page) {
        // Queues are created on demand, so asking for a screen's data also leaves an empty queue
        // in the map.
        if (!pageData.containsKey(page))
            pageData.put(page, new LinkedList<Object>());
        return pageData.get(page);
    }

    private void pushPageData(Class page, Object data) {
        if (data != null) {
            getPageDataQueue(page).add(data);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        Logger.debug(this, "Activity created: %s", activity.toString());
        activities.add(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // See if this is a configuration change or not.
        boolean reconfigured = reconfiguredActivities.containsValue(true);
        // Removes only one true entry per start. For example, a rotation stops instance A and
        // stores true; when the recreated instance starts, it consumes that entry and the count
        // stays the same.
        if (reconfigured) reconfiguredActivities.values().remove(true);

        // Counts the start unless an instance last stopped during a configuration change.
        if (!reconfigured) {
            // This is a new page, so increase the page stack count.
            stackedActivities++;
        }

    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Remove this activity from the active activity stack if it's not a configuration change.
        boolean reconfigured = activity.isChangingConfigurations();
        // Recorded so that the next start (of this instance or its recreation) can tell a
        // reconfiguration from a new page.
        reconfiguredActivities.put(activity, reconfigured);

        if (!reconfigured) {
            // This is going to be backgrounded, so decrease the page stack count.
            stackedActivities--;
        }

        // Example: with one screen open the count is 1. Pressing home stops it without a
        // configuration change, so the count drops to 0, backgroundCount becomes 1 and
        // wasBackgrounded turns true.
        if (stackedActivities == 0) {
            // The last thing the user still saw is going away.
            Logger.debug(this, "Backgrounding the application. Total backgrounds so far: %d", ++backgroundCount);
        }

    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        Logger.debug(this, "Activity destroyed: %s", activity.toString());
        activities.remove(activity);
        // A true entry survives destroy because the old instance is destroyed before its
        // recreation starts, and that start must still find the entry; false entries leave with
        // their activity.
        if (!Boolean.TRUE.equals(reconfiguredActivities.get(activity)))
            reconfiguredActivities.remove(activity);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    public TeleporteConfigurations getTeleporteConfigurations() {
        TeleporteConfigurations configurations = new TeleporteConfigurations();
        // Each rate falls back to its default when nothing is stored, for example 600 for key
        // refresh in both modes.
        configurations.setKeyRefreshRateForeground(getStoredInt("KeyRefreshRateForeground", 600));
        configurations.setKeyRefreshRateBackground(getStoredInt("KeyRefreshRateBackground", 600));
        configurations.setLogsFlushRateForeground(getStoredInt("LogsFlushRateForeground", 600));
        configurations.setLogsFlushRateBackground(getStoredInt("LogsFlushRateBackground", 600));
        configurations.setSolicitationsRefreshRateForeground(getStoredInt("SolicitationsRefreshRateForeground", 300));
        configurations.setSolicitationsRefreshRateBackground(getStoredInt("SolicitationsRefreshRateBackground", 300));
        configurations.setWorkSessionsFlushRateForeground(getStoredInt("WorkSessionsFlushRateForeground", 60));
        configurations.setWorkSessionsFlushRateBackground(getStoredInt("WorkSessionsFlushRateBackground",  120));
        configurations.setGatewayEnvironment(getStoredString("GatewayEnvironment", ""));
        configurations.setPreviousEmail(getStoredString("PreviousEmail", ""));
        // Booleans are stored as ints with 1 meaning true, and a missing key defaults to 1, so
        // each prompt is on until saved otherwise.
        configurations.setshowWorkSessionStartPrompt(getStoredInt("ShowWorkSessionStartPrompt", 1) == 1);
        configurations.setshowWorkSessionEndPrompt(getStoredInt("ShowWorkSessionEndPrompt", 1) == 1);
        configurations.setShouldShowWorkSessionsIntroDialog(getStoredInt("ShouldShowWorkSessionsIntroDialog", 1) == 1);
        // The backup helper creates and stores an identifier on first use, so this always yields a
        // value.
        configurations.setServiceUuid(TeleporteBackupHelper.getTeleporteIdentifier(this));
        // Always false here, and like the identifier it is not written by
        // saveTeleporteConfigurations.
        configurations.setRunInBackground(false);

        return configurations;
    }

    public void saveTeleporteConfigurations(TeleporteConfigurations configurations) {

        // Writes the same keys that getTeleporteConfigurations reads, with booleans as 1 or 0;
        // apply updates memory at once and writes to disk in the background.
        SharedPreferences.Editor editor = new LocalPreferences(this).getEditor();

        editor.putInt("KeyRefreshRateForeground", configurations.getKeyRefreshRateForeground());
        editor.putInt("KeyRefreshRateBackground", configurations.getKeyRefreshRateBackground());
        editor.putInt("LogsFlushRateForeground", configurations.getLogsFlushRateForeground());
        editor.putInt("LogsFlushRateBackground", configurations.getLogsFlushRateBackground());
        editor.putInt("SolicitationsRefreshRateForeground", configurations.getSolicitationsRefreshRateForeground());
        editor.putInt("SolicitationsRefreshRateBackground", configurations.getSolicitationsRefreshRateBackground());
        editor.putInt("WorkSessionsFlushRateForeground", configurations.getWorkSessionsFlushRateForeground());
        editor.putInt("WorkSessionsFlushRateBackground", configurations.getWorkSessionsFlushRateBackground());
        editor.putString("GatewayEnvironment", configurations.getGatewayEnvironment());
        editor.putString("PreviousEmail", configurations.getPreviousEmail());
        editor.putInt("ShowWorkSessionStartPrompt", configurations.getshowWorkSessionStartPrompt() ? 1 : 0);
        editor.putInt("ShowWorkSessionEndPrompt", configurations.getshowWorkSessionEndPrompt() ? 1 : 0);
        editor.putInt("ShouldShowWorkSessionsIntroDialog", configurations.getShouldShowWorkSessionsIntroDialog() ? 1 : 0);
        editor.apply();
    }

    public String getStoredString(String configName, String defaultValue) {
        return new LocalPreferences(this).getString(configName, defaultValue);
    }

    public int getStoredInt(String configName, int defaultValue) {
        return new LocalPreferences(this).getInt(configName, defaultValue);
    }

    public boolean wasBackgrounded() {
        return backgroundCount > 0;
    }

    public ArrayList<Activity> getActivities() {
        // Returns the tracked list itself, so callers see later additions and removals, and any
        // change they make alters the tracked list.
        return activities;
    }

}

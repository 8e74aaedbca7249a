/*
 * Android service that hosts a TeleporteServiceImpl. A start command reads its configurations from
 * the intent, creates and initializes the implementation, posts an ongoing notification and sets
 * the running flag. Binding returns the implementation's message binder, so the service has to be
 * started before it is bound. Destruction or task removal clears the flag and the notifications.
 */
package ca.dalvenia.teleporte.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import ca.dalvenia.teleporte.service.utils.Logger;

public class TeleporteService extends Service {
    ///////////////////////// Constants /////////////////////////

    public static final String START_FLAG = "START_FLAG";
    public static final String CONFIGURATIONS_FLAG = "CONFIG_FLAG";

    ///////////////////////// Instance Fields /////////////////////////

    private TeleporteConfigurations configurations = null;
    private TeleporteServiceImpl teleporteServiceImpl = null;

    /**
     * Static, so the flag reflects the process rather than one service instance; set in bootstrap
     * and cleared in shutDown.
     */
    private static boolean running = false;

    ////// Public Methods //////

    /**
     * Returns whether the service is running
     */
    public static boolean isRunning() {
        return running;
    }

    //////////////////////////////////////////////////////////////////
    // Service Overrides
    //////////////////////////////////////////////////////////////////

    @Override
    public int onStartCommand(Intent startServiceIntent, int flags, int startId) {
        // The start intent must carry the configurations parcelable under CONFIGURATIONS_FLAG,
        // because the next log line dereferences it.
        this.configurations = startServiceIntent.getParcelableExtra(CONFIGURATIONS_FLAG);

        Logger.info(this, "onStartCommand");
        Logger.info(this, "Configurations: " + this.configurations.toDebugString());

        // Each start command builds a fresh implementation and replaces any earlier one.
        this.bootstrap();

        // Not sticky: if the system kills the process, it does not restart the service on its own.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Logger.info(this, "Binding TeleporteService");
        return teleporteServiceImpl.getMessageBinder();
    }

    @Override
    public void onCreate() {
        Logger.info(this, "onCreate");
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        Logger.info(this, "Destroying");
        shutDown();
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Logger.info(this, "Service removed");
        shutDown();
        super.onTaskRemoved(rootIntent);
    }

    ///////////////////////// Package Methods /////////////////////////

    void addServiceNotification() {
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.ic_sera4)
                        .setOngoing(true)
                        .setContentTitle(getString(R.string.notification_title_default))
                        .setContentText(getString(R.string.notification_description_service_running));

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        Notification notification = builder.build();
        // NO_CLEAR keeps the notification from being removed by clear-all, and AUTO_CANCEL removes
        // it when the user taps it.
        notification.flags |= Notification.FLAG_NO_CLEAR;
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        // A fixed id of 1 means repeated calls replace one notification rather than stacking new
        // ones.
        notificationManager.notify(1, notification);
    }

    void clearServiceNotifications() {
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels every notification this app has posted, not only the one from
        // addServiceNotification.
        notificationManager.cancelAll();
    }

    void bootstrap() {
        teleporteServiceImpl = new TeleporteServiceImpl(getApplicationContext(), this.configurations);
        teleporteServiceImpl.init();
        addServiceNotification();
        running = true;
    }

    /**
     * Reached from both onDestroy and onTaskRemoved, so it may run twice; repeating both steps
     * gives the same result.
     */
    void shutDown() {
        Logger.info(this, "Shutting down service");
        running = false;
        clearServiceNotifications();
    }
}

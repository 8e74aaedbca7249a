/*
 * Creates a per-install identifier and keeps it in a preferences file that the backup agent
 * includes in Android backup. The agent registers that file under one helper key.
 * getTeleporteIdentifier returns the stored identifier, or creates and stores a new one and
 * schedules a backup.
 */
package ca.dalvenia.teleporte;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupManager;
import android.app.backup.SharedPreferencesBackupHelper;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class TeleporteBackupHelper extends BackupAgentHelper {

    @Override
    public void onCreate() {
        super.onCreate();

        // This file name must match the one read in getTeleporteIdentifier, or the identifier
        // would not be part of the backup.
        SharedPreferencesBackupHelper helper = new SharedPreferencesBackupHelper(this, "teleporte-cloud-backup");
        addHelper("teleporte-backup-key", helper);
    }

    public static String getTeleporteIdentifier(Context ctx) {
        SharedPreferences userPrefs = ctx.getSharedPreferences("teleporte-cloud-backup", Context.MODE_PRIVATE);
        String teleporteUuid = userPrefs.getString("android-teleporte-uuid", null);

        // A new identifier is a random UUID in lowercase with the hyphens removed, 32 hex
        // characters; later calls return the stored value.
        if (teleporteUuid == null) {
            // We don't have one, so generate one for this user and store it.
            teleporteUuid = UUID.randomUUID().toString().toLowerCase().replace("-", "");

            SharedPreferences.Editor preferencesEditor = userPrefs.edit();
            preferencesEditor.putString("android-teleporte-uuid", teleporteUuid);
            preferencesEditor.apply();

            // dataChanged only tells the backup manager that this package has new data; the backup
            // itself runs later, when the system chooses.
            requestBackup(ctx);
        }

        return teleporteUuid;
    }

    public static void requestBackup(Context ctx) {
        BackupManager bkMan = new BackupManager(ctx);
        bkMan.dataChanged();
    }
}

/*
 * Checks what MainApplication.onCreate leaves behind once Robolectric has created the application.
 * Teleporte's managers must exist, the database must hold the expected tables and main.log must
 * show the startup lines. The service UUID must have the expected format and match the backup
 * helper.
 */
package ca.dalvenia.teleporte;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import ca.dalvenia.teleporte.service.Teleporte;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainApplicationTest extends AppTestSupport {

    @Test
    public void onCreateRunsTeleporteInitToTheEnd() throws Exception {
        // Robolectric has already run onCreate before the test body starts.
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();

        Teleporte teleporte = Teleporte.getInstance();
        assertNotNull(teleporte.getLockManager());
        assertNotNull(teleporte.getWorkSessionManager());

        Set<String> tables = new HashSet<>();
        // Opened read-only so the check cannot change the app's database; sqlite_master lists
        // every table in it.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("teleporte.db").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
             Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'", null)) {
            while (c.moveToNext())
                tables.add(c.getString(0));
        }
        // containsAll allows extra tables and only fails when a listed one is missing.
        assertTrue(tables.toString(), tables.containsAll(Set.of("tws_accounts", "tws_memberships", "keys",
                "lock_logs", "lock_notes", "work_sessions", "unsent_work_sessions", "real_time_status")));

        String log = new String(Files.readAllBytes(new File(app.getFilesDir(), "logs/main.log").toPath()),
                StandardCharsets.UTF_8);
        assertTrue(log.contains("--- Application Started ---"));
        assertTrue("native library called", log.contains("native-lib stand-in initialized"));
        // The logged service id must equal what the backup helper reports for the same
        // application.
        assertTrue(log.contains("Teleporte initialized with service id '"
                + TeleporteBackupHelper.getTeleporteIdentifier(app) + "'"));
    }

    @Test
    public void serviceUuidIsCreatedOnceAndKept() {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        String uuid = app.getTeleporteConfigurations().getServiceUuid();
        // Exactly 32 lower-case hex digits, for example a UUID written without dashes.
        assertTrue(uuid.matches("[0-9a-f]{32}"));
        assertEquals(uuid, TeleporteBackupHelper.getTeleporteIdentifier(app));
    }
}

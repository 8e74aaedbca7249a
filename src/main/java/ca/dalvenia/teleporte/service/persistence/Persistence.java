/*
 * Stores and restores the service's domain objects in a local SQLite database. The constructor
 * opens one writable connection. Each public method checks that connection, then hands it to a
 * private static nested helper that owns one table or a pair of work-session tables. Each helper
 * turns its object into ContentValues for writes and rebuilds objects from a Cursor for reads,
 * closing the cursor before returning. The inner PersistenceDbHelper creates and upgrades the
 * schema by running numbered raw SQL resources in order. The pruners delete rows whose
 * membership_id is not in a given list of membership ids.
 */
package ca.dalvenia.teleporte.service.persistence;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import ca.dalvenia.teleporte.service.LockCertificate;
import ca.dalvenia.teleporte.service.LockNote;
import ca.dalvenia.teleporte.service.LockRegistration;
import ca.dalvenia.teleporte.service.LockState;
import ca.dalvenia.teleporte.service.LockVisit;
import ca.dalvenia.teleporte.service.RealTimeStatus;
import ca.dalvenia.teleporte.service.TwsAccount;
import ca.dalvenia.teleporte.service.TwsMembership;
import ca.dalvenia.teleporte.service.TwsToken;
import ca.dalvenia.teleporte.service.WorkSession;
import ca.dalvenia.teleporte.service.lockstasy.resources.AccessSolicitation;
import ca.dalvenia.teleporte.service.lockstasy.resources.Key;
import ca.dalvenia.teleporte.service.lockstasy.resources.Serializer;
import ca.dalvenia.teleporte.service.logs.EmbeddedLog;
import ca.dalvenia.teleporte.service.utils.Logger;
import ca.dalvenia.teleporte.service.utils.RealTimeClock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Facade over every table. Most public methods follow the same two steps, the guard and then one
 * static helper call, so they share the single db connection and run with no transaction of their
 * own.
 */
public class Persistence {
    /**
     * Open helper that produced db. It is kept with the object but only used in the constructor to
     * obtain the connection.
     */
    private final PersistenceDbHelper dbHelper;
    /**
     * Shared writable connection that every helper call receives. It is final and set once, so the
     * same connection serves the whole lifetime of this object.
     */
    private final SQLiteDatabase db;
    /**
     * Read by the inner PersistenceDbHelper while migrating, to look up raw resources. It must be
     * assigned before the helper opens the database, because onCreate and onUpgrade run inside
     * getWritableDatabase.
     */
    private final Context context;

    /**
     * Opening the database can run the migration scripts synchronously, so constructing this
     * object may do schema work before it returns.
     */
    public Persistence(Context context) throws PersistenceException {
        // Assigned first on purpose: getWritableDatabase below may call migrate, which reads this
        // field through the inner class. If the order were swapped, migrate would see a null
        // context.
        this.context = context;
        dbHelper = new PersistenceDbHelper(context);
        // getWritableDatabase creates the file when absent and calls onCreate or onUpgrade before
        // returning, so db is already at the helper's schema version here.
        db = dbHelper.getWritableDatabase();
    }

    /***
     * Time
     */

    private void throwIfUninitialized() throws PersistenceException {
        // Every public method calls this before touching db. Since db is final and comes from
        // getWritableDatabase in the constructor, this only fires if that call produced null.
        if (db == null) {
            Logger.error(this, "Attempted calls on uninitialized database connection");
            throw new PersistenceException("Uninitialized db connection");
        }
    }

    /**
     * Always returns a clock object. If no stored row exists, it is a freshly constructed
     * RealTimeClock, not null.
     */
    public RealTimeClock readRtc() throws PersistenceException {
        throwIfUninitialized();
        return PersistentRealTimeClock.read(db);
    }

    /**
     * Writes the clock's seed and boot time into the single id 1 row, so each store overwrites the
     * previous one rather than adding history.
     */
    public void storeRtc(RealTimeClock clock) throws PersistenceException {
        throwIfUninitialized();
        PersistentRealTimeClock.store(db, clock);
    }

    /**
     * Deletes the stored clock row. The next readRtc then returns an unseeded default clock.
     */
    public void clearRtc() throws PersistenceException {
        throwIfUninitialized();
        PersistentRealTimeClock.clear(db);
    }

    /***
     * Keys
     */

    public void removeKey(Key key) throws PersistenceException {
        // Matches on the persistent id that storeKey or getStoredKeys put on the key. A key object
        // that never went through either has no matching row to delete.
        throwIfUninitialized();
        PersistentKey.remove(db, key);
    }

    /**
     * A null membership deletes every key row for all memberships. Otherwise it deletes only rows
     * whose membership_id equals membership.getId().
     */
    public void removeAllKeys(TwsMembership membership) throws PersistenceException {
        throwIfUninitialized();
        PersistentKey.removeAll(db, membership);
    }

    /**
     * Always inserts a new row, so storing the same key twice yields two rows. The key's
     * persistent id is overwritten with the new row id, or with -1 when SQLiteDatabase.insert
     * fails.
     */
    public void storeKey(Key key) throws PersistenceException {
        throwIfUninitialized();
        PersistentKey.save(db, key);
    }

    /**
     * A null membership returns keys of every membership. Either way the rows come back ordered by
     * created_at ascending.
     */
    public ArrayList<Key> getStoredKeys(TwsMembership membership) throws PersistenceException {
        throwIfUninitialized();
        return PersistentKey.restoreAll(db, membership);
    }

    /***
     * Locks Opened
     */

    public ArrayList<LockState> getAllLockStates() throws PersistenceException {
        // Returns every stored lock state with no membership filter, in the order SQLite yields
        // rows.
        throwIfUninitialized();
        return PersistentLockStates.restoreAll(db);
    }

    /**
     * Always inserts; it does not look for an existing row with the same hardware id first.
     */
    public void storeLockState(LockState lock) throws PersistenceException {
        throwIfUninitialized();
        PersistentLockStates.store(db, lock);
    }

    /**
     * Deletes by hardware id alone, so every row for that lock goes, whatever its membership.
     */
    public void removeLockState(LockState lock) throws PersistenceException {
        throwIfUninitialized();
        PersistentLockStates.remove(db, lock);
    }

    /**
     * Empties the locks_opened table.
     */
    public void removeAllLockStates() throws PersistenceException {
        throwIfUninitialized();
        PersistentLockStates.removeAll(db);
    }

    /***
     * Access Solicitations
     */

    public ArrayList<AccessSolicitation> getStoredAccessSolicitation(TwsMembership membership)
            throws PersistenceException {
        // The membership must be non-null because its id is read to build the filter. Only rows
        // whose membership_id equals that id are returned.
        throwIfUninitialized();
        return PersistentAccessSolicitation.restoreAll(db, membership);
    }

    /**
     * Saves each element with its own insert and no enclosing transaction. A row that fails to
     * insert makes insert return -1, which is ignored, and the loop carries on with the rest.
     */
    public void storeAccessSolicitations(ArrayList<AccessSolicitation> solicitations)
            throws PersistenceException {
        throwIfUninitialized();
        for (AccessSolicitation s : solicitations) {
            PersistentAccessSolicitation.save(db, s);
        }
    }

    /**
     * Single-item form of storeAccessSolicitations; it inserts one row.
     */
    public void storeAccessSolicitation(AccessSolicitation solicitation)
            throws PersistenceException {
        throwIfUninitialized();
        PersistentAccessSolicitation.save(db, solicitation);
    }

    /**
     * Deletes only the solicitations of the given membership, which must be non-null.
     */
    public void clearAccessSolicitations(TwsMembership membership) throws PersistenceException {
        throwIfUninitialized();
        PersistentAccessSolicitation.removeAll(db, membership);
    }

    /***
     * Certificates
     */

    public void storeCertificate(LockCertificate certificate) throws PersistenceException {
        // Inserts a new certificate row keyed by the certificate's hardware id in the lock_id
        // column. Earlier certificates for the same lock are kept.
        throwIfUninitialized();
        PersistentLockCertificate.save(db, certificate);
    }

    /**
     * Returns null when no certificate exists for hardwareId. When several exist, the one with the
     * earliest created_at is returned.
     */
    public LockCertificate restoreCertificate(long hardwareId) throws PersistenceException {
        throwIfUninitialized();
        return PersistentLockCertificate.restore(db, hardwareId);
    }

    /**
     * Removes every certificate row whose lock_id equals hardwareId.
     */
    public void deleteCertificates(long hardwareId) throws PersistenceException {
        throwIfUninitialized();
        PersistentLockCertificate.removeSetupCertificates(db, hardwareId);
    }

    /***
     * Logs
     */

    public void storeEmbeddedLog(EmbeddedLog embeddedLog) throws PersistenceException {
        // Appends the log as a new row; nothing is returned or set on the log object.
        throwIfUninitialized();
        PersistentEmbeddedLog.save(db, embeddedLog);
    }

    /**
     * Returns all stored logs ordered by log_id ascending.
     */
    public ArrayList<EmbeddedLog> restoreEmbeddedLogs() throws PersistenceException {
        throwIfUninitialized();
        return PersistentEmbeddedLog.restoreAll(db);
    }

    /**
     * A row is deleted only when log_id, lock_id and log_time all equal the log's values, so logs
     * from different locks that share a log_id stay apart.
     */
    public void removeEmbeddedLog(EmbeddedLog embeddedLog) throws PersistenceException {
        throwIfUninitialized();
        PersistentEmbeddedLog.removeOne(db, embeddedLog);
    }

    /***
     * Locks Registered
     */

    public void storeLockRegistration(LockRegistration lockRegistration)
            throws PersistenceException {
        // Inserts and stamps the registration with the new row id, or with -1 if the insert fails.
        throwIfUninitialized();
        PersistentLockRegistration.save(db, lockRegistration);
    }

    /**
     * Deletes every registration row for that hardware id.
     */
    public void removeLockRegistration(long hardwareId) throws PersistenceException {
        throwIfUninitialized();
        PersistentLockRegistration.remove(db, hardwareId);
    }

    /***
     * Locks Visited
     */

    public void storeLockVisit(LockVisit theLock) throws PersistenceException {
        // Same upsert as updateLockVisit: updates the row for this hardware id, or inserts one if
        // none exists.
        throwIfUninitialized();
        PersistentLockVisits.upsert(db, theLock);
    }

    /**
     * Identical to storeLockVisit. Both keep created_at from the first insert.
     */
    public void updateLockVisit(LockVisit theLock) throws PersistenceException {
        throwIfUninitialized();
        PersistentLockVisits.upsert(db, theLock);
    }

    /**
     * Deletes every visit row with the lock's hardware id.
     */
    public void removeLockVisit(LockVisit theLock) throws PersistenceException {
        throwIfUninitialized();
        PersistentLockVisits.remove(db, theLock);
    }

    /**
     * Returns every visit row, each rebuilt by parseCursor.
     */
    public ArrayList<LockVisit> getLockVisits() throws PersistenceException {
        throwIfUninitialized();
        return PersistentLockVisits.restoreAll(db);
    }

    /***
     * Lock Notes
     */

    public void storeLockNote(LockNote lockNote) throws PersistenceException {
        // Inserts the note and writes the new row id back into it. updateLockNote and
        // removeLockNote later rely on that id.
        throwIfUninitialized();
        PersistentLockNotes.save(db, lockNote);
    }

    /**
     * Rewrites the row addressed by the note's persistent id. A missing row is only logged, never
     * inserted.
     */
    public void updateLockNote(LockNote lockNote) throws PersistenceException {
        throwIfUninitialized();
        PersistentLockNotes.update(db, lockNote);
    }

    /**
     * Deletes by persistent id, so the note must have come from storeLockNote or getAllLockNotes.
     */
    public void removeLockNote(LockNote lockNote) throws PersistenceException {
        throwIfUninitialized();
        PersistentLockNotes.remove(db, lockNote);
    }

    /**
     * Empties lock_notes for all memberships.
     */
    public void removeAllLockNotes() throws PersistenceException {
        throwIfUninitialized();
        PersistentLockNotes.removeAll(db);
    }

    /**
     * Returns every note with its persistent id filled in from the row id column.
     */
    public ArrayList<LockNote> getAllLockNotes() throws PersistenceException {
        throwIfUninitialized();
        return PersistentLockNotes.restoreAll(db);
    }

    /***
     * Real Time Status
     */

    public ArrayList<RealTimeStatus> getAllRealTimeStatuses() throws PersistenceException {
        // Returns every stored status regardless of membership.
        throwIfUninitialized();
        return PersistentRealTimeStatus.restoreAll(db);
    }

    /**
     * Same upsert as updateRealTimeStatus, keyed by hardware id. created_at is written only when a
     * new row is inserted.
     */
    public void storeRealTimeStatus(RealTimeStatus rts) throws PersistenceException {
        throwIfUninitialized();
        PersistentRealTimeStatus.upsert(db, rts);
    }

    /**
     * Identical to storeRealTimeStatus.
     */
    public void updateRealTimeStatus(RealTimeStatus rts) throws PersistenceException {
        throwIfUninitialized();
        PersistentRealTimeStatus.upsert(db, rts);
    }

    /**
     * Deletes every status row for that hardware id.
     */
    public void deleteRealTimeStatus(long hardwareId) throws PersistenceException {
        throwIfUninitialized();
        PersistentRealTimeStatus.remove(db, hardwareId);
    }

    /***
     * Tws Account
     */

    public void updateTwsAccount(TwsAccount twsAccount) throws PersistenceException {
        // Upserts the account row keyed by account id and stamps updated_at with the current local
        // time.
        throwIfUninitialized();
        PersistentTwsAccount.update(db, twsAccount);
    }

    /**
     * Returns the first account row, or null when the table is empty.
     */
    public TwsAccount restoreTwsAccount() throws PersistenceException {
        throwIfUninitialized();
        return PersistentTwsAccount.read(db);
    }

    /**
     * Deletes every account row.
     */
    public void removeTwsAccount() throws PersistenceException {
        throwIfUninitialized();
        PersistentTwsAccount.removeAll(db);
    }

    /***
     * Tws Token
     */

    public void updateTwsToken(TwsToken twsToken) throws PersistenceException {
        // Upserts by token client id and stamps updated_at with the current local time, which
        // restoreTwsToken later copies onto the token.
        throwIfUninitialized();
        PersistentTwsToken.update(db, twsToken);
    }

    /**
     * Returns a stored token, preferring one that is not expired. It returns null only when the
     * table is empty.
     */
    public TwsToken restoreTwsToken() throws PersistenceException {
        throwIfUninitialized();
        return PersistentTwsToken.read(db);
    }

    /**
     * Deletes every token row.
     */
    public void removeTwsToken() throws PersistenceException {
        throwIfUninitialized();
        PersistentTwsToken.removeAll(db);
    }

    /***
     * Tws Memberships
     */

    public void updateTwsMembership(TwsMembership twsMembership) throws PersistenceException {
        // Upserts by membership id. A null local update time is stored as empty text and comes
        // back as an unset time.
        throwIfUninitialized();
        PersistentTwsMembership.update(db, twsMembership);
    }

    /**
     * Returns every stored membership, each deserialized from its raw_data column.
     */
    public ArrayList<TwsMembership> restoreTwsMemberships() throws PersistenceException {
        throwIfUninitialized();
        return PersistentTwsMembership.read(db);
    }

    /**
     * Deletes every membership row.
     */
    public void removeTwsMemberships() throws PersistenceException {
        throwIfUninitialized();
        PersistentTwsMembership.removeAll(db);
    }

    /***
     * Pruners
     */

    public void pruneAccessSolicitations(String[] ids) throws PersistenceException {
        // Like every pruner, this rewrites the caller's ids array in place with quoted values.
        // Passing the same array to a second pruner quotes it again: abc becomes 'abc', then
        // '''abc''', which matches no real id, so that second pruner removes every row.
        throwIfUninitialized();
        PersistentAccessSolicitation.prune(db, ids);
    }

    /**
     * Deletes keys whose membership_id is not among ids. An empty array gives NOT IN (), which
     * SQLite accepts as an empty list, so every key row is removed.
     */
    public void pruneKeys(String[] ids) throws PersistenceException {
        throwIfUninitialized();
        PersistentKey.prune(db, ids);
    }

    /**
     * Deletes notes whose membership_id is not among ids. The array is quoted in place as
     * described for the other pruners.
     */
    public void pruneLockNotes(String[] ids) throws PersistenceException {
        throwIfUninitialized();
        PersistentLockNotes.prune(db, ids);
    }

    /**
     * Deletes statuses whose membership_id is not among ids.
     */
    public void pruneRealTimeStatuses(String[] ids) throws PersistenceException {
        throwIfUninitialized();
        PersistentRealTimeStatus.prune(db, ids);
    }

    /**
     * Prunes only the work_sessions table; unsent_work_sessions is left untouched.
     */
    public void pruneWorkSessions(String[] ids) throws PersistenceException {
        throwIfUninitialized();
        PersistentWorkSessions.prune(db, ids);
    }

    /***
     * Work Sessions
     */

    public void saveWorkSession(WorkSession workSession) throws PersistenceException {
        throwIfUninitialized();
        // The table name picks which of the two same-shaped tables gets the row. The result of the
        // insert is ignored.
        PersistentWorkSessions.insert(db, workSession, "work_sessions");
    }

    public ArrayList<WorkSession> getAllWorkSessions() throws PersistenceException {
        throwIfUninitialized();
        // Reads every row of work_sessions and rebuilds each into a WorkSession.
        return PersistentWorkSessions.getAll(db, "work_sessions");
    }

    public void deleteWorkSession(WorkSession workSession) throws PersistenceException {
        throwIfUninitialized();
        // Deletes by session id from work_sessions only.
        PersistentWorkSessions.deleteWorkSession(db, workSession);
    }

    public void deleteAllWorkSessions() throws PersistenceException {
        throwIfUninitialized();
        // Empties work_sessions; unsent_work_sessions keeps its rows.
        PersistentWorkSessions.deleteAll(db, "work_sessions");

    }

    /***
     * Unsent Work Sessions
     */

    public void saveUnsentWorkSession(WorkSession workSession) throws PersistenceException {
        throwIfUninitialized();
        // Same columns as saveWorkSession but in the separate unsent table. A session can be
        // present in both tables at once, and they change independently.
        PersistentWorkSessions.insert(db, workSession, "unsent_work_sessions");
    }

    public ArrayList<WorkSession> getAllUnsentWorkSessions() throws PersistenceException {
        throwIfUninitialized();
        // Reads every row of the unsent table.
        return PersistentWorkSessions.getAll(db, "unsent_work_sessions");
    }

    public void deleteUnsentWorkSession(WorkSession workSession) throws PersistenceException {
        throwIfUninitialized();
        // Deletes by session id from unsent_work_sessions only.
        PersistentWorkSessions.deleteUnsentWorkSession(db, workSession);
    }

    /***
     * Helpers
     */

    private static String getDbDateTime() {
        // Formats the current moment, in the device's default time zone, with the same pattern
        // that the parse overload reads back.
        return getDbDateTime(new Date());
    }

    private static String getDbDateTime(Date date) {
        // A new SimpleDateFormat is built on each call because that class is not thread-safe to
        // share. Locale.US keeps the digits ASCII, and the pattern has no zone, so the text means
        // local time.
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        return format.format(date);
    }

    /**
     * Inverse of the formatting overload. On a ParseException it logs and returns null, and
     * callers hand that null straight to setLocalUpdateDateTime.
     */
    private static Date getDbDateTime(String string) {
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        try {
            return format.parse(string);
        } catch (ParseException parseException) {
            Logger.error(PersistentLockCertificate.class, "Failed to parse time: %s", string);
        }
        return null;
    }

    // Quotes each id as an SQL string literal for use in an IN (...) list
    private static void formatMemberships(String[] ids) {
        for (int i = 0; i < ids.length; i++) {
            // Doubling each single quote keeps an embedded quote inside the literal: o'k becomes
            // 'o''k'. A null element goes through String.valueOf(Object) and becomes 'null'.
            ids[i] = '\'' + String.valueOf(ids[i]).replace("'", "''") + '\'';
        }
    }

    /**
     * Non-static so migrate can reach the outer context field. onCreate hardcodes the same version
     * 31 passed to super, so both numbers must change together when a script is added.
     */
    private class PersistenceDbHelper extends SQLiteOpenHelper {
        private PersistenceDbHelper(Context context) {
            // Database file name, default cursor factory, and schema version. When the stored
            // version is lower than this, SQLiteOpenHelper calls onUpgrade.
            super(context, "teleporte.db", null, 31);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Logger.debug(this, "New database must be created");
            // A fresh install replays every script from v1 through v31 in order instead of using a
            // separate create script. Each new version therefore needs only its own incremental
            // script.
            migrate(db, 0, 31);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Logger.debug(this, "A database migration must be performed");
            Logger.debug(this, "\tOld version: " + oldVersion);
            Logger.debug(this, "\tNew version: " + newVersion);

            // SQLiteOpenHelper runs this inside a transaction, so a statement that throws rolls
            // back the whole upgrade. A missing script is only logged, though, and the version
            // still advances.
            migrate(db, oldVersion, newVersion);
        }

        // Runs the raw resource scripts db_migration_v<n> for each version after oldVersion up to newVersion
        private void migrate(SQLiteDatabase db, int oldVersion, int newVersion) {
            // For example, oldVersion 29 and newVersion 31 run db_migration_v30 and then
            // db_migration_v31. When oldVersion equals newVersion, the loop runs nothing.
            for (int i = oldVersion + 1; i <= newVersion; i++) {
                // Locale.US keeps the number in ASCII digits so the name matches the resource
                // file.
                String fileKey = String.format(Locale.US, "db_migration_v%d", i);
                Logger.debug(this, "Performing database migration: " + fileKey);

                // getIdentifier returns 0 when no raw resource has that name, which the next check
                // treats as a missing script.
                int resourceId = context.getResources().getIdentifier(fileKey, "raw",
                        context.getPackageName());
                if (resourceId != 0) {
                    String sqlCommands = readSqlStatements(context.getResources().openRawResource(resourceId));
                    // The script is split at every semicolon, so a statement cannot carry a
                    // semicolon inside a string literal or trigger body. Blank pieces, such as the
                    // one after the final semicolon, are skipped.
                    for (String sqlCommand : sqlCommands.split(";")) {
                        if (!sqlCommand.trim().isEmpty()) {
                            Logger.debug(this, "Executing migration script: %s", sqlCommand);
                            // The semicolon removed by split is appended again before the
                            // statement runs.
                            db.execSQL(sqlCommand + ";");
                        }
                    }
                } else {
                    Logger.error(this, "Could not find migration file: " + fileKey);
                }
            }
        }

        private String readSqlStatements(InputStream inputStream) {
            // Collects the whole resource in memory, then decodes it with the platform default
            // charset through toString().
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            byte[] buf = new byte[2048];
            int len;
            try {
                // Copies in 2048-byte chunks until read returns -1 at end of stream.
                while ((len = inputStream.read(buf)) != -1) {
                    outputStream.write(buf, 0, len);
                }
                outputStream.close();
                inputStream.close();
            } catch (IOException e) {
                Logger.error(this, "Failed to read sql command");
                Logger.error(this, e.getMessage());
            }
            return outputStream.toString();
        }
    }

    /**
     * Work-session rows live in two tables with identical columns. insert, getAll and deleteAll
     * take the table name from the caller, while prune and the two single deletes name their table
     * themselves.
     */
    private static class PersistentWorkSessions {
        /**
         * Builds one row for either work-session table. getAll reads back exactly these columns.
         */
        private static ContentValues getContent(WorkSession workSession) {
            ContentValues values = new ContentValues();
            // The session id string is the key that both single-row deletes match on.
            values.put("id", workSession.getSessionId());
            values.put("membership_id", workSession.getMembershipId());
            values.put("locksmith_id", workSession.getLocksmithId());
            values.put("started_at_time", workSession.getStartedAtTime());
            values.put("ended_at_time", workSession.getEndedAtTime());
            values.put("started_at_location", workSession.getStartedAtLocation());
            values.put("ended_at_location", workSession.getEndedAtLocation());
            // Booleans are bound by Android's SQLite layer as 1 or 0. getAll therefore compares
            // close_confirmed and auto_suspend with 1.
            values.put("close_confirmed", workSession.isCloseConfirmed());
            values.put("tenant_name", workSession.getTenantName());
            values.put("comments", workSession.getComments());
            values.put("auto_suspend", workSession.isAutoSuspend());
            values.put("wstl", workSession.getWstl());
            // Converted to 1 or 0 explicitly; getAll treats only 1 as active.
            values.put("is_active", workSession.isActive() ? 1 : 0);
            return values;
        }

        private static void prune(SQLiteDatabase db, String[] tws_membership_ids) {
            // Quotes the ids in place before they are joined into the SQL text.
            formatMemberships(tws_membership_ids);
            // For ids a and b, this produces DELETE FROM work_sessions WHERE membership_id NOT IN
            // ('a', 'b');
            String sql = String.format("DELETE FROM %s WHERE %s NOT IN (%s);",
                    "work_sessions",
                    "membership_id",
                    TextUtils.join(", ", tws_membership_ids));
            db.execSQL(sql);
        }

        private static void insert(SQLiteDatabase db, WorkSession workSession, String tableName) {
            // The table argument is either work_sessions or unsent_work_sessions, as passed by the
            // public save methods.
            db.insert(tableName, null, getContent(workSession));
        }

        private static void deleteWorkSession(SQLiteDatabase db, WorkSession workSession) {
            // Only work_sessions is touched; a copy of the same session in the unsent table
            // remains.
            db.delete(
                    "work_sessions",
                    "id = ?",
                    new String[]{String.valueOf(workSession.getSessionId())}
            );
        }

        private static void deleteUnsentWorkSession(SQLiteDatabase db, WorkSession workSession) {
            // Mirror of deleteWorkSession for the unsent table.
            db.delete(
                    "unsent_work_sessions",
                    "id = ?",
                    new String[]{String.valueOf(workSession.getSessionId())}
            );
        }

        private static void deleteAll(SQLiteDatabase db, String tableName) {
            // The table name is formatted into the statement, so it must be one of the fixed names
            // used by the public methods.
            db.execSQL(
                    String.format(
                            "DELETE FROM %s",
                            tableName)
            );
        }

        private static ArrayList<WorkSession> getAll(SQLiteDatabase db, String tableName) {
            final String columns[] = {
                    "id",
                    "membership_id",
                    "locksmith_id",
                    "started_at_time",
                    "ended_at_time",
                    "started_at_location",
                    "ended_at_location",
                    "close_confirmed",
                    "tenant_name",
                    "comments",
                    "auto_suspend",
                    "wstl",
                    "is_active"
            };
            // The first argument asks for distinct rows, so two rows with identical values in
            // every selected column come back as one session.
            Cursor cursor = db.query(true, tableName, columns, null, null, null, null, null, null);
            ArrayList<WorkSession> results = new ArrayList<>();
            // Column positions are looked up again on each row; they are the same for the whole
            // cursor.
            while (cursor.moveToNext()) {
                int idIndex = cursor.getColumnIndex("id");
                int membershipIdIndex = cursor.getColumnIndex("membership_id");
                int locksmithIdIndex = cursor.getColumnIndex("locksmith_id");
                int startedTimeIndex = cursor.getColumnIndex("started_at_time");
                int endedTimeIndex = cursor.getColumnIndex("ended_at_time");
                int startedLocationIndex = cursor.getColumnIndex("started_at_location");
                int endedLocationIndex = cursor.getColumnIndex("ended_at_location");
                int closeConfirmedIndex = cursor.getColumnIndex("close_confirmed");
                int tenantNameIndex = cursor.getColumnIndex("tenant_name");
                int commentsIndex = cursor.getColumnIndex("comments");
                int autoSuspendIndex = cursor.getColumnIndex("auto_suspend");
                int wstlIndex = cursor.getColumnIndex("wstl");
                int isActiveIndex = cursor.getColumnIndex("is_active");

                String id = cursor.getString(idIndex);
                String membershipId = cursor.getString(membershipIdIndex);
                String locksmithId = cursor.getString(locksmithIdIndex);
                long startedTime = cursor.getLong(startedTimeIndex);
                long endedTime = cursor.getLong(endedTimeIndex);
                String startedLocation = cursor.getString(startedLocationIndex);
                String endedLocation = cursor.getString(endedLocationIndex);
                int closeConfirmed = cursor.getInt(closeConfirmedIndex);
                String tenantName = cursor.getString(tenantNameIndex);
                String comments = cursor.getString(commentsIndex);
                int autoSuspend = cursor.getInt(autoSuspendIndex);
                long wstl = cursor.getLong(wstlIndex);
                int isActive = cursor.getInt(isActiveIndex);

                WorkSession.Builder builder = new WorkSession.Builder();
                builder.setSessionId(id);
                builder.setMembershipId(membershipId);
                builder.setLocksmithId(locksmithId);
                builder.setStartedAtTime(startedTime);
                builder.setEndedAtTime(endedTime);
                builder.setStartedAtLocation(startedLocation);
                builder.setEndedAtLocation(endedLocation);
                // Only 1 counts as true; a 0 or any other stored integer reads back as false.
                builder.setCloseConfirmed(1 == closeConfirmed);
                builder.setTenantName(tenantName);
                builder.setComments(comments);
                builder.setAutoSuspend(1 == autoSuspend);
                builder.setWstl(wstl);
                builder.setIsActive(1 == isActive);

                WorkSession workSession = builder.build();
                results.add(workSession);
            }

            // Closed only after the loop finishes, so an exception in the builder leaves the
            // cursor open.
            cursor.close();
            return results;
        }
    }

    /**
     * Memberships are stored whole as serialized text, with id and updated_at kept in their own
     * columns for matching and for the local update time.
     */
    private static class PersistentTwsMembership {
        private static ContentValues getContent(TwsMembership membership) {
            ContentValues values = new ContentValues();
            values.put("id", membership.getId());
            // The entire membership becomes raw_data; read() deserializes it back with the same
            // Serializer and class.
            values.put("raw_data", Serializer.serialize(membership, TwsMembership.class));
            Date updatedAt = membership.getLocalUpdateDateTime();
            // A null local update time is written as empty text. read() checks for that text and
            // then leaves the time unset.
            if (null != updatedAt) {
                values.put("updated_at", getDbDateTime(updatedAt));
            } else {
                values.put("updated_at", "");
            }

            return values;
        }

        private static void update(SQLiteDatabase db, TwsMembership membership) {
            String conditions = "id = ?";
            String arguments[] = {membership.getId()};
            ContentValues values = getContent(membership);

            // Tries an update first; 0 rows updated means no row had this id, and the same values
            // are then inserted.
            int updated = db.update("tws_memberships", values, conditions, arguments);
            if (updated <= 0) {
                db.insert("tws_memberships", null, values);
            }
        }

        private static ArrayList<TwsMembership> read(SQLiteDatabase db) {
            ArrayList<TwsMembership> list = new ArrayList<>();
            String[] columns = new String[]{"updated_at", "raw_data"};
            // No order is requested, so the list follows whatever row order SQLite returns.
            Cursor cursor = db.query(true, "tws_memberships", columns, null, null, null, null, null, null);
            while (cursor.moveToNext()) {
                int rawDataIndex = cursor.getColumnIndex("raw_data");
                int updatedIndex = cursor.getColumnIndex("updated_at");
                TwsMembership membership = Serializer.deserialize(cursor.getString(rawDataIndex), TwsMembership.class);
                String updatedAt = cursor.getString(updatedIndex);
                // The stored text is parsed only when it is non-empty, matching the encoding in
                // getContent.
                if (!updatedAt.isEmpty()) {
                    Date date = getDbDateTime(updatedAt);
                    // A parse failure yields null here, which clears the time on the restored
                    // membership.
                    membership.setLocalUpdateDateTime(date);
                }

                list.add(membership);
            }

            cursor.close();
            return list;
        }

        private static void removeAll(SQLiteDatabase db) {
            db.delete("tws_memberships", null, null);
        }
    }

    /**
     * Stores tokens keyed by client id. read() picks one token from the rows rather than returning
     * all of them.
     */
    private static class PersistentTwsToken {

        private static ContentValues getContent(TwsToken token) {
            ContentValues values = new ContentValues();
            values.put("id", token.getTwsTokenClientId());
            values.put("raw_data", Serializer.serialize(token, TwsToken.class));
            // updated_at is always the time of this write, not a value taken from the token, so
            // each update refreshes it.
            values.put("updated_at", getDbDateTime());

            return values;
        }

        private static void update(SQLiteDatabase db, TwsToken token) {
            String conditions = "id = ?";
            String arguments[] = {token.getTwsTokenClientId()};
            ContentValues values = getContent(token);

            // Same update-then-insert sequence as the membership helper, matched on the client id.
            int updated = db.update("tws_tokens", values, conditions, arguments);
            if (updated <= 0) {
                db.insert("tws_tokens", null, values);
            }
        }

        // Walks back from the last row until a token that is not expired is found;
        // if all are expired, the last one examined is returned
        private static TwsToken read(SQLiteDatabase db) {
            final String columns[] = {
                    "updated_at",
                    "raw_data"
            };
            // The sixth argument is groupBy, not orderBy, so rows with the same updated_at text
            // collapse into one group. No order is requested, so which row is last depends on the
            // group order SQLite returns.
            final Cursor cursor = db.query(true, "tws_tokens", columns, null, null, "updated_at", null, null, null);

            // Counts rows after grouping, so tokens that share an updated_at count once.
            Logger.debug(PersistentTwsToken.class, "Found %d tokens in the database", cursor.getCount());

            TwsToken token = null;

            // moveToLast fails on an empty result, which leaves token null.
            if (cursor.moveToLast()) {
                // moveToPrevious from the first row puts the cursor before it, which ends the
                // loop.
                while (!cursor.isBeforeFirst()) {
                    int rawDataIndex = cursor.getColumnIndex("raw_data");
                    int updatedIndex = cursor.getColumnIndex("updated_at");

                    token = Serializer.deserialize(cursor.getString(rawDataIndex), TwsToken.class);
                    // The token's local update time is replaced with the stored updated_at. It
                    // becomes null if that text does not parse.
                    token.setLocalUpdateDateTime(getDbDateTime(cursor.getString(updatedIndex)));

                    // With two rows where the last is expired and the one before is valid, the
                    // loop breaks on the second pass and returns the valid token.
                    if (!token.isExpired()) {
                        break;
                    }

                    Logger.warn(PersistentTwsToken.class, "Token in db is expired %s.", token.toDebugString());
                    cursor.moveToPrevious();
                }
            }

            cursor.close();
            return token;
        }

        private static void removeAll(SQLiteDatabase db) {
            db.delete("tws_tokens", null, null);
        }
    }

    /**
     * Holds the signed-in account, expected to be a single row keyed by account id.
     */
    private static class PersistentTwsAccount {
        private static ContentValues getContent(TwsAccount account) {
            ContentValues values = new ContentValues();
            values.put("id", account.getId());
            values.put("raw_data", Serializer.serialize(account, TwsAccount.class));
            // As with tokens, updated_at is set to the current time on every write.
            values.put("updated_at", getDbDateTime());

            return values;
        }

        private static void update(SQLiteDatabase db, TwsAccount account) {
            String conditions = "id = ?";
            String arguments[] = {account.getId()};
            ContentValues values = getContent(account);

            // Updates by account id and inserts when no row matched. An account with a different
            // id therefore adds a second row.
            int updated = db.update("tws_accounts", values, conditions, arguments);
            if (updated <= 0) {
                db.insert("tws_accounts", null, values);
            }
        }

        private static TwsAccount read(SQLiteDatabase db) {
            final String columns[] = {
                    "updated_at",
                    "raw_data"
            };
            // No order is requested, so with several rows, which one comes first depends on
            // SQLite.
            final Cursor cursor = db.query(true, "tws_accounts", columns, null, null, null, null, null, null);

            TwsAccount account = null;
            if (cursor.moveToFirst()) {
                int rawDataIndex = cursor.getColumnIndex("raw_data");
                int updatedIndex = cursor.getColumnIndex("updated_at");

                account = Serializer.deserialize(cursor.getString(rawDataIndex), TwsAccount.class);
                account.setLocalUpdateDateTime(getDbDateTime(cursor.getString(updatedIndex)));

                // Extra rows are only logged; the first row's account is still returned.
                if (!cursor.isLast()) {
                    Logger.error(PersistentTwsAccount.class, "There are more than one accounts on the phone");
                }
            }

            cursor.close();
            return account;
        }

        private static void removeAll(SQLiteDatabase db) {
            db.delete("tws_accounts", null, null);
        }
    }

    /**
     * Notes are addressed by the row id column returned from insert, not by their uuid.
     */
    private static class PersistentLockNotes {
        private static ContentValues getContent(LockNote lockNote) {
            ContentValues values = new ContentValues();
            values.put("uuid", lockNote.getUuid());
            values.put("hardware_id", lockNote.getHardwareId());
            values.put("user_id", lockNote.getUserId());
            values.put("locksmith_uuid", lockNote.getLocksmithUuid());
            values.put("membership_id", lockNote.getTwsMembershipId());
            values.put("location", lockNote.getLocation());
            values.put("message", lockNote.getMessage());
            values.put("photo", lockNote.getPhoto());
            values.put("lock_name", lockNote.getLockName());
            values.put("support_ticket_attempts", lockNote.getSupportTicketAttempts());
            values.put("work_session_id", lockNote.getWorkSessionId());
            // The id column is not written, so inserts get a new row id and updates keep the
            // existing one.
            values.put("taken_at", lockNote.getTakenAt());

            return values;
        }

        private static void save(SQLiteDatabase db, LockNote lockNote) {
            // insert returns the new row id, or -1 on failure, and that value becomes the note's
            // persistent id.
            long insertId = db.insert("lock_notes", null, getContent(lockNote));
            lockNote.setPersistentId(insertId);
        }

        private static void remove(SQLiteDatabase db, LockNote lockNote) {
            String whereClauses = "id = ?";
            // The persistent id is sent as text; SQLite compares it with the id column to find the
            // row.
            String whereArgs[] = new String[]{String.valueOf(lockNote.getPersistentId())};

            db.delete("lock_notes", whereClauses, whereArgs);
        }

        private static void removeAll(SQLiteDatabase db) {
            db.execSQL(
                    String.format(
                            "DELETE FROM %s",
                            "lock_notes")
            );
        }

        private static ArrayList<LockNote> restoreAll(SQLiteDatabase db) {
            final String columns[] = {
                    "id",
                    "uuid",
                    "hardware_id",
                    "user_id",
                    "membership_id",
                    "locksmith_uuid",
                    "location",
                    "message",
                    "photo",
                    "server_name",
                    "lock_name",
                    "support_ticket_attempts",
                    "work_session_id",
                    "taken_at"
            };
            ArrayList<LockNote> notes = new ArrayList<>();
            // Because the row id is selected, the distinct flag never merges two separate notes.
            final Cursor cursor = db.query(true, "lock_notes", columns, null, null, null, null, null, null);

            while (cursor.moveToNext()) {
                int idIndex = cursor.getColumnIndex("id");
                int uuidIndex = cursor.getColumnIndex("uuid");
                int twsMembershipIdIndex = cursor.getColumnIndex("membership_id");
                int hardwareIdIndex = cursor.getColumnIndex("hardware_id");
                int userIdIndex = cursor.getColumnIndex("user_id");
                int locksmithUuidIndex = cursor.getColumnIndex("locksmith_uuid");
                int locationIndex = cursor.getColumnIndex("location");
                int messageIndex = cursor.getColumnIndex("message");
                int photoIndex = cursor.getColumnIndex("photo");
                int lockNameIndex = cursor.getColumnIndex("lock_name");
                int supportTicketAttemptsIndex = cursor.getColumnIndex("support_ticket_attempts");
                int workSessionIdIndex = cursor.getColumnIndex("work_session_id");
                int takenAtIndex = cursor.getColumnIndex("taken_at");

                long persistentId = cursor.getLong(idIndex);
                String uuid = cursor.getString(uuidIndex);
                long hardwareId = cursor.getLong(hardwareIdIndex);
                // user_id is read as an int, so the note's user id is limited to the int range.
                int userId = cursor.getInt(userIdIndex);
                String twsMemberId = cursor.getString(twsMembershipIdIndex);
                String locksmithUuid = cursor.getString(locksmithUuidIndex);
                String location = cursor.getString(locationIndex);
                String message = cursor.getString(messageIndex);
                String photo = cursor.getString(photoIndex);
                String lockName = cursor.getString(lockNameIndex);
                int supportTicketAttempts = cursor.getInt(supportTicketAttemptsIndex);
                String workSessionId = cursor.getString(workSessionIdIndex);
                long takenAt = cursor.getLong(takenAtIndex);

                LockNote.Builder builder = new LockNote.Builder();
                builder.setPersistentId(persistentId);
                builder.setUuid(uuid);
                builder.setTwsMembershipId(twsMemberId);
                builder.setHardwareId(hardwareId);
                builder.setUserId(userId);
                builder.setLocksmithUuid(locksmithUuid);
                builder.setLocation(location);
                builder.setMessage(message);
                builder.setPhoto(photo);
                builder.setLockName(lockName);
                builder.setSupportTicketAttempts(supportTicketAttempts);
                builder.setWorkSessionId(workSessionId);
                builder.setTakenAt(takenAt);

                LockNote lockNote = builder.build();
                notes.add(lockNote);
            }

            cursor.close();
            return notes;
        }

        private static void update(SQLiteDatabase db, LockNote lockNote) {
            String whereClauses = "id = ?";
            String whereArgs[] = new String[]{String.valueOf(lockNote.getPersistentId())};

            // The whole row is rewritten from the note's current fields, uuid and membership
            // included.
            int updated = db.update("lock_notes", getContent(lockNote), whereClauses, whereArgs);
            // Zero rows means the persistent id matched nothing. The note is not inserted in that
            // case; only an error is logged.
            if (updated != 1) {
                Logger.error(PersistentLockNotes.class, "Expected 1 lock to be updated. Actual=%d", updated);
            }
        }

        private static void prune(SQLiteDatabase db, String[] tws_membership_ids) {
            // Quotes the ids in place; the statement shape matches the work-session pruner.
            formatMemberships(tws_membership_ids);
            String sql = String.format("DELETE FROM %s WHERE %s NOT IN (%s);",
                    "lock_notes",
                    "membership_id",
                    TextUtils.join(", ", tws_membership_ids));
            db.execSQL(sql);
        }
    }

    /**
     * Holds one status row per hardware id, kept by the update-then-insert step in upsert.
     */
    private static class PersistentRealTimeStatus {
        /**
         * The flag adds created_at only on insert, so updates keep the time the status was first
         * stored.
         */
        private static ContentValues getContent(RealTimeStatus status, boolean createdAt) {
            ContentValues values = new ContentValues();
            values.put("hardware_id", status.getHardwareId());
            values.put("membership_id", status.getMembershipId());
            values.put("fingerprints", status.getFingerprints());
            values.put("status_type", status.getStatusType());
            values.put("raw_data", status.getRawData());
            values.put("trusted_time", status.getTrustedTime());
            values.put("updated_at", status.getUpdatedAt());
            values.put("work_session_id", status.getWorkSessionId());

            if (createdAt) {
                values.put("created_at", status.getCreatedAt());
            }

            return values;
        }

        private static void remove(SQLiteDatabase db, long hardware_id) {
            String conditions = "hardware_id = ?";
            String arguments[] = {String.valueOf(hardware_id)};

            // Deletes every status row with this hardware id, whatever its membership.
            db.delete("real_time_status", conditions, arguments);
        }

        private static ArrayList<RealTimeStatus> restoreAll(SQLiteDatabase db) {
            final String columns[] = {
                    "hardware_id",
                    "membership_id",
                    "fingerprints",
                    "status_type",
                    "raw_data",
                    "trusted_time",
                    "created_at",
                    "updated_at",
                    "work_session_id"
            };
            ArrayList<RealTimeStatus> results = new ArrayList<>();
            // The selected columns carry no unique id, so two rows with identical values would
            // come back as one status.
            final Cursor cursor = db.query(true, "real_time_status", columns, null, null, null, null, null, null);

            while (cursor.moveToNext()) {
                int hardwareIdIndex = cursor.getColumnIndex("hardware_id");
                int membershipIdIndex = cursor.getColumnIndex("membership_id");
                int fingerprintsIndex = cursor.getColumnIndex("fingerprints");
                int statusTypeIndex = cursor.getColumnIndex("status_type");
                int rawDataIndex = cursor.getColumnIndex("raw_data");
                int trustedTimeIndex = cursor.getColumnIndex("trusted_time");
                int createdAtIndex = cursor.getColumnIndex("created_at");
                int updatedAtIndex = cursor.getColumnIndex("updated_at");
                int workSessionIdIndex = cursor.getColumnIndex("work_session_id");

                long hardwareId = cursor.getLong(hardwareIdIndex);
                String membershipId = cursor.getString(membershipIdIndex);
                String fingerprints = cursor.getString(fingerprintsIndex);
                // status_type is read as an int, matching the int-typed builder setter.
                int statusType = cursor.getInt(statusTypeIndex);
                String rawData = cursor.getString(rawDataIndex);
                long trustedTime = cursor.getLong(trustedTimeIndex);
                long createdAt = cursor.getLong(createdAtIndex);
                long updatedAt = cursor.getLong(updatedAtIndex);
                String workSessionId = cursor.getString(workSessionIdIndex);

                RealTimeStatus.Builder builder = new RealTimeStatus.Builder();
                builder.setHardwareId(hardwareId);
                builder.setMembershipId(membershipId);
                builder.setFingerprints(fingerprints);
                builder.setStatusType(statusType);
                builder.setRawData(rawData);
                builder.setTrustedTime(trustedTime);
                builder.setCreatedAt(createdAt);
                builder.setUpdatedAt(updatedAt);
                builder.setWorkSessionId(workSessionId);

                RealTimeStatus status = builder.build();
                results.add(status);
            }

            cursor.close();
            return results;
        }

        private static void upsert(SQLiteDatabase db, RealTimeStatus status) {
            String conditions = "hardware_id = ?";
            String arguments[] = {String.valueOf(status.getHardwareId())};

            // The update omits created_at. If a row for this hardware id exists, its original
            // created_at survives.
            int updated = db.update("real_time_status", getContent(status, false), conditions, arguments);
            // When no row exists, the insert includes created_at from the status, so the first
            // write fixes it.
            if (updated <= 0) {
                db.insert("real_time_status", null, getContent(status, true));
            }
        }

        private static void prune(SQLiteDatabase db, String[] tws_membership_ids) {
            formatMemberships(tws_membership_ids);
            String sql = String.format("DELETE FROM %s WHERE %s NOT IN (%s);",
                    "real_time_status",
                    "membership_id",
                    TextUtils.join(", ", tws_membership_ids));
            db.execSQL(sql);
        }
    }

    /**
     * Embedded logs carry no row id of their own; they are identified by log_id, lock_id and
     * log_time.
     */
    private static class PersistentEmbeddedLog {
        public static void save(SQLiteDatabase db, EmbeddedLog embeddedLog) {
            // Inserted with no return value kept, so the log object is not changed by saving.
            db.insert("lock_logs", null, getContent(embeddedLog));
        }

        private static ArrayList<EmbeddedLog> restoreAll(SQLiteDatabase db) {
            final String columns[] = {
                    "log_id",
                    "lock_id",
                    "user_id",
                    "log_type",
                    "log_time",
                    "membership_id",
                    "location",
                    "firmware_version",
                    "configuration",
                    "service_uuid",
                    "raw_data",
                    "work_session_id",
                    "server_clock",
                    "lock_clock"
            };
            ArrayList<EmbeddedLog> results = new ArrayList<>();
            // Ordered by log_id ascending. The distinct flag merges rows that are identical in
            // every selected column.
            final Cursor c = db.query(true, "lock_logs", columns, null, null, null, null, "log_id", null);

            while (c.moveToNext()) {
                int idIndex = c.getColumnIndex("log_id");
                int lockIdIndex = c.getColumnIndex("lock_id");
                int userIdIndex = c.getColumnIndex("user_id");
                int typeIndex = c.getColumnIndex("log_type");
                int timeIndex = c.getColumnIndex("log_time");
                int membershipIdIndex = c.getColumnIndex("membership_id");
                int locationIndex = c.getColumnIndex("location");
                int firmwareVersionIndex = c.getColumnIndex("firmware_version");
                int configurationIndex = c.getColumnIndex("configuration");
                int serviceUuidIndex = c.getColumnIndex("service_uuid");
                int rawDataIndex = c.getColumnIndex("raw_data");
                int twsSessionIndex = c.getColumnIndex("work_session_id");
                int serverClockIndex = c.getColumnIndex("server_clock");
                int lockClockIndex = c.getColumnIndex("lock_clock");

                EmbeddedLog.Builder builder = new EmbeddedLog.Builder();
                builder.setLogId(c.getLong(idIndex));
                builder.setLockId(c.getLong(lockIdIndex));
                builder.setUserId(c.getLong(userIdIndex));
                builder.setType(c.getLong(typeIndex));
                builder.setTime(c.getLong(timeIndex));
                builder.setMembershipId(c.getString(membershipIdIndex));
                builder.setLocation(c.getString(locationIndex));
                builder.setFirmwareVersion(c.getString(firmwareVersionIndex));
                builder.setConfiguration(c.getInt(configurationIndex));

                // getColumnIndex returns -1 for a column absent from the cursor. Such a field is
                // then left at the builder's default instead of being read.
                if (serviceUuidIndex != -1)
                    builder.setServiceUuid(c.getString(serviceUuidIndex));
                if (rawDataIndex != -1)
                    builder.setRawData(c.getString(rawDataIndex));
                if (twsSessionIndex != -1)
                    builder.setWorkSessionId(c.getString(twsSessionIndex));
                if (serverClockIndex != -1)
                    builder.setServerClock(c.getLong(serverClockIndex));
                if (lockClockIndex != -1)
                    builder.setLockClock(c.getLong(lockClockIndex));

                builder.build();
                EmbeddedLog entry = builder.build();
                results.add(entry);
            }

            c.close();
            return results;
        }

        private static void removeOne(SQLiteDatabase db, EmbeddedLog embeddedLog) {
            // All three values go in as bound arguments. A log whose time was changed after it was
            // read no longer matches its row.
            db.delete("lock_logs",
                    String.format(
                            Locale.US,
                            "%s = ? AND %s = ? AND %s = ?",
                            "log_id",
                            "lock_id",
                            "log_time"),
                    new String[]{
                            String.valueOf(embeddedLog.getLogId()),
                            String.valueOf(embeddedLog.getLockId()),
                            String.valueOf(embeddedLog.getTime())
                    });
        }

        private static ContentValues getContent(EmbeddedLog entry) {
            ContentValues values = new ContentValues();
            values.put("log_id", entry.getLogId());
            values.put("lock_id", entry.getLockId());
            values.put("user_id", entry.getUserId());
            values.put("log_type", entry.getType());
            values.put("membership_id", entry.getMembershipId());
            values.put("log_time", entry.getTime());
            values.put("location", entry.getLocation());
            values.put("firmware_version", entry.getFirmwareVersion());
            values.put("configuration", entry.getConfiguration());
            values.put("service_uuid", entry.getServiceUuid());
            values.put("raw_data", entry.getRawData());
            values.put("work_session_id", entry.getWorkSessionId());
            // Both clocks are written as given; the lock-side and server-side times are kept as
            // separate columns.
            values.put("server_clock", entry.getServerClock());
            values.put("lock_clock", entry.getLockClock());
            return values;
        }
    }

    /**
     * Certificates per lock: saving always adds a row, and restore returns the earliest one by
     * created_at.
     */
    private static class PersistentLockCertificate {
        public static void save(SQLiteDatabase db, LockCertificate certificate) {
            // getContent writes no created_at, so that column gets whatever the table gives a new
            // row.
            db.insert("lock_certificates", null, getContent(certificate));
        }

        private static LockCertificate restore(SQLiteDatabase db, long hardwareId) {
            // Filters on lock_id, with created_at as the orderBy argument, so the rows are
            // ascending and the first is the oldest.
            Cursor c = db
                    .query(
                            true,
                            "lock_certificates",
                            new String[]{
                                    "raw_data",
                                    "created_at"},
                            "lock_id = ?",
                            new String[]{
                                    String.valueOf(hardwareId)},
                            null,
                            null,
                            "created_at",
                            null);

            LockCertificate cert = null;
            // On a fresh cursor moveToNext lands on the first row; later rows are ignored.
            if (c.moveToNext()) {
                int dataIndex = c.getColumnIndex("raw_data");
                int timeIndex = c.getColumnIndex("created_at");
                String data = c.getString(dataIndex);
                String time = c.getString(timeIndex);

                Date date = null;
                // The pattern matches the stored text. A parse failure leaves date null, but the
                // certificate is still built and returned.
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                try {
                    date = format.parse(time);
                } catch (ParseException e) {
                    Logger.error(PersistentLockCertificate.class, "Failed to parse created at date time of the lock certificate in the database");
                }
                cert = new LockCertificate(data, hardwareId, date);
            }

            c.close();
            return cert;
        }

        private static ContentValues getContent(LockCertificate certificate) {
            ContentValues values = new ContentValues();
            values.put("raw_data", certificate.getStringValue());
            values.put("lock_id", certificate.getHardwareId());

            return values;
        }

        private static void removeSetupCertificates(SQLiteDatabase db, long hardwareId) {
            // hardwareId is a long, so the formatted text is a plain integer literal in the
            // statement.
            db.execSQL(String.format("DELETE FROM %s WHERE %s = %s", "lock_certificates", "lock_id", String.valueOf(hardwareId)));
        }
    }

    /**
     * Solicitations are grouped by membership. Restore and removeAll filter on membership_id, and
     * prune keeps only the listed memberships.
     */
    private static class PersistentAccessSolicitation {
        private static ContentValues getContent(AccessSolicitation solicitation) {
            ContentValues values = new ContentValues();
            values.put("id", solicitation.getId());
            values.put("lock_id", solicitation.getLockId());
            values.put("requestor_id", solicitation.getRequestorId());
            values.put("status", solicitation.getStatus());
            // The solicitation's created time is stored as given and read back as a long in
            // restoreAll.
            values.put("created_at", solicitation.getCreatedTime());
            values.put("membership_id", solicitation.getMembershipId());
            values.put("work_session_id", solicitation.getWorkSessionId());

            return values;
        }

        public static void save(SQLiteDatabase db, AccessSolicitation solicitation) {
            // Each save adds a row; the insert result is ignored, so a failed insert leaves no
            // trace.
            db.insert("access_request_solicitations", null, getContent(solicitation));
        }

        public static void removeAll(SQLiteDatabase database, TwsMembership membership) {
            // Deletes only this membership's rows. The membership is dereferenced, so it must not
            // be null.
            database.delete(
                    "access_request_solicitations",
                    "membership_id = ?",
                    new String[]{String.valueOf(membership.getId())}
            );
        }

        private static void prune(SQLiteDatabase db, String[] tws_membership_ids) {
            // Quotes the ids in place before joining them into the NOT IN list.
            formatMemberships(tws_membership_ids);
            String sql = String.format("DELETE FROM %s WHERE %s NOT IN (%s);",
                    "access_request_solicitations",
                    "membership_id",
                    TextUtils.join(", ", tws_membership_ids));
            db.execSQL(sql);
        }

        public static ArrayList<AccessSolicitation> restoreAll(SQLiteDatabase db, TwsMembership membership) {
            final String columns[] = {
                    "id",
                    "lock_id",
                    "membership_id",
                    "requestor_id",
                    "status",
                    "created_at",
                    "work_session_id"
            };
            ArrayList<AccessSolicitation> solicitations = new ArrayList<>();
            // Reads only the solicitations whose membership_id equals the given membership's id.
            final Cursor c = db.query(
                    true,
                    "access_request_solicitations",
                    columns,
                    "membership_id = ?",
                    new String[]{String.valueOf(membership.getId())},
                    null,
                    null,
                    null,
                    null);

            while (c.moveToNext()) {
                int idIndex = c.getColumnIndex("id");
                int lockIdIndex = c.getColumnIndex("lock_id");
                int membershipIdIndex = c.getColumnIndex("membership_id");
                int requestorIdIndex = c.getColumnIndex("requestor_id");
                int statusIndex = c.getColumnIndex("status");
                int createdAtIndex = c.getColumnIndex("created_at");
                int workSessionIndex = c.getColumnIndex("work_session_id");

                long id = c.getLong(idIndex);
                String membershipId = c.getString(membershipIdIndex);
                long lockId = c.getLong(lockIdIndex);
                long requestorId = c.getLong(requestorIdIndex);
                // status is read as a long and passed back unchanged to setStatus.
                long status = c.getLong(statusIndex);
                long createdAt = c.getLong(createdAtIndex);
                String workSessionId = c.getString(workSessionIndex);

                AccessSolicitation solicitation = new AccessSolicitation();
                solicitation.setId(id);
                solicitation.setMembershipId(membershipId);
                solicitation.setLockId(lockId);
                solicitation.setRequestorId(requestorId);
                solicitation.setStatus(status);
                solicitation.setCreatedAt(createdAt);
                solicitation.setWorkSessionId(workSessionId);

                solicitations.add(solicitation);
            }

            c.close();
            return solicitations;
        }
    }

    /**
     * Records which hardware id goes with which MAC address.
     */
    private static class PersistentLockRegistration {
        public static void save(SQLiteDatabase db, LockRegistration register) {
            long id = db.insert("locks_registered", null, getContent(register));
            // The new row id, or -1 on a failed insert, is written back to the registration.
            register.setPersistentId(id);
        }

        private static void remove(SQLiteDatabase db, long hardwareId) {
            // Locale.US keeps the %d digits ASCII. The id is written inside quotes, so SQLite
            // receives it as a text literal.
            db.execSQL(
                    String.format(
                            Locale.US,
                            "DELETE FROM %s WHERE %s = '%d'",
                            "locks_registered",
                            "hardware_id",
                            hardwareId)
            );
        }

        private static ContentValues getContent(LockRegistration register) {
            ContentValues values = new ContentValues();
            values.put("hardware_id", register.getHardwareId());
            values.put("mac_address", register.getMacAddress());
            return values;
        }
    }

    /**
     * Keys are stored as serialized text plus a membership_id column, so queries filter by
     * membership without deserializing.
     */
    private static class PersistentKey {
        public static void save(SQLiteDatabase db, Key key) {
            long keyId = db.insert("keys", null, getContent(key));
            // Writes the new row id, or -1 on failure, back to the key. remove later matches on
            // it.
            key.setPersistentId(keyId);
        }

        public static void remove(SQLiteDatabase db, Key key) {
            String conditions = "id = ?";
            String arguments[] = new String[]{String.valueOf(key.getPersistentId())};

            db.delete("keys", conditions, arguments);
        }

        private static void removeAll(SQLiteDatabase db, TwsMembership membership) {
            // With no membership, every key row is deleted; with one, only that membership's rows
            // are.
            if (null != membership) {
                String conditions = "membership_id = ?";
                String arguments[] = {String.valueOf(membership.getId())};
                db.delete("keys", conditions, arguments);
            } else {
                db.delete("keys", null, null);
            }
        }

        private static void prune(SQLiteDatabase db, String[] tws_membership_ids) {
            // Quotes the ids in place before joining them into the NOT IN list.
            formatMemberships(tws_membership_ids);
            String sql = String.format("DELETE FROM %s WHERE %s NOT IN (%s);",
                    "keys",
                    "membership_id",
                    TextUtils.join(", ", tws_membership_ids));
            db.execSQL(sql);
        }

        private static ArrayList<Key> restoreAll(SQLiteDatabase db, TwsMembership membership) {
            final String columns[] = new String[]{"id", "raw_data", "membership_id"};

            ArrayList<Key> keys = new ArrayList<>();

            Cursor c;
            // Both branches order by created_at ascending and differ only in the membership
            // filter.
            if (null == membership) {
                c = db.query(
                        true,
                        "keys",
                        columns,
                        null,
                        null,
                        null,
                        null,
                        "created_at",
                        null);
            } else {
                c = db.query(
                        true,
                        "keys",
                        columns,
                        "membership_id = ?",
                        new String[]{String.valueOf(membership.getId())},
                        null,
                        null,
                        "created_at",
                        null);
            }
            while (c.moveToNext()) {
                int rawDataIndex = c.getColumnIndex("raw_data");
                int idIndex = c.getColumnIndex("id");
                int membershipIdIndex = c.getColumnIndex("membership_id");

                String key = c.getString(rawDataIndex);
                long id = c.getLong(idIndex);
                String membershipId = c.getString(membershipIdIndex);

                Key deserializedKey = Serializer.deserialize(key, Key.class);
                // The persistent id and membership reference come from the row's columns, not from
                // raw_data, so they win over anything in the serialized text.
                deserializedKey.setPersistentId(id);
                deserializedKey.setMembershipReference(membershipId);
                keys.add(deserializedKey);
            }

            c.close();
            return keys;
        }

        private static ContentValues getContent(Key key) {
            ContentValues values = new ContentValues();
            // The serialized text does not drive the membership filter. The separate membership_id
            // column below is what queries use.
            values.put("raw_data", Serializer.serialize(key, Key.class));
            values.put("membership_id", key.getMembershipReference());
            return values;
        }
    }

    /**
     * One visit row per hardware id, kept by upsert. A few optional fields are written only when
     * they hold text.
     */
    private static class PersistentLockVisits {
        private static void upsert(SQLiteDatabase db, LockVisit theLock) {
            String conditions = "hardware_id = ?";
            String arguments[] = {String.valueOf(theLock.getHardwareID())};

            // The update leaves out created_at, so the first-seen time stays as inserted.
            int updated = db.update("locks_visited", getContent(theLock, false), conditions, arguments);

            if (updated <= 0) {
                // Insert
                db.insert("locks_visited", null, getContent(theLock, true));
            }
        }

        private static void remove(SQLiteDatabase db, LockVisit theLock) {
            // The hardware id is formatted straight into the statement text rather than bound as
            // an argument.
            db.execSQL(
                    String.format(
                            "DELETE FROM %s WHERE %s = %s",
                            "locks_visited",
                            "hardware_id",
                            theLock.getHardwareID()));
        }

        private static ArrayList<LockVisit> restoreAll(SQLiteDatabase db) {
            final String columns[] = {
                    "hardware_id",
                    "lock_name",
                    "advertisement_data",
                    "created_at",
                    "updated_at",
                    "mac_address",
                    "rssi",
                    "location",
                    "server_configurations",
                    "hardware_configurations",
                    "tenant",
                    "last_embedded_log",
                    "current_key",
                    "server_public_key"
            };
            ArrayList<LockVisit> savedLocks = new ArrayList<>();
            // The selected columns include hardware_id, but not every column of the table, so
            // distinct only merges rows identical in these fourteen columns.
            final Cursor c = db.query(true, "locks_visited", columns, null, null, null, null, null, null);

            while (c.moveToNext()) {
                LockVisit lockVisitFromCursor = parseCursor(c);
                savedLocks.add(lockVisitFromCursor);
            }

            c.close();
            return savedLocks;
        }

        /**
         * Returns null only when the cursor itself is null. Otherwise it reads the current row,
         * which must be positioned by the caller.
         */
        private static LockVisit parseCursor(Cursor c) {
            LockVisit lockVisit = null;
            if (c != null) {
                int hardwareIdIndex = c.getColumnIndex("hardware_id");
                int nameIndex = c.getColumnIndex("lock_name");
                int advertisementDataIndex = c.getColumnIndex("advertisement_data");
                int createdAtIndex = c.getColumnIndex("created_at");
                int updatedAtIndex = c.getColumnIndex("updated_at");
                int macAddressIndex = c.getColumnIndex("mac_address");
                int rssiIndex = c.getColumnIndex("rssi");
                int locationIndex = c.getColumnIndex("location");
                int twsConfigurationIndex = c.getColumnIndex("server_configurations");
                int lockConfigurationIndex = c.getColumnIndex("hardware_configurations");
                int currentKeyIndex = c.getColumnIndex("current_key");
                int serverPublicKeyIndex = c.getColumnIndex("server_public_key");
                int tenantIndex = c.getColumnIndex("tenant");
                int lastLogIndex = c.getColumnIndex("last_embedded_log");

                lockVisit = new LockVisit();

                lockVisit.setHardwareID(c.getLong(hardwareIdIndex));
                lockVisit.setLockName(c.getString(nameIndex));
                lockVisit.setAdvertisementData(c.getString(advertisementDataIndex));
                lockVisit.setCreatedDate(c.getLong(createdAtIndex));
                lockVisit.setUpdatedDate(c.getLong(updatedAtIndex));
                lockVisit.setMacAddress(c.getString(macAddressIndex));
                // rssi is read as an int, matching how it was written from getRssi.
                lockVisit.setRssi(c.getInt(rssiIndex));
                lockVisit.setLocation(c.getString(locationIndex));
                lockVisit.setServerConfigurations(c.getString(twsConfigurationIndex));
                lockVisit.setHardwareConfigurations(c.getString(lockConfigurationIndex));
                lockVisit.setCurrentKey(c.getString(currentKeyIndex));
                lockVisit.setServerPublicKey(c.getString(serverPublicKeyIndex));
                lockVisit.setTenant(c.getString(tenantIndex));
                lockVisit.setLastEmbeddedLog(c.getString(lastLogIndex));
            }

            return lockVisit;
        }

        private static ContentValues getContent(LockVisit theLock, boolean setCreatedAt) {
            ContentValues values = new ContentValues();
            values.put("hardware_id", theLock.getHardwareID());
            values.put("lock_name", theLock.getLockName());
            values.put("advertisement_data", theLock.getAdvertisementData());
            // updated_at comes from the visit object, not from the clock at save time.
            values.put("updated_at", theLock.getUpdatedDate());
            values.put("mac_address", theLock.getMacAddress());
            values.put("rssi", theLock.getRssi());
            values.put("location", theLock.getLocation());
            values.put("server_configurations", theLock.getServerConfigurations());
            values.put("hardware_configurations", theLock.getHardwareConfigurations());
            values.put("current_key", theLock.getCurrentKey());
            values.put("tenant", theLock.getTenant());

            // Only the insert path sets created_at, which keeps the first-seen date during later
            // upserts.
            if (setCreatedAt)
                values.put("created_at", theLock.getCreatedDate());

            String lastLog = theLock.getLastEmbeddedLog();
            // A null or empty last log is left out of the values. An update then keeps the stored
            // log: saving a visit with a blank log does not erase the previous one.
            if (null != lastLog && !lastLog.isEmpty())
                values.put("last_embedded_log", lastLog);

            String serverPublicKey = theLock.getServerPublicKey();
            // Same rule as the last log: a blank server public key never overwrites one already
            // stored.
            if (null != serverPublicKey && !serverPublicKey.isEmpty())
                values.put("server_public_key", serverPublicKey);

            return values;
        }
    }

    /**
     * Lock states are plain rows keyed only by hardware id for deletion. store always appends, and
     * restoreAll returns them all.
     */
    private static class PersistentLockStates {
        private static void store(SQLiteDatabase db, LockState lock) {
            ContentValues values = new ContentValues();
            values.put("membership_id", lock.getMembershipId());
            values.put("hardware_id", lock.getHardwareId());
            values.put("lock_name", lock.getLockName());
            // Stored as 1 or 0; restoreAll treats only 1 as locked.
            values.put("is_locked", lock.isLocked() ? 1 : 0);

            long insertId = db.insert("locks_opened", null, values);
            // insert signals failure with -1 instead of throwing, so failure is only logged here.
            if (-1 == insertId) {
                Logger.error(PersistentLockVisits.class, "Expected 1 lock to be inserted. Actual=%d", insertId);
            }
        }

        private static void remove(SQLiteDatabase db, LockState lock) {
            // Deletes every locks_opened row for this hardware id with a single statement.
            db.execSQL(
                    String.format(
                            "DELETE FROM %s WHERE %s = %s",
                            "locks_opened",
                            "hardware_id",
                            lock.getHardwareId()));
        }

        private static void removeAll(SQLiteDatabase db) {
            // Clears the whole table regardless of membership.
            db.execSQL(String.format("DELETE FROM %s", "locks_opened"));
        }

        private static ArrayList<LockState> restoreAll(SQLiteDatabase db) {
            String columns[] = new String[]{"membership_id", "hardware_id", "lock_name", "is_locked"};
            ArrayList<LockState> locksOpened = new ArrayList<>();

            // The distinct flag merges rows identical in all four columns, so duplicate appends
            // for the same lock come back once.
            final Cursor c = db.query(true, "locks_opened", columns, null, null, null, null, null, null);

            while (c.moveToNext()) {
                int membershipIndex = c.getColumnIndex("membership_id");
                int hardwareIdIndex = c.getColumnIndex("hardware_id");
                int lockNameIndex = c.getColumnIndex("lock_name");
                int lockStateIndex = c.getColumnIndex("is_locked");

                String membershipId = c.getString(membershipIndex);
                long hardwareId = c.getLong(hardwareIdIndex);
                String lockName = c.getString(lockNameIndex);
                int lockState = c.getInt(lockStateIndex);

                // Any stored value other than 1 reads back as unlocked.
                boolean isLocked = (lockState == 1);

                LockState lock = new LockState();
                lock.setMembershipId(membershipId);
                lock.setHardwareId(hardwareId);
                lock.setLockName(lockName);
                lock.setIsLocked(isLocked);

                locksOpened.add(lock);
            }

            c.close();
            return locksOpened;
        }
    }

    /**
     * The clock lives in one row fixed at id 1, which read, store and clear all address.
     */
    private static class PersistentRealTimeClock {
        public static void store(SQLiteDatabase db, RealTimeClock rtc) {
            ContentValues values = new ContentValues();
            values.put("id", 1);
            values.put("last_value", rtc.getSeed());
            values.put("since_boot", rtc.getLastStoredBootTime());

            // CONFLICT_REPLACE deletes any row that conflicts with the new one before inserting.
            // When id is a key, repeated stores therefore keep a single id 1 row.
            db.insertWithOnConflict(
                    "real_time_clock",
                    null,
                    values,
                    SQLiteDatabase.CONFLICT_REPLACE);
        }

        public static RealTimeClock read(SQLiteDatabase db) {
            // Created up front so the method returns an unseeded clock, not null, when no row is
            // stored.
            RealTimeClock rtc = new RealTimeClock();

            Cursor c = db.query(
                    true,
                    "real_time_clock",
                    new String[]{"last_value", "since_boot"},
                    "id = ?",
                    new String[]{"1"},
                    null,
                    null,
                    null,
                    null);

            // At most one row matches id 1; moveToNext fails when the table is empty.
            if (c.moveToNext()) {
                int lastValueIndex = c.getColumnIndex("last_value");
                int sinceBootIndex = c.getColumnIndex("since_boot");

                long lastValue = c.getLong(lastValueIndex);
                long sinceBoot = c.getLong(sinceBootIndex);

                // The stored seed and boot time restore the clock's reference point.
                rtc.setSeed(lastValue, sinceBoot);
                // A clock restored from storage is always marked untrusted, even when it was
                // trusted at the time it was stored.
                rtc.setTrusted(false);
            }

            c.close();
            return rtc;
        }

        public static void clear(SQLiteDatabase db) {
            // Removes every row. The next read then returns a default clock.
            db.delete(
                    "real_time_clock",
                    null,
                    null);

        }
    }
}

package ca.dalvenia.teleporte.service.managers;

import ca.dalvenia.teleporte.service.TwsMembership;
import ca.dalvenia.teleporte.service.User;
import ca.dalvenia.teleporte.service.interfaces.ResourceManager;
import ca.dalvenia.teleporte.service.locks.Lock;
import ca.dalvenia.teleporte.service.lockstasy.requests.RequestFactory;
import ca.dalvenia.teleporte.service.logs.EmbeddedLog;
import ca.dalvenia.teleporte.service.logs.LogQueue;
import ca.dalvenia.teleporte.service.persistence.Persistence;
import ca.dalvenia.teleporte.service.persistence.PersistenceException;
import ca.dalvenia.teleporte.service.utils.Logger;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The log queue is responsible for catching all embedded logs from physical locks and
 * queuing them up to be uploaded to tenants on an as-needed basis.
 */
public class LogQueueManager implements ResourceManager {
    /**
     * Keyed by lock hardware id. Iteration over this map must hold its monitor, as flush and
     * isEmpty do.
     */
    private final Map<Long, LogQueue> logQueueMap = Collections.synchronizedMap(new HashMap<>());
    private final Persistence persistence;
    private final RequestFactory requestFactory;
    private final User user;

    LogQueueManager(User user, RequestFactory requestFactory, Persistence persistence) {
        this.persistence = persistence;
        this.requestFactory = requestFactory;
        this.user = user;
    }

    /**
     * Restored logs are added to their queues before the flush, so they upload without waiting for
     * new logs. If restoring throws, nothing is flushed here.
     */
    public void init() {
        try {
            // Before setting up the actual queues in memory, we need to read
            // any existing queued logs from disk
            ArrayList<EmbeddedLog> logs = persistence.restoreEmbeddedLogs();
            for (EmbeddedLog log : logs) {
                // Restored logs are grouped by getLockId(), while new logs are grouped by
                // getHardwareId().
                LogQueue queue = getLogQueue(log.getLockId());
                queue.add(log);
            }
            Logger.info(this, "Restored %d embedded logs", logs.size());

            // Uploads whatever was just restored. isEmpty makes this a no-op when nothing was on
            // disk.
            flush();
        } catch (PersistenceException e) {
            Logger.error(this, "Failed to restore embedded logs from local cache");
            Logger.error(this, e.getMessage());
        }
    }

    /**
     * After receiving a log from a lock, send it off to the log queue
     * @param lock That generated the log
     * @param data The raw log data from the lock
     * @return EmbeddedLog object for the raw data passed in
     */
    public EmbeddedLog queueLog(Lock lock, byte[] data) {
        // Stays null for empty or null data, a non-zero status, or a body fromBuffer cannot parse.
        EmbeddedLog embeddedLog = null;

        if (data != null && data.length > 0) {
            ByteBuffer buffer = ByteBuffer.allocate(data.length);
            buffer.put(data);
            ((Buffer) buffer).flip();

            // The first byte is the status. Reading it moves the buffer position to 1, so
            // fromBuffer sees only the log body.
            byte status = buffer.get();
            printStatus(status);

            // Status 0 means OK
            if (status == 0) {
                TwsMembership membership = lock.getTwsMembership();
                embeddedLog = EmbeddedLog.fromBuffer(buffer, lock);
                // A parsed log is returned even when the lock has no membership, but it is queued
                // only when a membership exists.
                if (embeddedLog != null && membership != null) {
                    embeddedLog.setMembershipId(membership.getId());
                    LogQueue logQueue = getLogQueue(lock.getHardwareId());
                    logQueue.queueLog(embeddedLog);
                }
            }
        } else {
            Logger.error(this, "Cannot push log with invalid data");
        }

        return embeddedLog;
    }

    /**
     * Flushes all log queues
     */
    public void flush() {
        // Returning early skips the debug line and the per-queue loop when every queue has size 0.
        if (isEmpty()) {
            Logger.debug(this, "LogQueueManager has no logs to push at this moment");
            return;
        }

        Logger.debug(this, "Flushing all log queues");
        // Iterating values() of a synchronizedMap must hold its monitor. Until this loop ends,
        // getLogQueue in other threads blocks.
        synchronized (logQueueMap) {
            for (LogQueue logQueue : logQueueMap.values()) {
                if (logQueue.size() == 0) {
                    Logger.debug(this, "There are no more logs for hardwareId %d to be flushed", logQueue.getHardwareID());
                } else if (!logQueue.isFlushing()) {
                    logQueue.flush();
                } else {
                    Logger.debug(this, "Log queue already flushing");
                }
            }
        }
    }

    /**
     * Gets the highest synced CID for a specific lock
     * @param hardwareId of the lock to query
     * @return Synced CID
     */
    public long syncedCid(long hardwareId) {
        // getLogQueue never returns null. Asking about an unknown id creates and keeps an empty
        // queue for it.
        LogQueue logQueue = getLogQueue(hardwareId);
        return logQueue != null ? logQueue.lastSyncedLogId() : 0;
    }

    /**
     * Prints the status byte of the log file obtained of the device
     *
     * @param status byte obtained from the first byte of the log
     */
    private void printStatus(byte status) {
        // Status values with no case here, such as 3, log nothing. queueLog only continues on 0.
        switch (status) {
            case 0:
                Logger.verbose(this, "Log retrieved status: OK");
                break;
            case 1:
                Logger.error(this, "Log retrieved status: NOT_OK");
                break;
            case 2:
                Logger.error(this, "Log retrieved status: INVALID");
                break;
            case 4:
                Logger.error(this, "Log retrieved status: UNAUTHORIZED");
                break;
            case 5:
                Logger.error(this, "Log retrieved status: UNAVAILABLE");
                break;
        }
    }

    /**
     * Once read from the physical lock, a log can be queued based off it's hardware id
     * @param hardwareId The hardware id of the lock that generated the log
     * @return LogQueue that log will be pushed to
     */
    private LogQueue getLogQueue(long hardwareId) {
        LogQueue logQueue;
        // The lookup and the insert share one lock, so two threads never create two queues for the
        // same hardware id.
        synchronized (logQueueMap) {
            logQueue = logQueueMap.get(hardwareId);
            if (logQueue == null) {
                logQueue = new LogQueue(user, hardwareId, requestFactory, persistence);
                logQueueMap.put(hardwareId, logQueue);
            }
        }
        return logQueue;
    }

    /**
     * Quick test for the current state of all log queues in the map
     * @return True if there are no logs in any queue
     */
    private boolean isEmpty() {
        // Also true when no queue exists yet.
        synchronized (logQueueMap) {
            for (LogQueue logQueue : logQueueMap.values()) {
                if (logQueue.size() > 0) {
                    return false;
                }
            }
        }

        return true;
    }
}

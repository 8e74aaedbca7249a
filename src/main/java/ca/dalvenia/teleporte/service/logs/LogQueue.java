/*
 * Keeps a per-lock queue of logs and uploads them to the server one at a time. Queued logs are
 * deduplicated, kept sorted by log id and also written to persistence. flush() sends the lowest
 * queued log, and the request's callback, logPushedResult, removes the accepted log and calls
 * flush() again, so sends run as a chain. The flushing flag is shared between flush, the callback
 * and queueLog, and it stops a second chain from starting while a send is in flight.
 */
package ca.dalvenia.teleporte.service.logs;

import ca.dalvenia.teleporte.service.TwsMembership;
import ca.dalvenia.teleporte.service.User;
import ca.dalvenia.teleporte.service.lockstasy.requests.LogRequest;
import ca.dalvenia.teleporte.service.lockstasy.requests.RequestFactory;
import ca.dalvenia.teleporte.service.persistence.Persistence;
import ca.dalvenia.teleporte.service.persistence.PersistenceException;
import ca.dalvenia.teleporte.service.utils.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LogQueue implements LogRequest.Callback {

	/**
	 * Single calls are synchronized by the wrapper; iteration and compound steps lock the list
	 * explicitly.
	 */
	private final List<EmbeddedLog> embeddedLogs = Collections.synchronizedList(new ArrayList<EmbeddedLog>());
	/**
	 * Set in flush; cleared when nothing can be sent or when the push result arrives.
	 */
	private boolean flushing = false;
	private final long hardwareID;
	private final Persistence persistence;
	private final RequestFactory requestFactory;
	private final User user;
	private EmbeddedLog latestServerCopy = null;

	public LogQueue(User user, long hardwareID, RequestFactory requestFactory, Persistence persistence) {
		this.persistence = persistence;
		this.requestFactory = requestFactory;
		this.user = user;
		this.hardwareID = hardwareID;
	}
	/**
	 * A duplicate, as judged by isEqualTo, is ignored and is neither stored nor sent.
	 */
	public void queueLog(EmbeddedLog log) {
		if (add(log)) {
			store(log);
			Logger.verbose(this, "Queueing log: %s", log.toDebugString());
			Logger.verbose(this, "Total queue size=%d", size());
			if (!isFlushing()) {
				flush();
			} else {
				Logger.verbose(this, "Already flushing logs");
			}
		}
	}
	public long getHardwareID() {
		return hardwareID;
	}
	/**
	 * Returns the highest queued log id (the sorted tail), or else the id of the log the server
	 * last accepted, or else 0.
	 */
	public long lastSyncedLogId() {
		long logId = 0;
		EmbeddedLog log = tail();
		if (log != null) {
			logId = log.getLogId();
		} else {
			if (latestServerCopy != null) {
				logId = latestServerCopy.getLogId();
			}
		}
		return logId;
	}

	/**
	 * Sends only the head of the queue. When the membership is missing, the log is dropped from
	 * both persistence and memory but the chain stops, so the remaining logs wait for the next
	 * queueLog or flush. In maintenance or device-lock state the log stays queued and the flag is
	 * cleared.
	 */
	public synchronized void flush() {
		flushing = true;
        EmbeddedLog log = peek();
        if (log == null) {
            Logger.debug(this, "No more logs to flush on hardwareId %d", hardwareID);
            flushing = false;
        } else {
            TwsMembership membership = getMembership(log.getMembershipId());
            if (membership == null) {
                Logger.error(this, "Cannot find persistent account with id %s", log.getMembershipId());
                Logger.error(this, log.toJsonString());
                try {
                    persistence.removeEmbeddedLog(log);
                } catch (PersistenceException e) {
                    Logger.error(this, "Failed to remove embedded log");
                } finally {
                    // Runs even when persistence removal fails, so the in-memory queue never keeps
                    // the unroutable log.
                    remove(log);
                }
                flushing = false;
            } else if (membership.inMaintenance()) {
                Logger.error(this, "Membership %s is in maintenance", membership.getTenantName());
                flushing = false;
            } else if (membership.isDeviceLocked()) {
                Logger.error(this, "Membership %s is device locked", membership.getTenantName());
                flushing = false;
            } else {
                LogRequest request = (LogRequest) requestFactory.create(RequestFactory.Type.LOGS, membership);
                // Asynchronous; the chain continues in logPushedResult with this queue as
                // callback.
                request.pushLog(log, this);
            }
        }
	}

    /*
     * (non-Javadoc)
     * @see ca.dalvenia.teleporte.service.lockstasy.requests.LogRequest.Callback#logPushedResult(ca.dalvenia.teleporte.service.logs.EmbeddedLog)
     */
    @Override
    public synchronized void logPushedResult(EmbeddedLog latestServerCopy) {
		// Cleared first so that the flush() below and later queueLog calls can start a send. A
		// null result clears the flag and schedules no retry.
		flushing = false;
		if (latestServerCopy != null) {
			try {
				Logger.debug(this, "Server accepted log: %s", latestServerCopy.toDebugString());
				this.latestServerCopy = latestServerCopy;
				persistence.removeEmbeddedLog(latestServerCopy);
				// The queued instance is found by lock id and raw data, because remove() needs
				// that exact object.
				EmbeddedLog log = match(latestServerCopy);
				if (log != null) {
					remove(log);
				} else {
					Logger.error(this, "Cannot remove matching log after server reply");
					Logger.error(this, "Server replied with log %s", latestServerCopy.toJsonString());
				}
				flush();
			} catch (PersistenceException e) {
				// If persistence removal fails, the in-memory log stays queued and the chain stops
				// here.
				Logger.error(this, "Failed to remove persistent log");
				Logger.error(this, e.getMessage());
			}
		} else {
			Logger.error(this, "Log push result is null");
		}
	}
	/**
	 * Linear duplicate scan followed by a full sort on each insert keeps the list in ascending log
	 * id, so peek gives the lowest id and tail the highest.
	 */
	public boolean add(EmbeddedLog log) {
		synchronized (embeddedLogs) {
			boolean found = false;
			for (EmbeddedLog l : embeddedLogs) {
				if (l.isEqualTo(log)) {
					found = true;
					break;
				}
			}
			if (!found) {
				embeddedLogs.add(log);
				Collections.sort(embeddedLogs);
			}
			return !found;
		}
	}
	private void store(EmbeddedLog log) {
		try {
			persistence.storeEmbeddedLog(log);
		} catch (PersistenceException e) {
			Logger.error(this, "Failed to cache embedded log");
			Logger.error(this, e.getMessage());
		}
	}
	public int size() {
		synchronized (embeddedLogs) {
			return embeddedLogs.size();
		}
	}
	public EmbeddedLog tail() {
		synchronized (embeddedLogs) {
			int size = embeddedLogs.size();
			return size > 0 ? embeddedLogs.get(size - 1) : null;
		}
	}
	public EmbeddedLog peek() {
		synchronized (embeddedLogs) {
			return embeddedLogs.size() > 0 ? embeddedLogs.get(0) : null;
		}
	}
	public EmbeddedLog match(EmbeddedLog candidate) {
		if (candidate == null) {
			return null;
		}
		synchronized (embeddedLogs) {
			for (EmbeddedLog log : embeddedLogs) {
				if (log.isEqualTo(candidate)) {
					return log;
				}
			}
		}
		return null;
	}
	/**
	 * contains and remove use equals, which EmbeddedLog does not override, so only the same
	 * instance is removed.
	 */
	public void remove(EmbeddedLog log) {
		synchronized (embeddedLogs) {
			if (embeddedLogs.contains(log)) {
				Logger.debug(this, "Removing embedded log: %s", log);
				embeddedLogs.remove(log);
			} else {
				Logger.error(this, "Cannot remove non existing log: %s", log.toDebugString());
			}
		}
	}
	public boolean isFlushing() {
		return flushing;
	}
	/**
	 * Returns null when the user has no account or when no membership id equals the given one.
	 */
	private TwsMembership getMembership(String membershipId) {
		if (user.getTwsAccount() != null) {
			for (TwsMembership membership : user.getTwsAccount().getTwsMemberships()) {
				if (membership.getId().equals(membershipId)) {
					return membership;
				}
			}
		}
		return null;
	}
}

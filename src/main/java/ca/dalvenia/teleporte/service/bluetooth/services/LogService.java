package ca.dalvenia.teleporte.service.bluetooth.services;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import ca.dalvenia.teleporte.service.bluetooth.profiles.GattProfile;
import ca.dalvenia.teleporte.service.bluetooth.profiles.GattRequest;
import ca.dalvenia.teleporte.service.locks.Lock;
import ca.dalvenia.teleporte.service.locks.LockDescriptor;
import ca.dalvenia.teleporte.service.logs.EmbeddedLog;
import ca.dalvenia.teleporte.service.managers.LogQueueManager;
import ca.dalvenia.teleporte.service.utils.Logger;
import ca.dalvenia.teleporte.service.utils.Utilities;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Stack;
import java.util.UUID;

/**
 * Logging service will attempt to collect all possible logs on the target lock
 * however it will simply keep on waiting if it doesn't receive a reply from the ble
 * connection.
 */
public class LogService extends LockService {

    private UUID serviceUuid = null;

    // do not use this as a way of checking if the service is ready.. its
    // uuid is essentially fixed based on this service type
    private UUID writeUuid = null;

    // stack of ids yet to be processed
    private Stack<Long> logIds = new Stack<>();

    // log manager that will process queues from our tasks
    private final LogQueueManager logQueueManager;

    // object used to answer certain queries about our lock if it's ever needed
    private final LockDescriptor lockDescriptor;

    // Integer used to synchronize operations
    private int semaphore = 0;
    private final Object mutex = new Object();

    public LogService(LogQueueManager logQueueManager, Lock lock, Callback callback) {
        super(lock, callback);

        this.logQueueManager = logQueueManager;
        // This field hides the base-class lockDescriptor; both are built from the same lock.
        this.lockDescriptor = new LockDescriptor(lock);
    }

    @Override
    public void init() {
        // Resets the write/data pairing count so a reused instance starts a fresh pair.
        semaphore = 0;

        serviceUuid = GattProfile.getServiceUuid(GattProfile.ServiceType.LOG);
        writeUuid = UUID.fromString(String.format("%s-%s", "8B881824", "0FE2-F5AA-A094-84B8D4F38888"));

        Logger.debug(this, "Initialized service with the following log ids");
        Logger.debug(this, logIds.toString());
    }

    /**
     * Protect operations that are multi-step
     */
    protected boolean synchronize() {
        // Odd-numbered calls return true; every second call returns false and resets to 0. A false
        // result means both the write reply and the log data for one id have arrived.
        boolean result = true;
        synchronized(mutex) {
            ++semaphore;
            if (semaphore == 2) {
                result = false;
            }

            // Both steps have arrived, start over
            if (semaphore == 2) {
                semaphore = 0;
            }
        }

        return result;
    }

    @Override
    public GattRequest getGattRequest(BluetoothGatt bluetoothGatt) {
        // The top id is only peeked here. It is popped in handleWriteReply after its write is
        // acknowledged, so a repeated call rebuilds the same write.
        if (!this.logIds.isEmpty()) {
            long logId = this.logIds.peek();
            // Replaces any pending request with a single write for this id.
            this.scheduleServiceRequest(logId);
        }
        else {
            Logger.warn(this, "Service is done");
        }

        // With an empty stack, the base serves whatever serviceRequests still holds, or null.
        return super.getGattRequest(bluetoothGatt);
    }

    @Override
    public boolean processCharacteristicData(byte[] data, BluetoothGattCharacteristic characteristic) {
        // A null or empty payload ends the service with false and clears both queues, so no
        // further request is served.
        if (data == null || data.length == 0) {
            Logger.error(this, "Was expecting valid data");
            callback.serviceCompleted(this, false);
            serviceRequests.clear();
            logIds.clear();
            return false;
        }
        else if (data.length == 2) {
            // read the current maximum embedded log id of this lock, we'll count backwards from here
            ByteBuffer byteBuffer = ByteBuffer.allocate(data.length);
            byteBuffer.put(data);
            ((Buffer) byteBuffer).flip();
            long eid = Utilities.getUnsignedShort(byteBuffer);
            Logger.debug(this, "New log entry created on the lock");
            Logger.debug(this, "EID=%d", eid);
            logIds.push(eid);

            // go back to idle, we're done
            return false;
        }

        Logger.debug(this, "Log data arrived: %s", Utilities.hexStringFromByteArray(data));
        Logger.debug(this, "There are %d logs left to try.", logIds.size());
        Logger.debug(this, "Completed=%s", logIds.empty());

        // Counted only for log payloads; the empty and 2-byte cases return before this point.
        boolean synchronize = synchronize();

        // check for errors, if we have errors we can't update our log generator,
        // simply return and log the error
        if (data[0] == 4) {
            Logger.error(this, "Cannot read logs. Dropping this operation");
            this.logIds.clear();
            this.serviceRequests.clear();
            synchronize = false;
            callback.serviceCompleted(this, false);
            return false;
        }
        else {
            // Only a non-null result from the queue manager updates the lock's last known log.
            EmbeddedLog log = logQueueManager.queueLog(lock, data);
            if (log != null) {
                lock.setLastKnownEmbeddedLog(log);
            }
        }

        // next request is still pending, keep going
        if (!logIds.empty()) {
            Logger.debug(this, "Next log id=%d", logIds.peek());
        }
        else {

            // Write ack already received, we're done here.
            if (!synchronize) {
                // indicate to our caller we're done
                serviceRequests.clear();
                // A false synchronize means the write reply for this id came first, so both halves
                // are in.
                callback.serviceCompleted(this, true);
            }
            else {
                Logger.debug(this, "Service completed, but we haven't received ack from write operation. Waiting for that.");
            }
        }

        return synchronize;
    }

    @Override
    public boolean handleWriteReply() {
        boolean synchronize = synchronize();

        if (!this.logIds.isEmpty()) {
            // The id is popped only now that its write is acknowledged.
            long lastRequest = this.logIds.pop();
            Logger.debug(this, "Finished writing request for log %d", lastRequest);

            // Finished retrieving logs, we can indicate we're done
            if (this.logIds.isEmpty()) {
                Logger.debug(this, "That was the last log");
                // Either handler can finish the last id. Whichever runs second, and so sees false,
                // reports completion.
                if (!synchronize) {
                    Logger.debug(this, "And the data was received before write ack. Finishing");
                    // indicate to our caller we're done
                    this.serviceRequests.clear();
                    this.callback.serviceCompleted(this, true);
                }
            }
        }
        else {
            // A write reply with no id pending ends the service with false.
            Logger.error(this, "State error - handleWriteReply");
            this.logIds.clear();
            this.serviceRequests.clear();
            this.callback.serviceCompleted(this, false);
        }

        return synchronize;
    }

    public Type getServiceType() {
        return LockService.Type.LOG;
    }

    public AuthLevel getRequiredAuthLevel() {
        return AuthLevel.AUTHORIZED_APP;
    }

    /**
     * Sets up the stack of log EIDs to go through
     * @param cid - current value of the circular log buffer location
     * @param eid - highest log written to the lock
     */
    public void setParameters(long cid, long eid) {
        // Equal values mean there is nothing to fetch; the stack is left as is.
        if (cid == eid) {
            Logger.error(this, "Cannot configure log retrieval if params are the same (%d)", cid);
            return;
        }

        // check if cid is bigger than the log limit we can handle, we need to reset the lock
        long ELOG_RAD_ID_MAX = 0xFFFE;
        // Ids above 0xFFFE (65534) restart at 1.
        if (cid > ELOG_RAD_ID_MAX) {
            Logger.info(this, "Detected max value for CID %d. Resetting", cid);
            cid = 1;
        }

        int elogSize = lockDescriptor.getElogMaxSize();

        // In the normal case, ids eid down to cid+1 are pushed, so the lowest ends on top and logs
        // are fetched oldest first. With cid 10 and eid 13, ids 13, 12, 11 are pushed and 11 is
        // requested first.
        if (eid > cid) {
            // The fetch is capped at elogSize ids. With eid 500, cid 100 and size 256, newCid is
            // 244, ids 245..500 are fetched, and older ones are reported lost.
            long newCid = eid - elogSize;
            if (newCid > cid) {
                Logger.error(this, "We've lost some logs on %s", this.lock.toDebugString());
                Logger.error(this, "EID=%d | CID=%d | E_LOG_SIZE=%d", eid, cid, elogSize);
                cid = newCid;
            }

            for(; eid > cid; --eid) {
                this.logIds.push(eid);
            }
        }
        // roll over
        else if (eid < cid) {

            // For the wrap case, the low ids eid..1 are pushed first, within the elogSize window.
            long min = eid - (elogSize);

            // Setting min to 0 lets the loop include id 1 when the window reaches it.
            if (min <= 1) {
                min = 0;
            }

            for(; eid > min; --eid) {
                this.logIds.push(eid);
            }

            // The remaining room in the window is filled from the top of the id range.
            long eidReservedSpace = elogSize - this.logIds.size();
            if (eidReservedSpace > 0) {

                // First check for abnormal scenario, were we've lost out of the last roll over before 0xfffe was reached
                long potentialCid = ELOG_RAD_ID_MAX - eidReservedSpace;
                if (potentialCid > cid) {
                    Logger.error(this, "Log situation requiring attention on %s", this.lock.toDebugString());
                    Logger.error(this, "EID=%d | CID=%d | E_LOG_SIZE=%d", ELOG_RAD_ID_MAX, cid, elogSize);
                    cid = potentialCid;
                }

                // 0xFFFE formatted ids to check for
                for(long ri=ELOG_RAD_ID_MAX; ri>cid; --ri) {
                    this.logIds.push(ri);
                }
            }
        }
    }

    /**
     * Return stack of log ids
     */
    public Stack<Long> getLogIds() {
        // Returns the live stack, so callers see and affect later pops.
        return logIds;
    }

    /**
     * Sets the log IDs in the stack
     */
    public void setLogIds(Stack<Long> logIds) {
        // The given stack is used by reference and is emptied as ids are processed.
        this.logIds = logIds;
    }

    /*
        PRIVATE METHODS
     */
    private ServiceRequest getWriteRequest(long logId) {
        Logger.debug(this, "Setting up request for log id: %d", logId);
        // Four bytes: command byte, log type, then the 2-byte id. Casting 0x1FFFE to short keeps
        // 0xFFFE.
        ByteBuffer byteBuffer = ByteBuffer.allocate(4);
        byteBuffer.put((byte) 4);

        /**
         * Embedded logs
         * Format: Set “Log type” = 1 and “Log ID” = RAD log ID of the log that you wish to read
         * Format: Getting the two least significant bytes of RAD log ID stored in big endian order
         */
        byteBuffer.put((byte) 1);
        byteBuffer.putShort((short)logId);

        return new ServiceRequest(GattRequest.Type.WRITE, this.serviceUuid, this.writeUuid, byteBuffer.array());
    }

    /**
     * Clear service request queue and set now to the given log id
     * @param logId to process
     */
    private void scheduleServiceRequest(long logId) {
        // Clearing keeps exactly one write queued at a time.
        this.serviceRequests.clear();
        this.serviceRequests.add(getWriteRequest(logId));
    }

}

package ca.dalvenia.teleporte.service.locks;

import ca.dalvenia.teleporte.service.LockCertificate;
import ca.dalvenia.teleporte.service.TeleporteFingerprints;
import ca.dalvenia.teleporte.service.TwsMembership;
import ca.dalvenia.teleporte.service.bluetooth.ExtendedBluetoothDevice;
import ca.dalvenia.teleporte.service.bluetooth.services.ControlService;
import ca.dalvenia.teleporte.service.enums.LockType;
import ca.dalvenia.teleporte.service.interfaces.MultiAuthObserver;
import ca.dalvenia.teleporte.service.lockstasy.resources.Configuration;
import ca.dalvenia.teleporte.service.lockstasy.resources.HardwareConfiguration;
import ca.dalvenia.teleporte.service.lockstasy.resources.Key;
import ca.dalvenia.teleporte.service.lockstasy.resources.ServerConfiguration;
import ca.dalvenia.teleporte.service.logs.EmbeddedLog;
import ca.dalvenia.teleporte.service.timers.LockOpenTimer;
import ca.dalvenia.teleporte.service.utils.Logger;
import ca.dalvenia.teleporte.service.utils.Utilities;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.subjects.PublishSubject;
import io.reactivex.rxjava3.subjects.Subject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Abstract base for a lock found over Bluetooth. It holds server and hardware configuration,
 * membership, key and certificate, tracks several state machines, and publishes changes through Rx
 * subjects.
 */
public abstract class Lock {

    private Lock.DfuState dfuState = Lock.DfuState.NORMAL;

    public Lock.DfuState getDfuState() {
        return dfuState;
    }

    public synchronized void setDfuState(Lock.DfuState dfuState) {
        this.dfuState = dfuState;
    }

    private Date lastSeen = null;

    public Date getLastSeen() {
        return lastSeen;
    }

    public void setLastSeen(Date lastSeen) {
        this.lastSeen = lastSeen;
    }

    /**
     * Stays -1 until setTemporaryHardwareId is called.
     */
    private long temporaryHardwareId = (long) -1;

    /**
     * The extended bluetooth device created from the Android scan result.
     */
    protected ExtendedBluetoothDevice extendedBluetoothDevice;

    /**
     * Base configurations of the server.
     */
    protected ServerConfiguration serverConfiguration = null;

    /**
     * Base configurations of the hardware.
     */
    protected HardwareConfiguration hardwareConfiguration = null;

    /**
     * Membership to Tenant information
     */
    protected TwsMembership twsMembership = null;

    /**
     * Key used to lock and unlock.
     */
    protected Key currentKey = null;

    /**
     * CA signed certificate used in the authentication methods.
     */
    protected LockCertificate certificate = null;

    /**
     * Subject to allow who-ever subscribes to observe any update on this class.
     */
    protected final Subject<Lock> subject = PublishSubject.<Lock>create().toSerialized();

    /**
     * Subject to allow who-ever subscribes to observe any update from the status characteristic.
     **/
    protected final Subject<byte[]> serviceSubject = PublishSubject.create();
    /**
     * Holds no duplicates, because addMultiAuthObserver checks membership first.
     */
    protected final ArrayList<MultiAuthObserver> multiAuthObservers = new ArrayList<MultiAuthObserver>();

    /**
     * Current state of the lock.
     */
    public enum OperationState {
        NONE,
        INITIALIZING,
        OPERATING,
        WAITING,
        ERROR
    }

    /**
     * Current setup state of the lock.
     */
    public enum SetupState {
        NONE,
        UNINITIALIZED
    }

    /**
     * Represents if a lock is available to the user to unlock. Other states than CAN_BE_UNLOCKED
     * means that a user cannot initiate an unlock.
     */
    public enum AvailabilityState {
        NONE,
        CAN_BE_UNLOCKED,
        BUSY_WITH_SERVICES
    }

    /**
     * The different states that can occur from a DFU.
     */
    public enum DfuState
    {
        NORMAL,
        IS_WAITING_FOR_DFU,
        IS_IN_DFU,
        IS_BEING_FLASHED,
        WAS_SUCCESSFULLY_FLASHED
    }

    protected OperationState operationState = OperationState.NONE;
    protected SetupState setupState = SetupState.NONE;
    protected AvailabilityState availabilityState = AvailabilityState.NONE;
    protected TeleporteFingerprints teleporteFingerprints = null;
    protected LockOpenTimer lockOpenTimer = null;
    private int numOfUsersToUnlock = 0;
    private LockTimeReference lockTimeReference = null;
    private EmbeddedLog lastKnownEmbeddedLog = null;
    private String serverPublicKey = "";

    public enum ErrorState
    {
        NONE,
        CONFIG
    }

    private Lock.ErrorState errorState = Lock.ErrorState.NONE;
    /**
     * Starts true, so eligibleForOTA returns false until this is cleared.
     */
    private boolean pendingRemoteConfigurations = true;

    protected Lock(ExtendedBluetoothDevice ebd) {
        extendedBluetoothDevice = ebd;
    }

    //region Getters, Setters and Operation Methods
    public ServerConfiguration getServerConfiguration() {
        return serverConfiguration;
    }

    public void setServerConfiguration(ServerConfiguration iServerConfiguration) {
        // Builds the log text before assigning, so passing null logs "null" and clears the
        // configuration.
        String configString = iServerConfiguration != null ? iServerConfiguration.toDebugString(true) : "null";

        Logger.debug(this, getHardwareId(), "Updating server configurations to %s", configString);

        serverConfiguration = iServerConfiguration;
    }

    public HardwareConfiguration getHardwareConfiguration() {
        return hardwareConfiguration;
    }

    public void setHardwareConfiguration(HardwareConfiguration iHardwareConfiguration) {
        hardwareConfiguration = iHardwareConfiguration;
    }

    public TeleporteFingerprints getTeleporteFingerprints()
    {
        return this.teleporteFingerprints;
    }

    public void setTeleporteFingerprints(TeleporteFingerprints teleporteFingerprints)
    {
        this.teleporteFingerprints = teleporteFingerprints;
    }

    public boolean isPendingRemoteConfigurations() {
        return pendingRemoteConfigurations;
    }

    public void setPendingRemoteConfigurations(boolean pendingRemoteConfigurations) {
        this.pendingRemoteConfigurations = pendingRemoteConfigurations;
    }

    public String getHexMgfData()
    {
        // Returns an empty string when no hardware configuration exists.
        String hexValue = "";

        if (hardwareConfiguration != null)
            hexValue = hardwareConfiguration.getHexMfgData();

        return hexValue;
    }

    public ErrorState getErrorState()
    {
        return this.errorState;
    }

    public void setErrorState(ErrorState errorState)
    {
        this.errorState = errorState;
    }

    public LockTimeReference getLockTimeReference()
    {
        return lockTimeReference;
    }

    /**
     * Sets the lock time reference.
     *
     * @param timeReference The time reference from the lock to set (Can be null).
     */
    public void setLockTimeReference(LockTimeReference timeReference)
    {
        // A null reference is logged as an error but is still stored, clearing the previous one.
        if (timeReference != null) {
            Logger.debug(this, getHardwareId(), "Lock time reference updated: Server='%s' | Lock='%s'", timeReference.getServerTime(), timeReference.getLockTime());
        } else {
            Logger.error(this, getHardwareId(), "Lock time reference cleared.");
        }

        lockTimeReference = timeReference;
    }

    /**
     * Update the lock configuration with the response from the TWS lock. Notifies observers.
     *
     * @param iBytes Bytes from the TWS lock.
     */
    public void updateHardwareConfiguration(byte[] iBytes)
    {
        // Only 4-byte payloads that differ from the unlock command response count as status; all
        // others are ignored without notice. Requires non-null bytes and an existing hardware
        // configuration.
        if ((iBytes.length == 4) && !Arrays.equals(iBytes, ControlService.UNLOCK_COMMAND_RESPONSE))
        {
            Logger.debug(this, getHardwareId(), "Updating lock status");

            // Byte 1 carries the state: bit 0 is locked and bit 1 is latched. For example, 0x03
            // means locked and latched, and 0x02 means unlocked and latched, logged as OPENED.
            byte statusByte = iBytes[1];
            boolean lockIsLocked = Utilities.isBitOn(statusByte, 0);
            boolean lockIsLatched = Utilities.isBitOn(statusByte, 1);

            HardwareConfiguration config = getHardwareConfiguration();

            Logger.info(this, getHardwareId(), String.format("Lock %s %s (%s and %s)",
                                       getLoggingIdentifier(),
                                       (lockIsLocked == false) ? "OPENED" : "CLOSED",
                                       lockIsLocked ? "locked" : "unlocked",
                                       lockIsLatched ? "latched" : "unlatched"));

            Logger.debug(this, getHardwareId(), "\tWas locked? %s", String.valueOf(config.isLocked()));
            Logger.debug(this, getHardwareId(), "\tWas latched? %s", String.valueOf(config.isLatched()));
            Logger.debug(this, getHardwareId(), "\tIs now locked? %s", String.valueOf(lockIsLocked));
            Logger.debug(this, getHardwareId(), "\tIs now latched? %s", String.valueOf(lockIsLatched));

            // The configuration is updated before observers are notified, so subscribers read the
            // new values.
            config.setLocked(lockIsLocked);
            config.setLatched(lockIsLatched);
            config.setHexMfgData(Utilities.hexStringFromByteArray(iBytes));

            notifyObservers();
            notifyStatusObservers(iBytes);
        }
    }

    public OperationState getOperationState() {
        return operationState;
    }

    public void setOperationState(OperationState iLockOperation) {
        // Repeating the same state does nothing. Only a real change updates lastSeen and notifies
        // observers.
        if (operationState != iLockOperation)
        {
            operationState = iLockOperation;
            lastSeen = new Date();

            Logger.debug(this, getHardwareId(), "Lock %s operation changed to %s", getLoggingIdentifier(), iLockOperation);

            notifyObservers();
        }
    }

    /**
     * Sets the new availability state for the lock.
     *
     * @param newAvailabilityState The new availability state for the lock.
     */
    public void setAvailabilityState(AvailabilityState newAvailabilityState)
    {
        // Same rule as setOperationState: only a change refreshes lastSeen and notifies observers.
        if (availabilityState != newAvailabilityState)
        {
            availabilityState = newAvailabilityState;
            lastSeen = new Date();

            Logger.debug(this, getHardwareId(), "Lock %s availability changed to %s", getLoggingIdentifier(), newAvailabilityState);

            notifyObservers();
        }
    }

    /**
     * Determines if the lock is uninitialized and has no server configurations.
     *
     * @return Returns true if the lock needs the server configuration flow, false otherwise.
     */
    public boolean needsUpdate()
    {
        // True when the lock is uninitialized or its hardware id equals 0xFFFFFFFD. With no
        // hardware configuration the id is 0, which never matches.
        return (setupState == SetupState.UNINITIALIZED) || (getHardwareId() == 0xFFFFFFFDL) ? true : false;
    }

    /**
     * Determines if the lock needs multi-auth (manager unlock).
     *
     * @return Returns true if the lock needs manager unlock, false otherwise.
     */
    public boolean needsMultiAuth()
    {
        // Manager unlock is only needed when a server configuration exists and authUsers > 0.
        return ((serverConfiguration != null) && (serverConfiguration.getAuthUsers() > 0)) ? true : false;
    }

    /**
     * Sets the setup state of the lock.
     *
     * @param newSetupState The new setup state of the lock.
     */
    public void setSetupState(SetupState newSetupState)
    {
        // Unlike the other state setters, this neither notifies observers nor touches lastSeen.
        setupState = newSetupState;
    }

    public boolean needsFlash()
    {
        // Checks both the resolved name (server name, hex id, or "") and the Bluetooth device name
        // against fixed names.
        return getName().equals("0xFFFFFFFE") || getName().equals("SERA4") || getName().equals("SERA4_X") ||
                getEBD().getName().equals("0xFFFFFFFE") || getEBD().getName().equals("SERA4") || getEBD().getName().equals("SERA4_X");
    }

    /**
     * Returns a boolean that indicates if the lock is available to the user. Use this when
     * you are checking to see if an auto unlock or any unlock can be initiated.
     *
     * @return Returns true if the user can initiate unlocks, false otherwise.
     */
    public boolean isAvailableToUser()
    {
        return (availabilityState == AvailabilityState.CAN_BE_UNLOCKED) ? true : false;
    }

    /**
     * Indicates if the lock is busy. Only returns true if services are currently running on the
     * lock.
     *
     * @return Returns true if the lock has running services, false otherwise.
     */
    public boolean isBusy()
    {
        // Every state other than NONE counts as busy, including WAITING and ERROR.
        return (getOperationState() != Lock.OperationState.NONE) ? true : false;
    }

    /**
     * Indicates if a DFU upgrade has been attempted.
     *
     * @return True if the lock is being upgraded.
     */
    public boolean isUpgrading()
    {
        // Every DFU state other than NORMAL counts, including WAS_SUCCESSFULLY_FLASHED.
        return (getDfuState() != DfuState.NORMAL) ? true : false;
    }

    public Key getCurrentKey() {
        return currentKey;
    }

    public Observable<Lock> observe() {
        // hide() gives callers a read-only stream, so they cannot push values into the subject.
        return subject.hide();
    }

    public Observable<byte[]> observeStatus() {
        return serviceSubject.hide();
    }

    public void addMultiAuthObserver(MultiAuthObserver observer)
    {
        if (multiAuthObservers.contains(observer) == false)
        {
            multiAuthObservers.add(observer);
        }
    }

    public void removeMultiAuthObserver(MultiAuthObserver observer)
    {
        // Removing an observer that was never added does nothing.
        if (multiAuthObservers.contains(observer) == true)
        {
            multiAuthObservers.remove(observer);
        }
    }

    public void notifyObservers() {
        subject.onNext(this);
    }
    public void notifyStatusObservers(byte[] iBytes) { serviceSubject.onNext(iBytes);  }

    public void notifyMultiAuthUpdated()
    {
        // Observers are called synchronously on the caller's thread, in registration order.
        for (MultiAuthObserver observer : multiAuthObservers)
        {
            observer.notifyMultiAuthRequired(this);
        }
    }

    public void setCurrentKey(Key newKey) {
        currentKey = newKey;
    }

    public LockCertificate getCertificate() {
        return certificate;
    }

    public void setCertificate(LockCertificate iCertificate) {

        certificate = iCertificate;
    }

    public void setEBD(ExtendedBluetoothDevice newExtendedBluetoothDevice) {
        // A null device is ignored, and the previous device is kept.
        if (newExtendedBluetoothDevice != null) {
            extendedBluetoothDevice = newExtendedBluetoothDevice;
        }
    }

    public ExtendedBluetoothDevice getEBD() {
        return extendedBluetoothDevice;
    }

    public boolean isDisconnected() {
        return extendedBluetoothDevice.isDisconnected();
    }

    public boolean isConnected() {
        return extendedBluetoothDevice.isConnected();
    }

    public int connectionState() {
        return extendedBluetoothDevice.getConnectionState();
    }

    public String getName() {

        // The name comes from the first available source: the server name, then the hardware id in
        // hex, then "".
        if (serverConfiguration != null) {
            return serverConfiguration.getName();
        } else if (hardwareConfiguration != null) {
            return Utilities.decimalToHexString( hardwareConfiguration.getId() );
        } else {
            return "";
        }
    }

    public long getHardwareId() {

        // Returns 0 when no hardware configuration exists. Logging and the id comparisons then see
        // 0.
        if (hardwareConfiguration != null) {
            return hardwareConfiguration.getId();
        } else {
            return 0;
        }
    }

    /**
     * Determines if the lock is latched.
     *
     * @return Returns true if the lock is latched, false otherwise.
     */
    public boolean isLatched()
    {
        return ((hardwareConfiguration != null) && hardwareConfiguration.isLatched());
    }

    /**
     * Determines if the lock is locked.
     *
     * @return Returns true if the lock is locked, false otherwise.
     */
    public boolean isLocked()
    {
        return ((hardwareConfiguration != null) && hardwareConfiguration.isLocked());
    }

    /**
     * Does the context support key Requests versus just Manager Key Purchase.
     *
     * @return True if the tenant of the membership has key requests enabled.
     */
    public boolean canRequestKey()
    {
        // Without a membership, key requests are never possible.
        if (twsMembership == null)
        {
            return false;
        }

        if (twsMembership.getTenant().getFeatures().keyRequestsEnabled()){
            return true;
        }
        return false;
    }

    public void setTwsMembership(TwsMembership newTwsMembership)
    {
        twsMembership = newTwsMembership;
    }

    public TwsMembership getTwsMembership()
    {
        return twsMembership;
    }

    public boolean isEligibleForNotes() {
        // Needs a membership, a device that is not locked, and the tenant's lock-notes feature.
        if (this.twsMembership != null
                && !this.twsMembership.isDeviceLocked()
                && this.twsMembership.getTenant().getFeatures().lockNotesEnabled()) {
            return true;
        }
        return false;
    }

    public boolean hasBattery() {
        // Only PADLOCK has a battery. Requires a server configuration to be set.
        return (this.getServerConfiguration().getLockType() == LockType.PADLOCK);
    }

    public void createLockOpenTimer(long milliseconds) {
        lockOpenTimer = new LockOpenTimer(milliseconds, this);
    }

    public void deleteLockOpenTimer() {
        // The timer is disposed, then detached from this lock, then dropped. Requires a timer to
        // exist.
        lockOpenTimer.disposeTimer();
        lockOpenTimer.detachTimerObserver();
        lockOpenTimer = null;
    }

    public LockOpenTimer getLockOpenTimer() {
        return this.lockOpenTimer;
    }

    public long getTemporaryHardwareId() {
        return temporaryHardwareId;
    }

    public void setTemporaryHardwareId(long temporaryHardwareId) {
        this.temporaryHardwareId = temporaryHardwareId;
    }

    public void setRemainingUsersToUnlock(int numOfUsersToUnlock) {
        this.numOfUsersToUnlock = numOfUsersToUnlock;
    }

    public int getRemainingUsersToUnlock() {
        return this.numOfUsersToUnlock;
    }

    public EmbeddedLog getLastKnownEmbeddedLog() {
        return lastKnownEmbeddedLog;
    }

    public void setLastKnownEmbeddedLog(EmbeddedLog lastKnownEmbeddedLog) {
        this.lastKnownEmbeddedLog = lastKnownEmbeddedLog;
    }

    /**
     * Sets whether the lock has visited the lockdepot. Does nothing by default; subclasses
     * may override it.
     *
     * @param visitedLockdepot Whether the lock has been to the lockdepot.
     */
    public void setVisitedLockdepot(boolean visitedLockdepot)
    {

    }

    public String getServerPublicKey() {
        return this.serverPublicKey;
    }

    public void setServerPublicKey(String serverPublicKey) {
        this.serverPublicKey = serverPublicKey;
    }

    /**
     * Determine if this lock is eligible for an OTA.
     *
     * There are technically only two conditions that should be checked here:
     *  - That the lock has an up-to-date connection to lockstasy,
     *  - Whether the firmware version we expect from lockstasy is greater the currently installed one
     *
     * @return True if the lock is currently eligible for an OTA
     */
    public boolean eligibleForOTA() {
        // Nothing below runs until remote configurations arrive, so both configurations are read
        // only after that.
        if (isPendingRemoteConfigurations()) {
            // Ignore a lock that needs remote server configurations
            return false;
        }
        Logger.debug(this, "Performing check to see if the lock is eligible for an upgrade");

        // Check firmware versions for the lock
        String currentVersion = getHardwareConfiguration().getFirmwareVersionCurrent();
        String nextVersion = getServerConfiguration().getFirmwareVersionNext();
        Logger.debug(this, "Current = %s, Next = %s", currentVersion, nextVersion);

        // Keeps only the leading "major.minor". A version with no dot fails to match and returns
        // false.
        Pattern versionMatcher = Pattern.compile("^\\d*\\.\\d*(?=[\\.]?)");

        Matcher matcher = versionMatcher.matcher(currentVersion);
        if (matcher.find()) {
            currentVersion = matcher.group(0);
        } else {
            return false;
        }
        matcher = versionMatcher.matcher(nextVersion);
        if (matcher.find()) {
            nextVersion = matcher.group(0);
        } else {
            return false;
        }

        // Removing the dots turns "3.38" into 338 and "3.40" into 340, so 338 < 340 means
        // eligible.
        while (currentVersion.contains ("."))
        {
            currentVersion = currentVersion.replace (".", "");
        }

        while (nextVersion.contains ("."))
        {
            nextVersion = nextVersion.replace (".", "");
        }

        // If either value fails to parse, next stays 0 and the result is false.
        int current = 0;
        int next = 0;
        try {
            current = Integer.parseInt(currentVersion);
            next = Integer.parseInt(nextVersion);
        } catch (NumberFormatException e) {
            Logger.error(this, "Failed to parse version numbers");
        }

        return ((current < next) ? true : false);
    }

    /**
     * Pass off the logging of this lock to some custom method of the class instance (or use the
     * hardware ID by default).
     *
     * @return A string that can be used for debug logs in output
     */
    public String getLoggingIdentifier() {
        // Use the default behaviour of just outputting the hardware ID
        return String.format("%d", getHardwareId());
    }

    /**
     * Provide an output string that can be used to print out the properties of the lock in a log.
     *
     * @return A string with debug information
     */
    public abstract String toDebugString();

    /**
     * Provide an output string that can be used to print out the properties of the lock in a log.
     *
     * @return A string with debug information
     */
    public abstract String toDebugString(boolean full);

    //endregion
}

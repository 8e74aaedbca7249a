/*
 * Runs setup of a new lock: it takes the lock's public key, pairs it with the hardware id from a
 * scanned sticker, gets a certificate and server address from the server through LockSetupRequest,
 * checks them, and reports the outcome to registered ProvisioningStatesCallbacks. The expected
 * order is startLockProvisioning, then retrievedPublicKey, then finalizeProvisioning, then
 * certificateWritten. The setup lock, public key, cached server response and hardware id are
 * shared across these calls. After a certificate is written, a LockRegistration is stored in
 * persistence and in the cache. It is then posted to the server, and each finished post sends the
 * next cached registration, so posts go out one at a time.
 */
package ca.dalvenia.teleporte.service.managers;

import android.os.Handler;

import ca.dalvenia.teleporte.service.JniBridge;
import ca.dalvenia.teleporte.service.LockRegistration;
import ca.dalvenia.teleporte.service.Teleporte;
import ca.dalvenia.teleporte.service.TwsMembership;
import ca.dalvenia.teleporte.service.User;
import ca.dalvenia.teleporte.service.interfaces.ResourceManager;
import ca.dalvenia.teleporte.service.locks.Lock;
import ca.dalvenia.teleporte.service.locks.LockSticker;
import ca.dalvenia.teleporte.service.lockstasy.requests.LockSetupRequest;
import ca.dalvenia.teleporte.service.lockstasy.requests.RequestFactory;
import ca.dalvenia.teleporte.service.persistence.Persistence;
import ca.dalvenia.teleporte.service.persistence.PersistenceException;
import ca.dalvenia.teleporte.service.utils.Logger;
import ca.dalvenia.teleporte.service.utils.Utilities;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances are built only from this package, since the constructor is package-private.
 */
public class LockSetupManager implements ResourceManager {

    /**
     * Listeners get provisionStarted once a public key arrives, and provisionFinished for each
     * success or failure result.
     */
    public interface ProvisioningStatesCallbacks{
        void provisionStarted();
        void provisionFinished(boolean result, Lock setupLock, ErrorCodes resultCode);
    }

    /**
     * The result codes passed to provisionFinished; parseServerErrorResponse maps HTTP status
     * codes onto them.
     */
    public enum ErrorCodes{
        NO_ERROR,
        NO_PUBLIC_KEY,
        LOCK_ALREADY_PROVISIONED,
        INVALID_HARDWARE_ID,
        FAILED_TO_ENCRYPT,
        LOCK_NOT_FOUND,
        FAILED_TO_CREATE_CERT,
        UNKNOWN_ERROR_CODE,
        NO_ACCOUNT,
        SERVER_ERROR,
        POST_SETUP_ERROR
    }

    /**
     * Stores registrations so they are kept until the server accepts the setup post.
     */
    private Persistence persistence;
    /**
     * Registrations waiting for their setup post, in the order they were saved;
     * processRegistrationQueue walks this order.
     */
    private ArrayList<LockRegistration> registrations;
    /**
     * Listeners, with no duplicates; attachProvisioningState refuses repeats.
     */
    private List<ProvisioningStatesCallbacks> provisioningStatesCallbacks;
    /**
     * The lock being provisioned; finalizeProvisioning and certificateWritten dereference it, so
     * startLockProvisioning must have set it first.
     */
    private Lock setupLock;

    //Provisioning data
    private JSONObject serverResponse;
    /**
     * Set by retrievedPublicKey and cleared by every reset, so each attempt needs a fresh key from
     * the lock.
     */
    private byte[] publicKey;
    /**
     * Taken from the scanned sticker; reset does not clear it, and -1 means no sticker has been
     * scanned yet.
     */
    private long hardwareId;
    private int userId;
    private String certificate;
    /**
     * The server address from the server's reply; it is matched against the user's tenant server
     * aliases to decide whether an account exists.
     */
    private String lockServerUrl;
    private User user;

    //RequestFactory handlers
    private LockSetupRequest lockSetupRequest;

    /**
     * Every provisioning field starts empty, with -1 for the ids; the single setup request handler
     * is built here and reused for both the certificate request and the completion post.
     */
    LockSetupManager(RequestFactory requestFactory, User user, Persistence persistence) {
        this.user = user;
        this.persistence = persistence;
        this.registrations = new ArrayList<>();
        this.provisioningStatesCallbacks = new ArrayList<>();
        this.serverResponse = null;
        this.setupLock = null;
        this.certificate = null;
        this.publicKey = null;
        this.lockServerUrl = null;
        this.userId = -1;
        this.hardwareId = -1;


        // Build the request handlers.
        this.lockSetupRequest = (LockSetupRequest) requestFactory.create(RequestFactory.Type.LOCK_SETUP, null);



    }

    /**
     * Sends the setup post for a queued registration; processRegistrationQueue uses it to reach
     * the next entry.
     */
    private void handleRegistration(LockRegistration registration) {
        sendSetupInfo(registration);
    }

    /**
     * Attaching the same callback twice has no effect, so it is notified only once.
     */
    public void attachProvisioningState(ProvisioningStatesCallbacks provisioningStatesCallback){
        if(!this.provisioningStatesCallbacks.contains(provisioningStatesCallback)){
            this.provisioningStatesCallbacks.add(provisioningStatesCallback);
        }
    }

    /**
     * A callback can detach itself while provisionFinished is being delivered, because
     * notifyProvisioningFinished loops over a copy.
     */
    public void detatchProvisioningState(ProvisioningStatesCallbacks provisioningStatesCallback){
        if(this.provisioningStatesCallbacks.contains(provisioningStatesCallback)){
            this.provisioningStatesCallbacks.remove(provisioningStatesCallback);
        }
    }

    //Call using the setup lock that we want to provision
    public void startLockProvisioning(Lock lock){
        // Clears the key and server reply before the null check, so nothing from an earlier lock
        // carries over, even when this call gives up.
        resetProvisioningVariables();

        // With a null lock, setupLock keeps its earlier value and no listener is notified.
        if(lock != null){
            Logger.debug(this, "Starting lock provisioning");
            this.setupLock = lock;

            Teleporte.getInstance().startLockProvisioning(lock);
        }
        else
            Logger.debug(this, "Lock was null, unable to proceed with lock setup");
    }

    /**
     * On success it saves the registration before posting it, so a failed post leaves a stored
     * record to retry. A failed write reports FAILED_TO_CREATE_CERT.
     */
    public void certificateWritten(boolean success){
        if(success) {
            Logger.debug(this, "The lock indicates the certificate was successfully written to the device, notifying provision data was " +
                             "written");
            // Adds the registration to persistence and to the cache; it is added to the cache even
            // if storing fails.
            LockRegistration lockRegistration = saveLockRegistration(setupLock, this.hardwareId);
            notifyProvisioningFinished(true, setupLock, ErrorCodes.NO_ERROR);
            // If this post fails, parseServerErrorResponse sends listeners another
            // provisionFinished, this time false, after the true one just sent.
            sendSetupInfo(lockRegistration);

            //Clear the lock manager after a short delay
            Handler handler = new Handler();
            // new Handler() binds to the calling thread's Looper, so this method must run on a
            // thread that has one. The lock manager is cleared 2000 ms later.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Teleporte.getInstance().getLockManager().clear();
                }
            }, 2000);
        }
        else{
            Logger.error(this, "Lock indicates certificate failed to be written, Lock %d", setupLock.getTemporaryHardwareId());
            notifyProvisioningFinished(false, setupLock, ErrorCodes.FAILED_TO_CREATE_CERT);
        }
    }

    //Call when a response from the lock which triggered the setup call comes back giving us a public key
    public void retrievedPublicKey(byte[] publicKey){
        // Logs the key as hex, then stores it before listeners hear provisioning started.
        Logger.debug(this, "Retrieved a public key of: %s", Utilities.hexStringFromByteArray(publicKey));
        setPublicKey(publicKey);
        notifyProvisioningStarted();
    }

    //Call to complete provisioning. Needs to provide the sticker scanned by the user
    public void finalizeProvisioning(LockSticker sticker){
        // Without a public key nothing is requested and NO_PUBLIC_KEY is reported. With a key, the
        // sticker id is recorded and a certificate is either requested or reused.
        if(publicKey != null){
            Logger.debug(this, "Finalizing provisioning for lock %d", sticker.getHardwareId());

            //Lock object needs a temp hardware id set that we use to keep track of it throughout the setup process
            setupLock.setTemporaryHardwareId(sticker.getHardwareId());
            // Must be set before haveValidCert, which compares the cached reply against this
            // field.
            hardwareId = sticker.getHardwareId();

            // Check whether we already have a server cert
            // for the sticker that was recently scanned in.
            if (!haveValidCert(serverResponse)) {
                Logger.debug(this, "There is no valid certificate for this lock yet, requesting one from the server");
                // The answer arrives asynchronously, in handleDownload or
                // parseServerErrorResponse.
                getLockCertificate(sticker);
            } else {
                Logger.debug(this, "Already have a certificate for lock %d from server", sticker.getHardwareId());
                // Reuses the cached reply without contacting the server.
                handleDownload(serverResponse);
            }

        }
        else{
            Logger.debug(this, "There is no public key yet, unable to complete setup");
            notifyProvisioningFinished(false, setupLock, ErrorCodes.NO_PUBLIC_KEY);
        }
    }

    /**
     * True only when the cached reply's hardware_id equals the current hardwareId. A null reply or
     * an unparsable id gives false.
     */
    private boolean haveValidCert(JSONObject response) {
        if (response == null) {
            Logger.error(this, "JSONObject was null when checking for valid cert");
            return false;
        }

        boolean validCert = false;
        long serverResponseHardwareId = -1;
        try {
            // The hardware id is sent as a string
            String hardwareIdText = response.getString("hardware_id");
            // The text is parsed as an int, so an id outside the int range raises
            // NumberFormatException; it is caught and leaves -1.
            serverResponseHardwareId = Integer.valueOf(hardwareIdText);
        } catch (JSONException e) {
            Logger.error(this, "Failed to parse hardware id out of JSON");
        } catch (NumberFormatException e) {
            Logger.error(this, "Failed to convert string value to integer");
        }

        // Example: a reply with "42" and a sticker id of 42 gives true, while a sticker id of 43
        // gives false and a new request.
        if (serverResponseHardwareId == hardwareId) {
            Logger.debug(this, "Already obtained certificate for hardware id %d not requesting from server again", serverResponseHardwareId);
            validCert = true;
        }
        return validCert;
    }

    /**
     * Sends the sticker and public key to the server. A reply is cached and then handled; a
     * failure is mapped to an error code with completingProvision false.
     */
    private void getLockCertificate(LockSticker sticker){
        lockSetupRequest.getSetupInfo(sticker, publicKey, new LockSetupRequest.ReplyHandler() {
            @Override
            public void onJsonDownload(JSONObject jsonObject) {
                Logger.debug(this, "Received json response from server with lock id and certificate");
                // Cached so that a later finalizeProvisioning for the same hardware id can skip
                // the request, until a reset clears it.
                setServerResponse(jsonObject);
                handleDownload(getServerResponse());
            }

            @Override
            public void onJsonDownloadFail(int errorCode) {
                // A status such as 404 becomes LOCK_NOT_FOUND. Unknown statuses stay
                // UNKNOWN_ERROR_CODE because this is not the completion post.
                parseServerErrorResponse(errorCode, false);
            }
        });
    }

    /**
     * Checks the reply and collects error flags first, then reports exactly one failure in a fixed
     * priority: parse error, failed validation, id mismatch, already registered, then missing
     * account. On success it reports nothing here; certificateWritten sends the true result.
     */
    private void handleDownload(JSONObject downloadedJson){
        boolean jsonParsingFailed = false;
        boolean validationFailed = false;
        String downloadedHardwareId;
        boolean invalidHardwareId = false;
        boolean lockAlreadyProvisioned = false;
        boolean hasAccount = false;

        if(downloadedJson != null){
            try{
                // getString throws when a key is missing, so any one missing field clears all
                // three and sets the parse failure flag.
                downloadedHardwareId = downloadedJson.getString("hardware_id");
                certificate = downloadedJson.getString("certificate");
                lockServerUrl = downloadedJson.getString("server_url");
            }
            catch(JSONException e){
                Logger.error(this, "Exception occurred trying to parse hardware ID, certificate and server_url out of JSON");
                downloadedHardwareId = null;

                jsonParsingFailed = true;
                certificate = null;
                lockServerUrl = null;
            }
            //Logging to make it easier to debug
            Logger.debug(this, "Server sent down a cert for lock %s, with cert %s, on server %s", downloadedHardwareId, certificate, lockServerUrl);

            // Long.valueOf is not inside a try block, so a hardware_id that is not numeric throws
            // out of this method.
            if(downloadedHardwareId != null && Long.valueOf(downloadedHardwareId) != this.hardwareId){
                Logger.error(this, "The hardware id downloaded from the server doesn't match the hardware id sent by the the user");
                Logger.error(this, "Downloaded hwid = %s | User hwid = %d", downloadedHardwareId, this.hardwareId);

                invalidHardwareId = true;
            }

            // Validate the certificate.
            byte[] manifest = Utilities.byteArrayFromHexString("b55a87d8bcca3d936e1cd3414e893ce98b5aad8a057943ee57884a1d3d73824054c3edc5df944eeaf33565138989e6f8");
            // A failed validation selects the FAILED_TO_ENCRYPT result below.
            if (!validateCertificate(certificate, manifest)) {
                validationFailed = true;   // Invalid public key or certificate.
            }
            else{
                //Check that we aren't already registered
                for(LockRegistration registration: registrations){
                    // Compares against every cached registration, not just the first.
                    if(registration.getHardwareId() == hardwareId)
                        lockAlreadyProvisioned = true;
                }
            }

            // The account lookup runs only when every earlier check passed.
            if(!jsonParsingFailed && !invalidHardwareId && !validationFailed && !lockAlreadyProvisioned){
                Logger.debug(this, "There are no errors when parsing server json, ensuring user has an account on server %s", lockServerUrl);
                //Check to see if the user has an existing account set up for this server
                for(TwsMembership twsMembership : user.getTwsAccount().getTwsMemberships()) {
                    if (twsMembership.getTenantServerAlias().equalsIgnoreCase(lockServerUrl)) {
                        hasAccount = true;
                    }
                }

                //If we had an existing account, just complete setup right away if there were no json errors
                if(hasAccount){
                    Logger.debug(this, "Finalizing provisioning for lock %d", setupLock.getTemporaryHardwareId());
                    // This is the only success path here; it hands the lock on to be finished.
                    Teleporte.getInstance().finishLockProvisioning(setupLock);
                }
            }


            // Example: a reply missing "certificate" sets the parse flag, and the null certificate
            // also fails validation. The parse branch comes first, so FAILED_TO_CREATE_CERT is
            // reported, not FAILED_TO_ENCRYPT.
            if(jsonParsingFailed) {
                //Notify that server errors were encountered
                Logger.error(this, "There was an error parsing the json from the server, unable to complete setup");
                notifyProvisioningFinished(false, setupLock, ErrorCodes.FAILED_TO_CREATE_CERT);
            }
            else if(validationFailed) {
                // Notify that keys weren't valid.
                Logger.error(this, "Failed to verify the public key and certificate for lock %d", this.hardwareId);
                Logger.debug(this, "Server cert : %s", certificate);
                Logger.debug(this, "Lock pub key : %s", Utilities.hexStringFromByteArray(publicKey));
                notifyProvisioningFinished(false, setupLock, ErrorCodes.FAILED_TO_ENCRYPT);
            }
            else if(invalidHardwareId){
                Logger.error(this, "The json hardware id didn't match the hardware id of the lock we're currently setting up");
                Logger.error(this, "Json hwid = %s | Scanned hwid (decimal) = %d (hex) = %s",
                             downloadedHardwareId, this.hardwareId, Utilities.decimalToHexString(this.hardwareId));
                notifyProvisioningFinished(false, setupLock, ErrorCodes.INVALID_HARDWARE_ID);
            }
            else if(lockAlreadyProvisioned){
                Logger.error(this, "We already have a registration on the mobile phone for lock %d", hardwareId);
                notifyProvisioningFinished(false, setupLock, ErrorCodes.LOCK_ALREADY_PROVISIONED);
            }
            else {
                // Reached with no earlier error. An empty server_url means LOCK_NOT_FOUND, while
                // any other address with no matching account means NO_ACCOUNT.
                if(!hasAccount){
                    if(lockServerUrl != null) {
                        if (!lockServerUrl.equals("")) {
                            Logger.error(this, "Unable to resolve an account locally that matched what the json indicates what server the lock is on: %s", lockServerUrl);
                            notifyProvisioningFinished(false, setupLock, ErrorCodes.NO_ACCOUNT);
                        } else {
                            Logger.debug(this, "The lock being provisioned isn't currently registered on any server");
                            notifyProvisioningFinished(false, setupLock, ErrorCodes.LOCK_NOT_FOUND);
                        }
                    }
                }
            }
        }
        else{
            Logger.error(this, "JSON object was null when handling download");
        }

        // Runs on every outcome, success included, so publicKey and serverResponse are both gone
        // afterwards.
        resetProvisioningVariables();
    }

    /**
     * Returns false for a null certificate, a null or empty key, or certificate text that cannot
     * be turned into bytes. Otherwise the result comes from the native call.
     */
    public boolean validateCertificate(String certificate, byte[] publicKey){
        if(certificate == null){
            Logger.error(this, "The certificate was null when attempting to validate");
            return false;
        }
        // The publicKey argument is only checked here; the native call below uses the fixed key
        // bytes.
        if(publicKey == null || publicKey.length == 0){
            Logger.error(this, "The public key was invalid when attempting to validate");
            return false;
        }
        // The certificate comes as hex text and is turned into bytes before the native call.
        byte[] certBytes = Utilities.byteArrayFromHexString(certificate);
        if(certBytes == null){
            Logger.error(this, "Failed to create byte[] certificate from String certificate");
            return false;
        }
        byte[] manifest = Utilities.byteArrayFromHexString("20985628e9327fc234fb73a6a862b71c460d99f2a8818f5b77ee3dd861ab51f635a5bd58d6421e35a14a9c67a8fedea7");
        byte[] pubKey = Utilities.byteArrayFromHexString("5d523f07474c2ad6949f59b47d353c4eecc24c4a33f0621ec748724acaad31455fd1a7ba514fb70a4c2dbac633f9cd83");
        //Create a byte array signature that will be dumped on
        byte[] signature = new byte[JniBridge.getSizeOfSignature()];

        // The signature buffer is sized by the native library; a negative result counts as
        // failure.
        long result = JniBridge.encryptMessage(manifest, certBytes, pubKey, signature);
        return result >= 0;
    }

    /**
     * Tells the server that setup of this lock is complete. Either reply moves the queue on to the
     * next registration.
     */
    private void sendSetupInfo(final LockRegistration registration){
        Logger.debug(this, "Initiating post to server to indicate the setup of lock %d is complete", registration.getHardwareId());
        lockSetupRequest.sendSetupInfo(registration, new LockSetupRequest.ReplyHandler() {
            @Override
            public void onJsonDownload(JSONObject jsonObject) {
                Logger.debug(this, "Received %s from server", jsonObject.toString());
                Logger.debug(this, "Removing lock registration state from persistence because server accepted info for lock %d", registration.getHardwareId());
                // Must run before the removal below. Once the entry is removed, indexOf returns -1
                // and the queue would restart at index 0.
                processRegistrationQueue(registration);
                removeLockRegistration(registration.getHardwareId());
            }

            @Override
            public void onJsonDownloadFail(int errorCode) {
                Logger.error(this, "Failed to send to server that registration is complete for lock %d", registration.getHardwareId());
                // completingProvision is true, so an unknown status maps to POST_SETUP_ERROR.
                parseServerErrorResponse(errorCode, true);
                // Called before any removal for the same indexOf reason. On statuses other than
                // 409 and 500 the registration stays cached and stored.
                processRegistrationQueue(registration);

                //Drop the registration on a conflict or a server error
                if(errorCode == 409 || errorCode == 500)
                    removeLockRegistration(registration.getHardwareId());
            }
        });
    }

    /**
     * Sends the entry that follows the finished one. Example: with [A, B, C] and A finished,
     * indexOf gives 0, so B at index 1 is sent. If the finished entry is absent, indexOf gives -1
     * and index 0 is sent.
     */
    private void processRegistrationQueue(LockRegistration finishedRegistration){
        //Send the next saved registration if there is one
        int nextIndex = registrations.indexOf(finishedRegistration) + 1;

        // Nothing is sent when the finished entry was last.
        if(nextIndex < registrations.size()){
            LockRegistration regToComplete = registrations.get(nextIndex);
            handleRegistration(regToComplete);
        }
    }

    /**
     * The registration pairs the lock's EBD identifier with the scanned hardware id.
     */
    private LockRegistration saveLockRegistration(Lock setupLock, long hardwareId){
        LockRegistration registration = new LockRegistration(setupLock.getEBD().getIdentifier(), hardwareId);
        try{
            Logger.debug(this, "Storing registration for lock %d in persistence", setupLock.getTemporaryHardwareId());
            persistence.storeLockRegistration(registration);
        }
        catch(PersistenceException e){
            Logger.error(this, "Error storing lock registration for lock %d in persistence", setupLock.getHardwareId());
        }
        // Cached even when storing fails, so the post is still attempted in this session.
        registrations.add(registration);
        return registration;
    }

    /**
     * The cached entry is dropped only if persistence removal succeeds, so the cache and store
     * stay in step.
     */
    private void removeLockRegistration(long hardwareId){
        try{
            Logger.debug(this, "Removing lock registration info for lock %d in persistence because server indicated receipt of post", hardwareId);
            persistence.removeLockRegistration(hardwareId);
            // Removes every cached entry with this id, duplicates included.
            removeCachedRegistration(hardwareId);
        }
        catch(PersistenceException e){
            Logger.error(this, "Error removing lock registration for lock %d from persistence", hardwareId);
        }
    }

    /**
     * Uses the iterator's remove so that deleting while looping does not throw
     * ConcurrentModificationException.
     */
    private void removeCachedRegistration(long hardwareId){
        Iterator<LockRegistration> iterator = registrations.iterator();
        while (iterator.hasNext()) {
            LockRegistration registration = iterator.next();
            if (registration.getHardwareId() == hardwareId) {
                Logger.debug(this, "Removing lock registration info for lock %d in cache because server indicated receipt of post", hardwareId);
                iterator.remove();
            }
        }
    }

    /**
     * Maps an HTTP status to an ErrorCodes value and reports failure for setupLock.
     * completingProvision tells whether the call came from the completion post.
     */
    private void parseServerErrorResponse(int errorCode, boolean completingProvision){
        ErrorCodes errorResult = ErrorCodes.UNKNOWN_ERROR_CODE;
        // Read before the reset below clears publicKey, so the 400 case still sees whether a key
        // was held.
        boolean hadPublicKey = publicKey != null;

        // Clears the attempt's key and reply, so the next attempt needs a new key.
        resetProvisioningVariables();

        //Map the network status code to a provisioning error
        switch(errorCode){
            case 403:
                errorResult = ErrorCodes.LOCK_ALREADY_PROVISIONED;
                break;
            case 400:
                //Send back NO_PUBLIC_KEY when we don't have one set yet
                if(!hadPublicKey)
                    errorResult = ErrorCodes.NO_PUBLIC_KEY;
                else
                    errorResult = ErrorCodes.INVALID_HARDWARE_ID;
                break;
            // -1 is treated here as a failure with no HTTP status and reported as SERVER_ERROR;
            // 403 and 409 both mean already provisioned.
            case -1:
                errorResult = ErrorCodes.SERVER_ERROR;
                break;
            case 422:
                errorResult = ErrorCodes.FAILED_TO_CREATE_CERT;
                break;
            case 409:
                errorResult = ErrorCodes.LOCK_ALREADY_PROVISIONED;
                break;
            case 404:
                errorResult = ErrorCodes.LOCK_NOT_FOUND;
                break;
            // During the certificate request an unknown status stays UNKNOWN_ERROR_CODE; during
            // the completion post it becomes POST_SETUP_ERROR.
            default: //Unknown
                //If this is being called from the lock setup request
                if(completingProvision)
                    errorResult = ErrorCodes.POST_SETUP_ERROR;
                //In case we encounter an unknown always log what status code it sent
                Logger.debug(this, "Error code from server was %d", errorCode);
                break;
        }

        Logger.error(this, "Received an error response from the server with a status code of: " + errorResult);
        // Sent even on the completion path, where setupLock may already have been reported as a
        // success.
        notifyProvisioningFinished(false, setupLock, errorResult); //Provision error
    }

    /**
     * Loops over the live list, so a callback must not attach or detach from inside
     * provisionStarted.
     */
    private void notifyProvisioningStarted(){
        for (ProvisioningStatesCallbacks provisioningStatesCallback : provisioningStatesCallbacks) {
            provisioningStatesCallback.provisionStarted();
        }
    }

    private void notifyProvisioningFinished(boolean result, Lock lock, ErrorCodes errorCode){
        // A copy, since callbacks detach themselves here.
        for (ProvisioningStatesCallbacks provisioningStatesCallback : new ArrayList<>(provisioningStatesCallbacks)) {
            provisioningStatesCallback.provisionFinished(result, lock, errorCode);
        }
    }

    /**
     * Leaves setupLock, hardwareId, certificate and lockServerUrl as they are; only the key and
     * the cached reply are cleared.
     */
    private void resetProvisioningVariables(){
        this.publicKey = null;
        this.serverResponse = null;
    }

    public void setPublicKey(byte[] publicKey) {
        this.publicKey = publicKey;
    }

    /**
     * Used by getLockCertificate to cache the reply that haveValidCert checks later.
     */
    public void setServerResponse(JSONObject jsonObject) {this.serverResponse  = jsonObject; }

    public JSONObject getServerResponse() { return this.serverResponse; }

    public int getUserId(){
        return this.userId;
    }

    /**
     * The last certificate parsed by handleDownload; reset does not clear it, so it lasts across
     * attempts.
     */
    public String getServerCertificate() {
        return certificate;
    }

    public long getHardwareId() { return this.hardwareId; }
}

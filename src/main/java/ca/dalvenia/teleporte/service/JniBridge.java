package ca.dalvenia.teleporte.service;

import androidx.annotation.Keep;

import ca.dalvenia.teleporte.service.utils.Logger;

/**
 * Keeps the class and its members from being removed or renamed at shrink time, since JNI binds
 * native methods and the logMessage callback by name.
 */
@Keep
public class JniBridge {

    private static final String TAG = "JniBridge";

    // Loads the 'native-lib' library when the class is initialized.
    static {
        // Runs in the static initializer so the library is bound before any native method here is
        // called. If loading fails, the first use of the class throws UnsatisfiedLinkError.
        System.loadLibrary("native-lib");
    }

    // Public cryptography API

    public static native void initializeCryptography();

    public static native int getSizeOfSignature();

    /**
     * @param certificate   Certificate with the embedded public key.
     * @param signature     Signature of the certificate.
     * @param currentTime   Current timestamp.
     */
    public static native int validateCertificate(byte[] certificate, byte[] signature, long currentTime);

    /**
     * @param url               Url bytes.
     * @param activeCertificate Currently active certificate.
     * @param currentTime       Current timestamp.
     */
    public static native int validateUrlSignature(byte[] url, byte[] activeCertificate, long currentTime);

    /**
     * @param plainText             Plaintext bytes.
     * @param activeCertificate     Currently active certificate.
     * @param urlSignature          Url signature bytes.
     * @param output                Buffer receiving the output.
     */
    public static native int encryptMessage(byte[] plainText, byte[] activeCertificate, byte[] urlSignature,  byte[] output);

    // JNI callbacks

    /**
     * @param priority Log level: 0 verbose, 1 debug, 2 info, 3 warn, 4 error; other values log as debug.
     * @param message Log message.
     */
    public static void logMessage(int priority, String message) {
        // Unknown priorities still log rather than being dropped, so native messages are never
        // lost to a bad level.
        switch (priority) {
            case 0: Logger.verbose(TAG, message); break;
            case 1: Logger.debug(TAG, message); break;
            case 2: Logger.info(TAG, message); break;
            case 3: Logger.warn(TAG, message); break;
            case 4: Logger.error(TAG, message); break;
            default: Logger.debug(TAG, message); break;
        }
    }
}

/*
 * Stand-in for the lock protocol's native crypto library ("native-lib"), which can't be had.
 * It binds JniBridge's five natives so the app's own code runs on a JVM: it signs nothing and
 * checks nothing. encryptMessage fills the output from its inputs deterministically, so the lock
 * stand-in can recompute it; the validators accept any non-empty input.
 */
#include <jni.h>

#define SIGNATURE_SIZE 64

static jsize length_of(JNIEnv *env, jbyteArray array) {
    return array == NULL ? 0 : (*env)->GetArrayLength(env, array);
}

static void log_message(JNIEnv *env, jclass bridge, int priority, const char *text) {
    jmethodID log = (*env)->GetStaticMethodID(env, bridge, "logMessage", "(ILjava/lang/String;)V");
    if (log != NULL)
        (*env)->CallStaticVoidMethod(env, bridge, log, priority, (*env)->NewStringUTF(env, text));
}

JNIEXPORT void JNICALL
Java_ca_dalvenia_teleporte_service_JniBridge_initializeCryptography(JNIEnv *env, jclass bridge) {
    log_message(env, bridge, 2, "native-lib stand-in initialized");
}

JNIEXPORT jint JNICALL
Java_ca_dalvenia_teleporte_service_JniBridge_getSizeOfSignature(JNIEnv *env, jclass bridge) {
    return SIGNATURE_SIZE;
}

JNIEXPORT jint JNICALL
Java_ca_dalvenia_teleporte_service_JniBridge_validateCertificate(JNIEnv *env, jclass bridge,
        jbyteArray certificate, jbyteArray signature, jlong currentTime) {
    return length_of(env, certificate) > 0 ? 0 : -1;
}

JNIEXPORT jint JNICALL
Java_ca_dalvenia_teleporte_service_JniBridge_validateUrlSignature(JNIEnv *env, jclass bridge,
        jbyteArray url, jbyteArray activeCertificate, jlong currentTime) {
    return length_of(env, url) > 0 ? 0 : -1;
}

/* out[i] = plain[i % n] ^ cert[i % m] ^ key[i % k] ^ i, each input skipped when empty. */
JNIEXPORT jint JNICALL
Java_ca_dalvenia_teleporte_service_JniBridge_encryptMessage(JNIEnv *env, jclass bridge,
        jbyteArray plainText, jbyteArray activeCertificate, jbyteArray urlSignature, jbyteArray output) {
    jsize n = length_of(env, plainText), m = length_of(env, activeCertificate);
    jsize k = length_of(env, urlSignature), size = length_of(env, output);
    if (size <= 0)
        return -1;
    jbyte *plain = n ? (*env)->GetByteArrayElements(env, plainText, NULL) : NULL;
    jbyte *cert = m ? (*env)->GetByteArrayElements(env, activeCertificate, NULL) : NULL;
    jbyte *key = k ? (*env)->GetByteArrayElements(env, urlSignature, NULL) : NULL;
    jbyte *out = (*env)->GetByteArrayElements(env, output, NULL);
    for (jsize i = 0; i < size; i++) {
        jbyte b = (jbyte) i;
        if (n) b ^= plain[i % n];
        if (m) b ^= cert[i % m];
        if (k) b ^= key[i % k];
        out[i] = b;
    }
    (*env)->ReleaseByteArrayElements(env, output, out, 0);
    if (plain) (*env)->ReleaseByteArrayElements(env, plainText, plain, JNI_ABORT);
    if (cert) (*env)->ReleaseByteArrayElements(env, activeCertificate, cert, JNI_ABORT);
    if (key) (*env)->ReleaseByteArrayElements(env, urlSignature, key, JNI_ABORT);
    return size;
}

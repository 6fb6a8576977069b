/*
 * Stand-in for libseclib.so, the native NAT-traversal (P2P relay) core behind com.solvalor.seclib.SecLibJNI.
 * A plain core with no presence/STUN servers and no peers: initializeCore checks the account values it is given
 * (group id or guid and peer id: -8 when missing; token: -5 when missing), goes online and reports it through the
 * registered callbacks (presConnNotify); terminateCore goes offline (terminateNotify). No peer is ever reachable:
 * connect fails with -2, the peer lists are empty, getPeerInfo finds nothing (-4), and there are no connections
 * to send, receive or close on (-1). Calls that need the core online answer -99 while it is offline.
 */
#include <jni.h>

static int online;
static jobject callbacks;

static int has_text(JNIEnv *env, jobject config, const char *getter) {
    jclass c = (*env)->GetObjectClass(env, config);
    jmethodID m = (*env)->GetMethodID(env, c, getter, "()Ljava/lang/String;");
    jstring s;
    int ok;
    if (!m) {
        (*env)->ExceptionClear(env);
        return 0;
    }
    s = (jstring) (*env)->CallObjectMethod(env, config, m);
    ok = s != NULL && (*env)->GetStringLength(env, s) > 0;
    if (s) (*env)->DeleteLocalRef(env, s);
    return ok;
}

static void notify(JNIEnv *env, const char *name, const char *sig) {
    jclass c;
    jmethodID m;
    if (!callbacks) return;
    c = (*env)->GetObjectClass(env, callbacks);
    m = (*env)->GetMethodID(env, c, name, sig);
    if (!m) {
        (*env)->ExceptionClear(env);
        return;
    }
    if (sig[2] == 'I') (*env)->CallIntMethod(env, callbacks, m);
    else (*env)->CallVoidMethod(env, callbacks, m);
}

#define FN(ret, name) JNIEXPORT ret JNICALL Java_com_solvalor_seclib_SecLibJNI_##name

FN(void, registerCallback)(JNIEnv *env, jclass cls, jobject cb) {
    if (callbacks) (*env)->DeleteGlobalRef(env, callbacks);
    callbacks = cb ? (*env)->NewGlobalRef(env, cb) : NULL;
}

FN(jint, initializeCore)(JNIEnv *env, jobject self, jobject config) {
    if (online) return -99;
    if (!config || !(has_text(env, config, "getGroup_id") || has_text(env, config, "getGuid"))
            || !has_text(env, config, "getPeer_id")) return -8;
    if (!has_text(env, config, "getToken")) return -5;
    online = 1;
    notify(env, "presConnNotify", "()V");
    return 0;
}

FN(void, terminateCore)(JNIEnv *env, jobject self) {
    if (!online) return;
    online = 0;
    notify(env, "terminateNotify", "()I");
}

FN(jint, connect)(JNIEnv *env, jobject self, jstring group, jstring instance, jstring peer, jobject out) {
    return online ? -2 : -99;
}

FN(jint, close)(JNIEnv *env, jobject self, jint conn, jint flag) { return -1; }
FN(jint, recv)(JNIEnv *env, jobject self, jint conn, jbyteArray buf, jint len, jint timeout) { return -1; }
FN(jint, send)(JNIEnv *env, jobject self, jint conn, jbyteArray buf, jint len, jboolean enc, jint timeout) { return -1; }

FN(jint, getInstancePeerList)(JNIEnv *env, jobject self, jstring group, jstring instance, jobject list) {
    return online ? 0 : -99;
}

FN(jint, getPeerInfo)(JNIEnv *env, jobject self, jstring group, jstring peer, jstring instance, jobject out) {
    return online ? -4 : -99;
}

FN(jint, getLocalPeerList)(JNIEnv *env, jobject self, jobject list) { return online ? 0 : -99; }
FN(jint, getConnList)(JNIEnv *env, jobject self, jstring group, jobject list) { return online ? 0 : -99; }

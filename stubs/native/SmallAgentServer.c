/*
 * Stand-in for libSmallAgentServer.so, the native agent behind com.sec.pcw.server.SmallAgentServerService.
 * A plain host program: when started it does what the agent does first, asking the Java side to bring up the node
 * server (the JNI call-back startNodeServer(String)), and returns that call's status code (1000 START, ...).
 */
#include <jni.h>

JNIEXPORT jint JNICALL Java_com_sec_pcw_server_SmallAgentServerService_startSmallAgentServer(JNIEnv *env, jclass cls) {
    jmethodID m = (*env)->GetStaticMethodID(env, cls, "startNodeServer", "(Ljava/lang/String;)I");
    jstring prefix;
    if (!m) return -1;
    prefix = (*env)->NewStringUTF(env, "");
    return (*env)->CallStaticIntMethod(env, cls, m, prefix);
}

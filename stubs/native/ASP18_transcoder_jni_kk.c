/*
 * Stand-in for libASP18_transcoder_jni_kk.so, the JNI side of com.lorsavel.transcode.Transcoder (the device's
 * hardware video transcoder). A plain stand-in that transcodes nothing: it keeps whether a session was created and
 * started, its parameters' count and its seek offset, and reports no bytes produced. Transcoder.load() only loads
 * it where /system/lib/libtranscoder_client.so exists.
 */
#include <jni.h>

static int created, started, params, offset;

#define FN(name) JNIEXPORT jint JNICALL Java_com_lorsavel_transcode_Transcoder_##name

FN(create)(JNIEnv *env, jobject self) {
    if (created) return -1;
    created = 1;
    started = params = offset = 0;
    return 0;
}

FN(release)(JNIEnv *env, jobject self) {
    if (!created) return -1;
    created = started = 0;
    return 0;
}

FN(setParam)(JNIEnv *env, jobject self, jint key, jint v1, jint v2, jint v3, jstring ks, jstring vs) {
    if (!created || started) return -1;
    params++;
    return 0;
}

FN(start)(JNIEnv *env, jobject self) {
    if (!created || started) return -1;
    started = 1;
    return 0;
}

FN(stop)(JNIEnv *env, jobject self) {
    if (!started) return -1;
    started = 0;
    return 0;
}

FN(seek)(JNIEnv *env, jobject self, jint pos, jint mode) {
    if (!created) return -1;
    offset = pos < 0 ? 0 : pos;
    return 0;
}

FN(getTranscodingPercent)(JNIEnv *env, jobject self) { return 0; }
FN(getTranscodingBlockSize)(JNIEnv *env, jobject self) { return 0; }
FN(getTranscodingTotalSize)(JNIEnv *env, jobject self) { return 0; }
FN(getTranscodingCurOffset)(JNIEnv *env, jobject self) { return created ? offset : 0; }

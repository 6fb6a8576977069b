/*
 * Stand-in for libSL20_TMI_Player_*.so, the native video engine behind com.lorsavel.asp.player.PlayerControl.
 * A plain player that decodes nothing: it keeps the state the app drives (opened path, playing/paused, position
 * running on the clock while playing, seek, mute, sync offsets, subtitle file, display settings) and reports
 * through the Java callbacks as the engine does: Open posts MEDIA_PREPARED and a full buffer, Seek posts
 * MEDIA_SEEK_COMPLETE, a failed Open posts MEDIA_ERROR. The duration of a stream is unknown to it (0).
 */
#include <jni.h>
#include <string.h>
#include <stdio.h>
#include <time.h>
#include <unistd.h>

#define MEDIA_PREPARED 1
#define MEDIA_BUFFERING_UPDATE 3
#define MEDIA_SEEK_COMPLETE 4
#define MEDIA_ERROR 100
#define MAX_PLAYERS 8

typedef struct {
    jobject ref;
    int opened, playing, pausing, mute, render;
    long long position_ms, since_ms;
    int cap_sync, snd_sync, rotate, width, height, language;
    char subtitle[512];
} player;

static player players[MAX_PLAYERS];

static long long now_ms(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return (long long) ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
}

static player *get(JNIEnv *env, jobject self) {
    int i, free_slot = -1;
    for (i = 0; i < MAX_PLAYERS; i++) {
        if (players[i].ref && (*env)->IsSameObject(env, players[i].ref, self)) return &players[i];
        if (!players[i].ref && free_slot < 0) free_slot = i;
    }
    if (free_slot < 0) return NULL;
    memset(&players[free_slot], 0, sizeof(player));
    players[free_slot].ref = (*env)->NewGlobalRef(env, self);
    players[free_slot].render = 1;
    return &players[free_slot];
}

static long long position(player *p) {
    return p->playing ? p->position_ms + now_ms() - p->since_ms : p->position_ms;
}

static void notify(JNIEnv *env, jobject self, int what, int a1, int a2) {
    jclass c = (*env)->GetObjectClass(env, self);
    jmethodID m = (*env)->GetMethodID(env, c, "NotifyFromNative", "(III)V");
    if (m) (*env)->CallVoidMethod(env, self, m, what, a1, a2);
}

#define FN(ret, name) JNIEXPORT ret JNICALL Java_com_lorsavel_asp_player_PlayerControl_##name
#define P player *p = get(env, self); if (!p)

FN(void, SetReceiveTimeout)(JNIEnv *env, jobject self, jint ms) {}
FN(void, SetVerticalReverse)(JNIEnv *env, jobject self, jboolean on) {}
FN(void, SetHorizontalReverse)(JNIEnv *env, jobject self, jboolean on) {}
FN(void, Initialize)(JNIEnv *env, jobject self, jint w, jint h, jstring key) { get(env, self); }
FN(void, SetThresholdRange)(JNIEnv *env, jobject self, jint low, jint high) {}
FN(void, SetIBT)(JNIEnv *env, jobject self, jint v) {}
FN(void, SetPlayerLogLevel)(JNIEnv *env, jobject self, jint level) {}
FN(void, SetModelId)(JNIEnv *env, jobject self, jint model) {}
FN(void, InitSurface)(JNIEnv *env, jobject self) {}
FN(void, ReleaseSurface)(JNIEnv *env, jobject self) {}

FN(jint, Open)(JNIEnv *env, jobject self, jstring path, jboolean restart, jboolean seek_thread, jstring user, jstring pw) {
    P return -1;
    if (!path || (*env)->GetStringUTFLength(env, path) == 0) {
        notify(env, self, MEDIA_ERROR, 1, -1004);
        return -1;
    }
    p->opened = 1;
    p->playing = p->pausing = 0;
    p->position_ms = 0;
    notify(env, self, MEDIA_BUFFERING_UPDATE, 100, 0);
    notify(env, self, MEDIA_PREPARED, 0, 0);
    return 0;
}

FN(void, Play)(JNIEnv *env, jobject self) {
    P return;
    if (p->opened && !p->playing) {
        p->playing = 1;
        p->pausing = 0;
        p->since_ms = now_ms();
    }
}

FN(void, Pause)(JNIEnv *env, jobject self) {
    P return;
    if (p->playing) {
        p->position_ms = position(p);
        p->playing = 0;
        p->pausing = 1;
    }
}

FN(void, Stop)(JNIEnv *env, jobject self) {
    P return;
    p->playing = p->pausing = 0;
    p->position_ms = 0;
}

FN(void, Seek)(JNIEnv *env, jobject self, jint ms) {
    P return;
    if (!p->opened) return;
    p->position_ms = ms < 0 ? 0 : ms;
    p->since_ms = now_ms();
    notify(env, self, MEDIA_SEEK_COMPLETE, 0, 0);
}

FN(jint, GetCachedDuration)(JNIEnv *env, jobject self) { return 0; }
FN(jint, GetBufferingPercent)(JNIEnv *env, jobject self) { P return 0; return p->opened ? 100 : 0; }
FN(jint, GetDuration)(JNIEnv *env, jobject self) { return 0; }
FN(jint, GetPosition)(JNIEnv *env, jobject self) { P return 0; return (jint) position(p); }
FN(jint, GetDownloadBitrate)(JNIEnv *env, jobject self) { return 0; }
FN(jint, GetContentsBitrate)(JNIEnv *env, jobject self) { return 0; }
FN(jboolean, SetMute)(JNIEnv *env, jobject self, jboolean mode) { P return JNI_FALSE; p->mute = mode; return JNI_TRUE; }
FN(void, SetVideoRender)(JNIEnv *env, jobject self, jboolean on) { P return; p->render = on; }
FN(jint, SetSndSync)(JNIEnv *env, jobject self, jint off) { P return -1; p->snd_sync = off; return 0; }
FN(jint, SetCapSync)(JNIEnv *env, jobject self, jint off) { P return -1; p->cap_sync = off; return 0; }
FN(void, SetDispDemension)(JNIEnv *env, jobject self, jint x, jint y) { P return; p->width = x; p->height = y; }
FN(void, SetDispRotate)(JNIEnv *env, jobject self, jint deg) { P return; p->rotate = deg; }
FN(jstring, GetAudioInfo)(JNIEnv *env, jobject self) { return (*env)->NewStringUTF(env, ""); }
FN(jstring, GetVideoInfo)(JNIEnv *env, jobject self) { return (*env)->NewStringUTF(env, ""); }

FN(jstring, GetMediaErrorString)(JNIEnv *env, jobject self, jint status) {
    char buf[32];
    snprintf(buf, sizeof buf, "error %d", (int) status);
    return (*env)->NewStringUTF(env, buf);
}

FN(jint, InitializeNTS)(JNIEnv *env, jobject self, jstring bsscid, jstring url, jstring user, jstring pwd,
        jstring user_id, jint cport, jint vbt, jint vst, jint abt, jint ast, jint acodec, jint vcodec, jint mode,
        jstring ip, jint vpid, jint apid, jstring quser, jstring quser_id, jstring dev_id, jstring model,
        jstring dev_model) {
    return 0;
}

FN(jint, FinalizeNTS)(JNIEnv *env, jobject self) { return 0; }

/* One subtitle file gives one caption language, named after the file. */
FN(jboolean, SetSubTitle)(JNIEnv *env, jobject self, jstring file, jstring encoding) {
    const char *f;
    P return JNI_FALSE;
    p->subtitle[0] = 0;
    if (!file) return JNI_FALSE;
    f = (*env)->GetStringUTFChars(env, file, NULL);
    if (f && access(f, R_OK) == 0) {
        snprintf(p->subtitle, sizeof p->subtitle, "%s", f);
        p->language = 0;
    }
    if (f) (*env)->ReleaseStringUTFChars(env, file, f);
    return p->subtitle[0] ? JNI_TRUE : JNI_FALSE;
}

FN(jint, GetLanguageCount)(JNIEnv *env, jobject self) { P return 0; return p->subtitle[0] ? 1 : 0; }

FN(jstring, GetLanguageName)(JNIEnv *env, jobject self, jint i) {
    const char *name;
    P return NULL;
    if (!p->subtitle[0] || i != 0) return NULL;
    name = strrchr(p->subtitle, '/');
    return (*env)->NewStringUTF(env, name ? name + 1 : p->subtitle);
}

FN(jboolean, SetLanguage)(JNIEnv *env, jobject self, jint i) {
    P return JNI_FALSE;
    if (!p->subtitle[0] || i != 0) return JNI_FALSE;
    p->language = i;
    return JNI_TRUE;
}

FN(jboolean, IsPlaying)(JNIEnv *env, jobject self) { P return JNI_FALSE; return p->playing ? JNI_TRUE : JNI_FALSE; }
FN(jboolean, IsPausing)(JNIEnv *env, jobject self) { P return JNI_FALSE; return p->pausing ? JNI_TRUE : JNI_FALSE; }

FN(void, Finalize)(JNIEnv *env, jobject self) {
    int i;
    for (i = 0; i < MAX_PLAYERS; i++) {
        if (players[i].ref && (*env)->IsSameObject(env, players[i].ref, self)) {
            (*env)->DeleteGlobalRef(env, players[i].ref);
            memset(&players[i], 0, sizeof(player));
        }
    }
}

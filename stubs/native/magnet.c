/*
 * Stand-in for libmagnet, the native P2P mesh core behind com.samsung.magnet.MeshMessaging
 * (outside code that can't be had). It keeps the mesh of this machine in one in-process registry
 * (every MeshMessaging of the JVM shares this library): each MeshMessaging is a node named
 * "magnet-<pid>-<n>", up between launch() and terminate(). It carries data, files and node and
 * channel events between the nodes, so two engines see each other as peers. Each node's events
 * are queued and delivered to its Java callbacks on the thread that runs its launch(). A shared
 * file is offered to a receiver (recvFileNotify); once accepted, a thread copies it in chunks into
 * the receiver's temp folder, reporting chunks to the receiver and the outcome to both ends.
 * File failure reasons: 1 rejected, 2 cancelled, 3 read/write error, 4 node gone.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

enum { EV_LISTENING, EV_APPEARED, EV_DISAPPEARED, EV_JOINED, EV_PARTED, EV_NODES, EV_DATA,
       EV_NOTIFY, EV_CHUNK, EV_COMPLETE, EV_FAILED };
enum { R_REJECTED = 1, R_CANCELLED = 2, R_IO = 3, R_GONE = 4 };
enum { T_OFFERED, T_COPYING, T_ENDED };
#define CHUNK 65536

typedef struct event {
    int kind;
    char *channel, *name, *from, *to, *ext, *type, *id;
    long long length, progress;
    int number;                 /* reason, or count of list / parts */
    char **list;                /* node names */
    jbyte **parts; jsize *sizes;
    struct event *next;
} event;

typedef struct node {
    jweak obj;
    char name[64];
    char tmp[1024];
    int up, gen;
    int skip;                   /* launches to skip: terminate came before the launch thread ran */
    char **channels; int nchannels;
    event *head, *tail;
    pthread_cond_t cond;
    struct node *next;
} node;

typedef struct transfer {
    int id, state, running;
    node *sender, *receiver;
    char *channel, *name, *from, *to, *ext, *type, *src, *dst;
    long long length;
    struct transfer *next;
} transfer;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static node *nodes;
static transfer *transfers;
static int node_count, file_count;

static char *sdup(const char *s) { return s ? strdup(s) : NULL; }

static char *jdup(JNIEnv *env, jstring s) {
    if (!s) return NULL;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    char *r = strdup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return r;
}

static void free_event(event *e) {
    int i;
    free(e->channel); free(e->name); free(e->from); free(e->to); free(e->ext); free(e->type); free(e->id);
    for (i = 0; e->list && i < e->number; i++) free(e->list[i]);
    for (i = 0; e->parts && i < e->number; i++) free(e->parts[i]);
    free(e->list); free(e->parts); free(e->sizes); free(e);
}

static event *new_event(int kind, const char *channel, const char *name) {
    event *e = calloc(1, sizeof(event));
    e->kind = kind; e->channel = sdup(channel); e->name = sdup(name);
    return e;
}

/* queues e for n (lock held); a node that is down gets nothing */
static void push(node *n, event *e) {
    if (!n->up) { free_event(e); return; }
    if (n->tail) n->tail->next = e; else n->head = e;
    n->tail = e;
    pthread_cond_signal(&n->cond);
}

static node *find(JNIEnv *env, jobject thiz) {
    node *n;
    for (n = nodes; n; n = n->next)
        if ((*env)->IsSameObject(env, n->obj, thiz)) return n;
    n = calloc(1, sizeof(node));
    n->obj = (*env)->NewWeakGlobalRef(env, thiz);
    snprintf(n->name, sizeof n->name, "magnet-%d-%d", (int) getpid(), ++node_count);
    snprintf(n->tmp, sizeof n->tmp, "%s", getenv("TMPDIR") ? getenv("TMPDIR") : "/tmp");
    pthread_cond_init(&n->cond, NULL);
    n->next = nodes; nodes = n;
    return n;
}

static int member(node *n, const char *channel) {
    int i;
    for (i = 0; i < n->nchannels; i++)
        if (!strcmp(n->channels[i], channel)) return 1;
    return 0;
}

/* the other nodes that are up, on channel if it is given */
static int peers(node *self, const char *channel, node **out) {
    int count = 0; node *o;
    for (o = nodes; o; o = o->next)
        if (o != self && o->up && (!channel || !*channel || member(o, channel))) out[count++] = o;
    return count;
}

/* both sides learn of self joining (kind EV_JOINED) or leaving (EV_PARTED) channel */
static void announce(node *self, const char *channel, int kind) {
    node *o;
    for (o = nodes; o; o = o->next) {
        if (o == self || !o->up || !member(o, channel)) continue;
        push(o, new_event(kind, channel, self->name));
        if (kind == EV_JOINED) push(self, new_event(EV_JOINED, channel, o->name));
    }
}

static event *file_event(int kind, transfer *t, const char *name) {
    event *e = new_event(kind, t->channel, name);
    char id[16];
    snprintf(id, sizeof id, "%d", t->id);
    e->from = sdup(t->from); e->to = sdup(t->to); e->ext = sdup(t->ext); e->type = sdup(t->type);
    e->id = strdup(id); e->length = t->length;
    return e;
}

static void free_transfer(transfer *t) {
    transfer **p;
    for (p = &transfers; *p; p = &(*p)->next)
        if (*p == t) { *p = t->next; break; }
    free(t->channel); free(t->name); free(t->from); free(t->to); free(t->ext); free(t->type);
    free(t->src); free(t->dst); free(t);
}

/* ends t with a failure told to both ends (lock held) */
static void fail(transfer *t, int reason) {
    event *e;
    if (t->state == T_ENDED) return;
    t->state = T_ENDED;
    e = file_event(EV_FAILED, t, t->name); e->number = reason; push(t->receiver, e);
    e = file_event(EV_FAILED, t, t->name); e->number = reason; push(t->sender, e);
    if (!t->running) free_transfer(t);
}

static void *copy(void *arg) {
    transfer *t = arg;
    char *buffer = malloc(CHUNK);
    FILE *in = fopen(t->src, "rb"), *out = fopen(t->dst, "wb");
    long long done = 0;
    size_t n;
    int error = !in || !out;
    while (!error && (n = fread(buffer, 1, CHUNK, in)) > 0) {
        if (fwrite(buffer, 1, n, out) != n) { error = 1; break; }
        done += n;
        pthread_mutex_lock(&lock);
        if (t->state == T_ENDED) { pthread_mutex_unlock(&lock); break; }
        event *e = file_event(EV_CHUNK, t, t->name);
        e->progress = done;
        push(t->receiver, e);
        pthread_mutex_unlock(&lock);
    }
    if (in && ferror(in)) error = 1;
    if (in) fclose(in);
    if (out && fclose(out)) error = 1;
    free(buffer);
    pthread_mutex_lock(&lock);
    if (t->state != T_ENDED && (error || done != t->length)) fail(t, R_IO);
    if (t->state == T_ENDED) {
        unlink(t->dst);
    } else {
        t->state = T_ENDED;
        push(t->receiver, file_event(EV_COMPLETE, t, t->dst));
        push(t->sender, file_event(EV_COMPLETE, t, t->name));
    }
    free_transfer(t);
    pthread_mutex_unlock(&lock);
    return NULL;
}

static void call(JNIEnv *env, jobject thiz, const char *method, const char *sig, ...) {
    va_list args;
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, thiz), method, sig);
    va_start(args, sig);
    (*env)->CallVoidMethodV(env, thiz, m, args);
    va_end(args);
    if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionDescribe(env); (*env)->ExceptionClear(env); }
}

static jstring str(JNIEnv *env, const char *s) { return s ? (*env)->NewStringUTF(env, s) : NULL; }
#define S(x) str(env, x)
#define S6 "Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;"

static void deliver(JNIEnv *env, jobject thiz, event *e) {
    int i;
    (*env)->PushLocalFrame(env, 32);
    switch (e->kind) {
    case EV_LISTENING:
        call(env, thiz, "onCoreListening", "()V");
        break;
    case EV_APPEARED:
        call(env, thiz, "onNodeAppeared", "(Ljava/lang/String;)V", S(e->name));
        break;
    case EV_DISAPPEARED:
        call(env, thiz, "onNodeDisappeared", "(Ljava/lang/String;)V", S(e->name));
        break;
    case EV_JOINED:
        call(env, thiz, "onNodeJoined", "(Ljava/lang/String;Ljava/lang/String;)V", S(e->channel), S(e->name));
        break;
    case EV_PARTED:
        call(env, thiz, "onNodeParted", "(Ljava/lang/String;Ljava/lang/String;)V", S(e->channel), S(e->name));
        break;
    case EV_NODES: {
        jobjectArray list = (*env)->NewObjectArray(env, e->number, (*env)->FindClass(env, "java/lang/String"), NULL);
        for (i = 0; i < e->number; i++) (*env)->SetObjectArrayElement(env, list, i, S(e->list[i]));
        call(env, thiz, "onConnectedNodes", "(ILjava/lang/String;[Ljava/lang/String;)V", 0,
             S(e->channel), list);
        break;
    }
    case EV_DATA: {
        jobjectArray data = (*env)->NewObjectArray(env, e->number, (*env)->FindClass(env, "[B"), NULL);
        for (i = 0; i < e->number; i++) {
            jbyteArray part = (*env)->NewByteArray(env, e->sizes[i]);
            (*env)->SetByteArrayRegion(env, part, 0, e->sizes[i], e->parts[i]);
            (*env)->SetObjectArrayElement(env, data, i, part);
            (*env)->DeleteLocalRef(env, part);
        }
        call(env, thiz, "recvData", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;[[B)V",
             S(e->channel), S(e->from), S(e->to), data);
        break;
    }
    case EV_NOTIFY:
    case EV_COMPLETE:
        call(env, thiz, e->kind == EV_NOTIFY ? "recvFileNotify" : "recvFileComplete", "(" S6 "JLjava/lang/String;)V",
             S(e->channel), S(e->name), S(e->from), S(e->to), S(e->ext), S(e->type), (jlong) e->length, S(e->id));
        break;
    case EV_CHUNK:
        call(env, thiz, "recvFileChunk", "(" S6 "JJ)V", S(e->channel), S(e->name), S(e->from), S(e->to),
             S(e->ext), S(e->type), (jlong) e->length, (jlong) e->progress);
        break;
    case EV_FAILED:
        call(env, thiz, "recvFileFailed",
             "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;I)V",
             S(e->channel), S(e->name), S(e->from), S(e->to), S(e->ext), (jint) e->number);
        break;
    }
    (*env)->PopLocalFrame(env, NULL);
}

JNIEXPORT jint JNICALL Java_com_samsung_magnet_MeshMessaging_launch(JNIEnv *env, jobject thiz) {
    node *n, *others[256];
    int i, count, gen;
    pthread_mutex_lock(&lock);
    n = find(env, thiz);
    if (n->up || (n->skip && n->skip--)) { pthread_mutex_unlock(&lock); return -1; }
    n->up = 1;
    gen = ++n->gen;
    jfieldID f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, thiz), "nodename", "Ljava/lang/String;");
    (*env)->SetObjectField(env, thiz, f, S(n->name));
    push(n, new_event(EV_LISTENING, NULL, NULL));
    count = peers(n, NULL, others);
    for (i = 0; i < count; i++) {
        push(others[i], new_event(EV_APPEARED, NULL, n->name));
        push(n, new_event(EV_APPEARED, NULL, others[i]->name));
    }
    for (i = 0; i < n->nchannels; i++) announce(n, n->channels[i], EV_JOINED);
    for (;;) {
        event *e;
        while (!n->head && n->gen == gen) pthread_cond_wait(&n->cond, &lock);
        if (n->gen != gen) break;
        e = n->head;
        n->head = e->next;
        if (!n->head) n->tail = NULL;
        pthread_mutex_unlock(&lock);
        deliver(env, thiz, e);
        free_event(e);
        pthread_mutex_lock(&lock);
    }
    pthread_mutex_unlock(&lock);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_samsung_magnet_MeshMessaging_terminate(JNIEnv *env, jobject thiz) {
    node *n, *others[256];
    transfer *t, *next;
    int i, count;
    pthread_mutex_lock(&lock);
    n = find(env, thiz);
    if (!n->up) { n->skip++; pthread_mutex_unlock(&lock); return -1; }
    for (i = 0; i < n->nchannels; i++) { announce(n, n->channels[i], EV_PARTED); free(n->channels[i]); }
    n->nchannels = 0;
    count = peers(n, NULL, others);
    for (i = 0; i < count; i++) push(others[i], new_event(EV_DISAPPEARED, NULL, n->name));
    n->up = 0;
    n->gen++;
    while (n->head) { event *e = n->head; n->head = e->next; free_event(e); }
    n->tail = NULL;
    for (t = transfers; t; t = next) {
        next = t->next;
        if (t->sender == n || t->receiver == n) fail(t, R_GONE);
    }
    pthread_cond_broadcast(&n->cond);
    pthread_mutex_unlock(&lock);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_samsung_magnet_MeshMessaging_join_1channel(JNIEnv *env, jobject thiz, jstring channel) {
    pthread_mutex_lock(&lock);
    node *n = find(env, thiz);
    char *c = jdup(env, channel);
    if (!c || member(n, c)) { free(c); pthread_mutex_unlock(&lock); return 0; }
    n->channels = realloc(n->channels, (n->nchannels + 1) * sizeof(char *));
    n->channels[n->nchannels++] = c;
    if (n->up) announce(n, c, EV_JOINED);
    pthread_mutex_unlock(&lock);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_samsung_magnet_MeshMessaging_leave_1channel(JNIEnv *env, jobject thiz, jstring channel) {
    int i;
    pthread_mutex_lock(&lock);
    node *n = find(env, thiz);
    char *c = jdup(env, channel);
    for (i = 0; c && i < n->nchannels; i++) {
        if (strcmp(n->channels[i], c)) continue;
        if (n->up) announce(n, c, EV_PARTED);
        free(n->channels[i]);
        n->channels[i] = n->channels[--n->nchannels];
        break;
    }
    free(c);
    pthread_mutex_unlock(&lock);
    return 0;
}

/* the receivers of a message: the node named to (on channel, if given), or all other nodes on channel */
static int targets(node *n, const char *channel, const char *to, node **out) {
    int i, count = peers(n, channel, out), kept = 0;
    if (!to || !*to) return count;
    for (i = 0; i < count; i++)
        if (!strcmp(out[i]->name, to)) out[kept++] = out[i];
    return kept;
}

JNIEXPORT jint JNICALL Java_com_samsung_magnet_MeshMessaging_send_1data(JNIEnv *env, jobject thiz, jstring channel,
        jstring from, jstring to, jobjectArray data) {
    node *n, *out[256];
    int i, j, count;
    jsize parts = (*env)->GetArrayLength(env, data);
    char *c = jdup(env, channel), *f = jdup(env, from), *d = jdup(env, to);
    pthread_mutex_lock(&lock);
    n = find(env, thiz);
    count = n->up ? targets(n, c, d, out) : -1;
    for (i = 0; i < count; i++) {
        event *e = new_event(EV_DATA, c, NULL);
        e->from = strdup(f && *f ? f : n->name); e->to = sdup(d ? d : "");
        e->number = parts;
        e->parts = calloc(parts, sizeof(jbyte *)); e->sizes = calloc(parts, sizeof(jsize));
        for (j = 0; j < parts; j++) {
            jbyteArray part = (*env)->GetObjectArrayElement(env, data, j);
            e->sizes[j] = part ? (*env)->GetArrayLength(env, part) : 0;
            e->parts[j] = malloc(e->sizes[j] + 1);
            if (part) (*env)->GetByteArrayRegion(env, part, 0, e->sizes[j], e->parts[j]);
            (*env)->DeleteLocalRef(env, part);
        }
        push(out[i], e);
    }
    pthread_mutex_unlock(&lock);
    free(c); free(f); free(d);
    return count;
}

JNIEXPORT jint JNICALL Java_com_samsung_magnet_MeshMessaging_share_1file(JNIEnv *env, jobject thiz, jstring channel,
        jstring from, jstring to, jstring extInfo, jstring fileId) {
    node *n, *out[256];
    int i, count, id = -1;
    struct stat st;
    char *c = jdup(env, channel), *f = jdup(env, from), *d = jdup(env, to), *x = jdup(env, extInfo),
         *path = jdup(env, fileId);
    pthread_mutex_lock(&lock);
    n = find(env, thiz);
    count = n->up && !stat(path, &st) && S_ISREG(st.st_mode) ? targets(n, c, d, out) : 0;
    if (count > 0) id = ++file_count;
    for (i = 0; i < count; i++) {
        const char *slash = strrchr(path, '/'), *dot;
        transfer *t = calloc(1, sizeof(transfer));
        t->id = id; t->state = T_OFFERED; t->sender = n; t->receiver = out[i];
        t->channel = sdup(c); t->from = strdup(f && *f ? f : n->name); t->to = strdup(out[i]->name);
        t->ext = sdup(x); t->src = strdup(path); t->name = strdup(slash ? slash + 1 : path);
        dot = strrchr(t->name, '.');
        t->type = strdup(dot ? dot + 1 : "");
        t->length = st.st_size;
        t->next = transfers; transfers = t;
        push(t->receiver, file_event(EV_NOTIFY, t, t->name));
    }
    pthread_mutex_unlock(&lock);
    free(c); free(f); free(d); free(x); free(path);
    return id;
}

/* the transfer id of which n is sender or receiver that is still going on */
static transfer *transfer_of(node *n, JNIEnv *env, jstring fileId, transfer *from) {
    char *s = jdup(env, fileId);
    int id = s ? atoi(s) : 0;
    transfer *t;
    free(s);
    for (t = from; t; t = t->next)
        if (t->id == id && t->state != T_ENDED && (t->sender == n || t->receiver == n)) return t;
    return NULL;
}

JNIEXPORT void JNICALL Java_com_samsung_magnet_MeshMessaging_accept_1file(JNIEnv *env, jobject thiz, jstring fileId) {
    pthread_mutex_lock(&lock);
    node *n = find(env, thiz);
    transfer *t = transfer_of(n, env, fileId, transfers);
    if (t && t->receiver == n && t->state == T_OFFERED) {
        pthread_t thread;
        char dst[1200];
        snprintf(dst, sizeof dst, "%s/%d-%s", n->tmp, t->id, t->name);
        t->dst = strdup(dst);
        t->state = T_COPYING;
        t->running = 1;
        pthread_create(&thread, NULL, copy, t);
        pthread_detach(thread);
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_samsung_magnet_MeshMessaging_reject_1file(JNIEnv *env, jobject thiz, jstring fileId) {
    pthread_mutex_lock(&lock);
    node *n = find(env, thiz);
    transfer *t = transfer_of(n, env, fileId, transfers);
    if (t && t->receiver == n && t->state == T_OFFERED) fail(t, R_REJECTED);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_samsung_magnet_MeshMessaging_cancel_1file(JNIEnv *env, jobject thiz, jstring fileId) {
    transfer *t, *next;
    pthread_mutex_lock(&lock);
    node *n = find(env, thiz);
    /* a sender cancels the file for all its receivers, a receiver for itself */
    for (t = transfer_of(n, env, fileId, transfers); t; t = next ? transfer_of(n, env, fileId, next) : NULL) {
        next = t->next;
        fail(t, R_CANCELLED);
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jint JNICALL Java_com_samsung_magnet_MeshMessaging_set_1tmp_1folder(JNIEnv *env, jobject thiz, jstring path) {
    struct stat st;
    char *p = jdup(env, path);
    int result = p && !stat(p, &st) && S_ISDIR(st.st_mode) ? 0 : -1;
    pthread_mutex_lock(&lock);
    node *n = find(env, thiz);
    if (!result) snprintf(n->tmp, sizeof n->tmp, "%s", p);
    pthread_mutex_unlock(&lock);
    free(p);
    return result;
}

JNIEXPORT jstring JNICALL Java_com_samsung_magnet_MeshMessaging_get_1tmp_1folder(JNIEnv *env, jobject thiz) {
    char tmp[1024];
    pthread_mutex_lock(&lock);
    snprintf(tmp, sizeof tmp, "%s", find(env, thiz)->tmp);
    pthread_mutex_unlock(&lock);
    return S(tmp);
}

/* answers with onConnectedNodes: the other nodes that are up (on channel, if given); nodeType is not told apart */
JNIEXPORT void JNICALL Java_com_samsung_magnet_MeshMessaging_get_1connected_1nodes(JNIEnv *env, jobject thiz,
        jint nodeType, jstring channel) {
    node *out[256];
    int i;
    char *c = jdup(env, channel);
    pthread_mutex_lock(&lock);
    node *n = find(env, thiz);
    event *e = new_event(EV_NODES, c, NULL);
    e->number = peers(n, c, out);
    e->list = calloc(e->number + 1, sizeof(char *));
    for (i = 0; i < e->number; i++) e->list[i] = strdup(out[i]->name);
    push(n, e);
    pthread_mutex_unlock(&lock);
    free(c);
}

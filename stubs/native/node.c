/*
 * Stand-in for the node runtime library (libnode.so, R.array.library) that runs assets/server/server.js for
 * com.sec.pcw.server.NodeServerService. A plain host program: startServer(path) listens on 127.0.0.1:16716 as the
 * device server does, reports the start through NodeServerLog.serverStartComplete(path), and then answers every
 * request with 200 and an empty JSON object ({}), reporting each through NodeServerLog.requestStart/requestEnd.
 * It serves none of server.js's REST paths. Returns an error text when the port can't be had.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <string.h>
#include <stdlib.h>
#include <unistd.h>
#include <arpa/inet.h>
#include <netinet/in.h>
#include <sys/socket.h>

static void report(JNIEnv *env, const char *method, const char *tag, const char *msg) {
    jclass log = (*env)->FindClass(env, "com/sec/pcw/server/NodeServerLog");
    jmethodID m;
    if (!log) return;
    m = (*env)->GetStaticMethodID(env, log, method, "(Ljava/lang/String;Ljava/lang/String;)V");
    if (m) (*env)->CallStaticVoidMethod(env, log, m, (*env)->NewStringUTF(env, tag), (*env)->NewStringUTF(env, msg));
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
}

/* Reads one request (headers and Content-Length body); puts its request line into line. */
static void read_request(int c, char *line, size_t size) {
    char buf[8192];
    size_t got = 0;
    long body = 0;
    char *end = NULL, *cl;
    ssize_t n;
    while (got < sizeof(buf) - 1 && (n = read(c, buf + got, sizeof(buf) - 1 - got)) > 0) {
        got += n;
        buf[got] = 0;
        if (!end && (end = strstr(buf, "\r\n\r\n")) != NULL) {
            cl = strcasestr(buf, "Content-Length:");
            if (cl && cl < end) body = atol(cl + 15);
        }
        if (end && (long) got >= (end - buf) + 4 + body) break;
    }
    buf[got] = 0;
    strncpy(line, buf, size - 1);
    line[size - 1] = 0;
    if ((end = strstr(line, "\r\n")) != NULL) *end = 0;
}

JNIEXPORT jstring JNICALL Java_com_sec_pcw_server_NodeServerService_startServer(JNIEnv *env, jclass cls, jstring path) {
    static const char reply[] =
        "HTTP/1.1 200 OK\r\nContent-Type: application/json\r\nContent-Length: 2\r\nConnection: close\r\n\r\n{}";
    struct sockaddr_in addr;
    int one = 1, s = socket(AF_INET, SOCK_STREAM, 0);
    jclass log;
    jmethodID started;
    if (s < 0) return (*env)->NewStringUTF(env, "ERROR socket");
    setsockopt(s, SOL_SOCKET, SO_REUSEADDR, &one, sizeof(one));
    /* several stand-ins (e.g. test JVMs side by side) may serve the port together */
    setsockopt(s, SOL_SOCKET, SO_REUSEPORT, &one, sizeof(one));
    memset(&addr, 0, sizeof(addr));
    addr.sin_family = AF_INET;
    addr.sin_port = htons(16716);
    addr.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
    if (bind(s, (struct sockaddr *) &addr, sizeof(addr)) < 0 || listen(s, 16) < 0) {
        close(s);
        return (*env)->NewStringUTF(env, "ERROR port 16716 in use");
    }
    log = (*env)->FindClass(env, "com/sec/pcw/server/NodeServerLog");
    if (!log) { close(s); return NULL; }
    started = (*env)->GetStaticMethodID(env, log, "serverStartComplete", "(Ljava/lang/String;)V");
    (*env)->CallStaticVoidMethod(env, log, started, path);
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
    for (;;) {
        char line[512];
        int c = accept(s, NULL, NULL);
        if (c < 0) break;
        read_request(c, line, sizeof(line));
        report(env, "requestStart", "server", line);
        if (write(c, reply, sizeof(reply) - 1) < 0) { /* the client went away */ }
        close(c);
        report(env, "requestEnd", "server", line);
    }
    close(s);
    return (*env)->NewStringUTF(env, "STOPPED");
}

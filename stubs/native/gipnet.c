/*
 * gipnet.c: a small working stand-in for the native gipnet library, which can't be had.
 *
 * It implements the JNI natives that the Java classes of com.dalrerel.core call, over plain TCP
 * on this machine. A node listens on its listen address; a tunnel is the peer's gid, sub id and
 * address; a connection is one TCP connection opened with a hello (gid, sub id, connection id),
 * answered with the peer's connection id or -1 when refused. Messages are framed with their
 * MsgAction and compress flag, and deflated with zlib when compress is set.
 *
 * The center server is not rebuilt: a node registers itself as a file "<gid>_<subId>" in the
 * folder gipnet-center under the temp folder ($TMPDIR, else /tmp), holding "ip:port" that peers
 * dial (mappingIp:mappingPort when set, else the listen address); destroy removes it.
 *
 * Left out: the private key fields and UPnP are not used; nothing is encrypted or authorised;
 * there is no relay, so JUMP dials straight like DIRECT.
 */
#include <jni.h>
#include <arpa/inet.h>
#include <errno.h>
#include <netinet/in.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/stat.h>
#include <sys/time.h>
#include <time.h>
#include <unistd.h>
#include <zlib.h>

/* ErrorCode values */
#define GID_NOT_EXIST 10001
#define REMOTE_NOT_ONLINE 10003
#define TUNNEL_NOT_EXIST 10005
#define SERVER_ERROR 10007
#define UNKNOWN 90000

#define REQUEST 0
#define RESPONSE 1
#define HELLO_TIMEOUT_MS 5000

static JavaVM *jvm;
static jmethodID on_data_arrive, on_new_connection, on_close_connection, remove_connection;
static __thread int err_no;
static __thread char err_str[256];
static __thread int in_callback;

typedef struct msg {
    struct msg *next;
    int len;
    unsigned char data[];
} msg;

struct node;

typedef struct conn {
    struct conn *next;
    struct node *node;
    int id, fd, open, started;
    int remote_conid, remote_gid, remote_sid, remote_port;
    char remote_ip[64];
    pthread_mutex_t wlock; /* serialises writes and the closing of fd */
    pthread_mutex_t qlock; /* guards open and the response queue */
    pthread_cond_t qcond;
    msg *qhead, *qtail;
    pthread_t reader;
} conn;

typedef struct tunnel {
    struct tunnel *next;
    int id, open, gid, sid, port;
    char ip[64];
} tunnel;

typedef struct node {
    int gid, sid, lfd, next_conn, next_tunnel;
    char center[512];
    pthread_mutex_t lock; /* guards the lists, the ids and the callback state */
    pthread_cond_t idle;
    conn *conns;
    tunnel *tunnels;
    jobject jnode; /* the bound GXunNode, NULL once unbound */
    int callbacks; /* callbacks into Java running now */
    pthread_t acceptor;
} node;

static void set_error(int no, const char *fmt, ...) {
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(err_str, sizeof err_str, fmt, ap);
    va_end(ap);
    err_no = no;
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    jvm = vm;
    return JNI_VERSION_1_8;
}

JNIEXPORT jint JNICALL Java_com_dalrerel_core_GXunHelper_native_1get_1error_1no(JNIEnv *env, jclass cls) {
    return err_no;
}

JNIEXPORT jstring JNICALL Java_com_dalrerel_core_GXunHelper_native_1get_1error_1str(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, err_str);
}

/* ---- sockets and frames ---- */

static void put32(unsigned char *p, uint32_t v) {
    p[0] = v >> 24; p[1] = v >> 16; p[2] = v >> 8; p[3] = v;
}

static uint32_t get32(const unsigned char *p) {
    return (uint32_t)p[0] << 24 | (uint32_t)p[1] << 16 | (uint32_t)p[2] << 8 | p[3];
}

static void set_timeout(int fd, int opt, int ms) {
    struct timeval tv = { ms > 0 ? ms / 1000 : 0, ms > 0 ? (ms % 1000) * 1000 : 0 };
    setsockopt(fd, SOL_SOCKET, opt, &tv, sizeof tv);
}

static int write_all(int fd, const unsigned char *p, size_t len) {
    while (len > 0) {
        ssize_t n = send(fd, p, len, MSG_NOSIGNAL);
        if (n < 0 && errno == EINTR) continue;
        if (n <= 0) return -1;
        p += n; len -= n;
    }
    return 0;
}

static int read_all(int fd, unsigned char *p, size_t len) {
    while (len > 0) {
        ssize_t n = recv(fd, p, len, 0);
        if (n < 0 && errno == EINTR) continue;
        if (n <= 0) return -1;
        p += n; len -= n;
    }
    return 0;
}

/* Frame: action (1 byte), compress (1), raw length (4), payload length (4), payload. */
static msg *read_frame(int fd, int *action) {
    unsigned char h[10];
    if (read_all(fd, h, sizeof h) < 0) return NULL;
    uint32_t raw = get32(h + 2), len = get32(h + 6);
    msg *m = malloc(sizeof(msg) + (raw ? raw : 1));
    /* an uncompressed payload is read straight into the message */
    unsigned char *payload = h[1] ? malloc(len ? len : 1) : m->data;
    int ok = read_all(fd, payload, len) == 0;
    if (h[1]) {
        uLongf out = raw;
        ok = ok && uncompress(m->data, &out, payload, len) == Z_OK && out == raw;
        free(payload);
    }
    if (!ok) { free(m); return NULL; }
    m->len = raw;
    m->next = NULL;
    *action = h[0];
    return m;
}

static int dial(const char *ip, int port) {
    struct sockaddr_in a = { .sin_family = AF_INET, .sin_port = htons(port) };
    if (inet_pton(AF_INET, ip, &a.sin_addr) != 1) return -1;
    int fd = socket(AF_INET, SOCK_STREAM, 0);
    if (fd >= 0 && connect(fd, (struct sockaddr *)&a, sizeof a) < 0) {
        close(fd);
        return -1;
    }
    return fd;
}

/* ---- lookups ---- */

static conn *find_conn(node *n, int id) {
    pthread_mutex_lock(&n->lock);
    conn *c = n->conns;
    while (c && c->id != id) c = c->next;
    pthread_mutex_unlock(&n->lock);
    return c;
}

static tunnel *find_tunnel(node *n, int id) {
    pthread_mutex_lock(&n->lock);
    tunnel *t = n->tunnels;
    while (t && t->id != id) t = t->next;
    pthread_mutex_unlock(&n->lock);
    return t;
}

static int is_open(conn *c) {
    pthread_mutex_lock(&c->qlock);
    int open = c->open;
    pthread_mutex_unlock(&c->qlock);
    return open;
}

static void set_closed(conn *c) {
    pthread_mutex_lock(&c->qlock);
    c->open = 0;
    pthread_cond_broadcast(&c->qcond);
    pthread_mutex_unlock(&c->qlock);
}

/* Marks the connection closed and shuts its socket down; its reader thread then sees the end. */
static void shut_conn(conn *c) {
    set_closed(c);
    pthread_mutex_lock(&c->wlock);
    if (c->fd >= 0) shutdown(c->fd, SHUT_RDWR);
    pthread_mutex_unlock(&c->wlock);
}

static conn *new_conn(node *n, int fd) {
    conn *c = calloc(1, sizeof(conn));
    c->node = n;
    c->fd = fd;
    pthread_mutex_init(&c->wlock, NULL);
    pthread_mutex_init(&c->qlock, NULL);
    pthread_cond_init(&c->qcond, NULL);
    pthread_mutex_lock(&n->lock);
    c->id = ++n->next_conn;
    pthread_mutex_unlock(&n->lock);
    return c;
}

static void add_conn(node *n, conn *c) {
    pthread_mutex_lock(&n->lock);
    c->next = n->conns;
    n->conns = c;
    pthread_mutex_unlock(&n->lock);
}

static void free_conn(conn *c) {
    while (c->qhead) {
        msg *m = c->qhead;
        c->qhead = m->next;
        free(m);
    }
    pthread_mutex_destroy(&c->wlock);
    pthread_mutex_destroy(&c->qlock);
    pthread_cond_destroy(&c->qcond);
    free(c);
}

/* ---- callbacks into the bound GXunNode; no lock is held while Java runs ---- */

static jobject enter_callback(node *n) {
    pthread_mutex_lock(&n->lock);
    jobject j = n->jnode;
    if (j) n->callbacks++;
    pthread_mutex_unlock(&n->lock);
    in_callback = j != NULL;
    return j;
}

static void leave_callback(node *n, JNIEnv *env) {
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
    in_callback = 0;
    pthread_mutex_lock(&n->lock);
    if (--n->callbacks == 0) pthread_cond_broadcast(&n->idle);
    pthread_mutex_unlock(&n->lock);
}

static void call_void(node *n, JNIEnv *env, jmethodID method, int id) {
    jobject j = enter_callback(n);
    if (!j) return;
    (*env)->CallVoidMethod(env, j, method, id);
    leave_callback(n, env);
}

static void *reader_thread(void *arg) {
    conn *c = arg;
    node *n = c->node;
    JNIEnv *env;
    (*jvm)->AttachCurrentThreadAsDaemon(jvm, (void **)&env, NULL);
    int action;
    msg *m;
    while ((m = read_frame(c->fd, &action)) != NULL) {
        if (action == RESPONSE) {
            pthread_mutex_lock(&c->qlock);
            if (c->qtail) c->qtail->next = m; else c->qhead = m;
            c->qtail = m;
            pthread_cond_broadcast(&c->qcond);
            pthread_mutex_unlock(&c->qlock);
            continue;
        }
        jobject j = enter_callback(n);
        if (j) {
            jbyteArray data = (*env)->NewByteArray(env, m->len);
            (*env)->SetByteArrayRegion(env, data, 0, m->len, (jbyte *)m->data);
            (*env)->CallVoidMethod(env, j, on_data_arrive, c->id, data);
            (*env)->DeleteLocalRef(env, data);
            leave_callback(n, env);
        }
        free(m);
    }
    set_closed(c);
    call_void(n, env, on_close_connection, c->id);
    call_void(n, env, remove_connection, c->id);
    pthread_mutex_lock(&c->wlock);
    close(c->fd);
    c->fd = -1;
    pthread_mutex_unlock(&c->wlock);
    (*jvm)->DetachCurrentThread(jvm);
    return NULL;
}

static void start_reader(conn *c) {
    c->started = pthread_create(&c->reader, NULL, reader_thread, c) == 0;
}

/* Takes incoming connections: reads the hello, asks onNewConnection, answers with its id or -1. */
static void *accept_thread(void *arg) {
    node *n = arg;
    JNIEnv *env;
    (*jvm)->AttachCurrentThreadAsDaemon(jvm, (void **)&env, NULL);
    for (;;) {
        struct sockaddr_in a;
        socklen_t alen = sizeof a;
        int fd = accept(n->lfd, (struct sockaddr *)&a, &alen);
        if (fd < 0) {
            if (errno == EINTR || errno == ECONNABORTED) continue;
            break;
        }
        unsigned char hello[12], reply[4];
        set_timeout(fd, SO_RCVTIMEO, HELLO_TIMEOUT_MS);
        if (read_all(fd, hello, sizeof hello) < 0) {
            close(fd);
            continue;
        }
        set_timeout(fd, SO_RCVTIMEO, 0);
        conn *c = new_conn(n, fd);
        c->remote_gid = get32(hello);
        c->remote_sid = get32(hello + 4);
        c->remote_conid = get32(hello + 8);
        c->remote_port = ntohs(a.sin_port);
        inet_ntop(AF_INET, &a.sin_addr, c->remote_ip, sizeof c->remote_ip);
        add_conn(n, c);
        jboolean accepted = JNI_TRUE;
        jobject j = enter_callback(n);
        if (j) {
            accepted = (*env)->CallBooleanMethod(env, j, on_new_connection, c->id);
            leave_callback(n, env);
        }
        if (accepted) {
            c->open = 1;
            put32(reply, c->id);
            if (write_all(fd, reply, sizeof reply) == 0) {
                start_reader(c);
                continue;
            }
            c->open = 0;
        } else {
            put32(reply, (uint32_t)-1);
            write_all(fd, reply, sizeof reply);
        }
        call_void(n, env, remove_connection, c->id);
        pthread_mutex_lock(&n->lock);
        conn **p = &n->conns;
        while (*p != c) p = &(*p)->next;
        *p = c->next;
        pthread_mutex_unlock(&n->lock);
        close(fd);
        free_conn(c);
    }
    (*jvm)->DetachCurrentThread(jvm);
    return NULL;
}

/* ---- GXunNode ---- */

static void center_path(char *out, size_t size, int gid, int sid) {
    const char *tmp = getenv("TMPDIR");
    snprintf(out, size, "%s/gipnet-center/%d_%d", tmp && *tmp ? tmp : "/tmp", gid, sid);
}

static char *trim(char *s) {
    while (*s == ' ' || *s == '\t') s++;
    char *e = s + strlen(s);
    while (e > s && strchr(" \t\r\n", e[-1])) *--e = 0;
    return s;
}

static void get_string(JNIEnv *env, jobject cfg, jclass cls, const char *getter, char *out, size_t size) {
    jstring s = (*env)->CallObjectMethod(env, cfg, (*env)->GetMethodID(env, cls, getter, "()Ljava/lang/String;"));
    out[0] = 0;
    if (s) {
        const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
        snprintf(out, size, "%s", chars);
        (*env)->ReleaseStringUTFChars(env, s, chars);
    }
}

static int get_int(JNIEnv *env, jobject cfg, jclass cls, const char *getter) {
    return (*env)->CallIntMethod(env, cfg, (*env)->GetMethodID(env, cls, getter, "()I"));
}

JNIEXPORT jlong JNICALL Java_com_dalrerel_core_GXunNode_native_1create(JNIEnv *env, jclass cls, jobject cfg) {
    jclass ccls = (*env)->GetObjectClass(env, cfg);
    char path[512], listen_ip[64], mapping_ip[64];
    int gid, sid, listen_port, mapping_port;
    get_string(env, cfg, ccls, "getConfPath", path, sizeof path);
    if (path[0]) {
        FILE *f = fopen(path, "r");
        if (!f) {
            set_error(UNKNOWN, "cannot read config file %s: %s", path, strerror(errno));
            return 0;
        }
        gid = sid = listen_port = -1;
        mapping_port = 0;
        listen_ip[0] = mapping_ip[0] = 0;
        char line[512];
        while (fgets(line, sizeof line, f)) {
            char *hash = strchr(line, '#'), *eq;
            if (hash) *hash = 0;
            if (!(eq = strchr(line, '='))) continue;
            *eq = 0;
            char *key = trim(line), *value = trim(eq + 1);
            if (!strcmp(key, "gid")) gid = atoi(value);
            else if (!strcmp(key, "subId")) sid = atoi(value);
            else if (!strcmp(key, "listenIp")) snprintf(listen_ip, sizeof listen_ip, "%s", value);
            else if (!strcmp(key, "listenPort")) listen_port = atoi(value);
            else if (!strcmp(key, "mappingIp")) snprintf(mapping_ip, sizeof mapping_ip, "%s", value);
            else if (!strcmp(key, "mappingPort")) mapping_port = atoi(value);
        }
        fclose(f);
        if (gid == -1 || sid == -1 || listen_port == -1) {
            set_error(UNKNOWN, "config file %s lacks gid, subId or listenPort", path);
            return 0;
        }
    } else {
        gid = get_int(env, cfg, ccls, "getGid");
        sid = get_int(env, cfg, ccls, "getSubId");
        listen_port = get_int(env, cfg, ccls, "getListenPort");
        mapping_port = get_int(env, cfg, ccls, "getMappingPort");
        get_string(env, cfg, ccls, "getListenIp", listen_ip, sizeof listen_ip);
        get_string(env, cfg, ccls, "getMappingIp", mapping_ip, sizeof mapping_ip);
    }
    if (!listen_ip[0]) strcpy(listen_ip, "0.0.0.0");

    struct sockaddr_in a = { .sin_family = AF_INET, .sin_port = htons(listen_port) };
    int one = 1, lfd = socket(AF_INET, SOCK_STREAM, 0);
    setsockopt(lfd, SOL_SOCKET, SO_REUSEADDR, &one, sizeof one);
    int ok = inet_pton(AF_INET, listen_ip, &a.sin_addr) == 1;
    if (!ok) errno = EINVAL;
    else ok = bind(lfd, (struct sockaddr *)&a, sizeof a) == 0 && listen(lfd, 64) == 0;
    if (!ok) {
        set_error(SERVER_ERROR, "cannot listen on %s:%d: %s", listen_ip, listen_port, strerror(errno));
        close(lfd);
        return 0;
    }

    node *n = calloc(1, sizeof(node));
    n->gid = gid;
    n->sid = sid;
    n->lfd = lfd;
    center_path(n->center, sizeof n->center, gid, sid);
    char *slash = strrchr(n->center, '/');
    *slash = 0;
    mkdir(n->center, 0777);
    *slash = '/';
    FILE *f = fopen(n->center, "w");
    if (!f) {
        set_error(SERVER_ERROR, "cannot register with the center at %s: %s", n->center, strerror(errno));
        close(lfd);
        free(n);
        return 0;
    }
    fprintf(f, "%s:%d\n", mapping_ip[0] ? mapping_ip : listen_ip, mapping_port ? mapping_port : listen_port);
    fclose(f);
    pthread_mutex_init(&n->lock, NULL);
    pthread_cond_init(&n->idle, NULL);
    pthread_create(&n->acceptor, NULL, accept_thread, n);
    return (jlong)(intptr_t)n;
}

JNIEXPORT void JNICALL Java_com_dalrerel_core_GXunNode_native_1bind_1event(JNIEnv *env, jobject obj, jlong ptr) {
    node *n = (node *)(intptr_t)ptr;
    jclass cls = (*env)->GetObjectClass(env, obj);
    on_data_arrive = (*env)->GetMethodID(env, cls, "onDataArrive", "(I[B)V");
    on_new_connection = (*env)->GetMethodID(env, cls, "onNewConnection", "(I)Z");
    on_close_connection = (*env)->GetMethodID(env, cls, "onCloseConnection", "(I)V");
    remove_connection = (*env)->GetMethodID(env, cls, "removeConnection", "(I)V");
    jobject ref = (*env)->NewGlobalRef(env, obj);
    pthread_mutex_lock(&n->lock);
    n->jnode = ref;
    pthread_mutex_unlock(&n->lock);
}

/* Drops the node and waits for running callbacks (but one that called this), so none follow. */
JNIEXPORT void JNICALL Java_com_dalrerel_core_GXunNode_native_1unbind_1event(JNIEnv *env, jobject obj, jlong ptr) {
    node *n = (node *)(intptr_t)ptr;
    pthread_mutex_lock(&n->lock);
    jobject ref = n->jnode;
    n->jnode = NULL;
    while (n->callbacks > in_callback) pthread_cond_wait(&n->idle, &n->lock);
    pthread_mutex_unlock(&n->lock);
    if (ref) (*env)->DeleteGlobalRef(env, ref);
}

JNIEXPORT jint JNICALL Java_com_dalrerel_core_GXunNode_native_1openTunnel(JNIEnv *env, jobject obj, jlong ptr, jint gid, jint sid, jint mode) {
    node *n = (node *)(intptr_t)ptr;
    char path[512];
    center_path(path, sizeof path, gid, sid);
    tunnel *t = calloc(1, sizeof(tunnel));
    FILE *f = fopen(path, "r");
    int found = f && fscanf(f, "%63[^:]:%d", t->ip, &t->port) == 2;
    if (f) fclose(f);
    if (!found) {
        set_error(GID_NOT_EXIST, "gid %d sub id %d is not registered", gid, sid);
        free(t);
        return -1;
    }
    int fd = dial(t->ip, t->port);
    if (fd < 0) {
        set_error(REMOTE_NOT_ONLINE, "gid %d sub id %d does not answer at %s:%d", gid, sid, t->ip, t->port);
        free(t);
        return -1;
    }
    close(fd);
    t->gid = gid;
    t->sid = sid;
    t->open = 1;
    pthread_mutex_lock(&n->lock);
    t->id = ++n->next_tunnel;
    t->next = n->tunnels;
    n->tunnels = t;
    pthread_mutex_unlock(&n->lock);
    return t->id;
}

/* Stops listening, closes the connections, removes the center entry and frees the node. */
JNIEXPORT jboolean JNICALL Java_com_dalrerel_core_GXunNode_native_1destroy(JNIEnv *env, jclass cls, jlong ptr) {
    node *n = (node *)(intptr_t)ptr;
    shutdown(n->lfd, SHUT_RDWR);
    pthread_join(n->acceptor, NULL);
    close(n->lfd);
    for (conn *c = n->conns; c; c = c->next) shut_conn(c);
    while (n->conns) {
        conn *c = n->conns;
        n->conns = c->next;
        if (c->started) pthread_join(c->reader, NULL);
        free_conn(c);
    }
    while (n->tunnels) {
        tunnel *t = n->tunnels;
        n->tunnels = t->next;
        free(t);
    }
    unlink(n->center);
    pthread_mutex_destroy(&n->lock);
    pthread_cond_destroy(&n->idle);
    free(n);
    return JNI_TRUE;
}

/* ---- GXunTunnel ---- */

/* An int getter of a tunnel's or connection's remote side; -1 when the id is unknown. */
#define INT_GETTER(cls, type, find, name, field) \
    JNIEXPORT jint JNICALL Java_com_dalrerel_core_##cls##_native_1get_1remote_1##name(JNIEnv *env, jobject obj, jlong ptr, jint id) { \
        type *x = find((node *)(intptr_t)ptr, id); \
        return x ? x->field : -1; \
    }
INT_GETTER(GXunTunnel, tunnel, find_tunnel, port, port)
INT_GETTER(GXunTunnel, tunnel, find_tunnel, gid, gid)
INT_GETTER(GXunTunnel, tunnel, find_tunnel, subId, sid)

JNIEXPORT jstring JNICALL Java_com_dalrerel_core_GXunTunnel_native_1get_1remote_1ip(JNIEnv *env, jobject obj, jlong ptr, jint id) {
    tunnel *t = find_tunnel((node *)(intptr_t)ptr, id);
    return t ? (*env)->NewStringUTF(env, t->ip) : NULL;
}

JNIEXPORT jboolean JNICALL Java_com_dalrerel_core_GXunTunnel_native_1close(JNIEnv *env, jobject obj, jlong ptr, jint id) {
    tunnel *t = find_tunnel((node *)(intptr_t)ptr, id);
    if (!t || !t->open) return JNI_FALSE;
    t->open = 0;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_dalrerel_core_GXunTunnel_native_1isOpen(JNIEnv *env, jobject obj, jlong ptr, jint id) {
    tunnel *t = find_tunnel((node *)(intptr_t)ptr, id);
    return t && t->open;
}

JNIEXPORT jint JNICALL Java_com_dalrerel_core_GXunTunnel_native_1openConnection(JNIEnv *env, jobject obj, jlong ptr, jint id) {
    node *n = (node *)(intptr_t)ptr;
    tunnel *t = find_tunnel(n, id);
    if (!t || !t->open) {
        set_error(TUNNEL_NOT_EXIST, "tunnel %d is not open", id);
        return -1;
    }
    int fd = dial(t->ip, t->port);
    if (fd < 0) {
        set_error(REMOTE_NOT_ONLINE, "gid %d sub id %d does not answer at %s:%d", t->gid, t->sid, t->ip, t->port);
        return -1;
    }
    conn *c = new_conn(n, fd);
    unsigned char hello[12], reply[4];
    put32(hello, n->gid);
    put32(hello + 4, n->sid);
    put32(hello + 8, c->id);
    set_timeout(fd, SO_RCVTIMEO, HELLO_TIMEOUT_MS);
    if (write_all(fd, hello, sizeof hello) < 0 || read_all(fd, reply, sizeof reply) < 0 || (int)get32(reply) <= 0) {
        set_error(REMOTE_NOT_ONLINE, "gid %d sub id %d refused the connection", t->gid, t->sid);
        close(fd);
        free_conn(c);
        return -1;
    }
    set_timeout(fd, SO_RCVTIMEO, 0);
    c->remote_conid = get32(reply);
    c->remote_gid = t->gid;
    c->remote_sid = t->sid;
    c->remote_port = t->port;
    snprintf(c->remote_ip, sizeof c->remote_ip, "%s", t->ip);
    c->open = 1;
    add_conn(n, c);
    start_reader(c);
    return c->id;
}

/* ---- GXunConnection ---- */

INT_GETTER(GXunConnection, conn, find_conn, port, remote_port)
INT_GETTER(GXunConnection, conn, find_conn, gid, remote_gid)
INT_GETTER(GXunConnection, conn, find_conn, subId, remote_sid)
INT_GETTER(GXunConnection, conn, find_conn, conId, remote_conid)

JNIEXPORT jstring JNICALL Java_com_dalrerel_core_GXunConnection_native_1get_1remote_1ip(JNIEnv *env, jobject obj, jlong ptr, jint id) {
    conn *c = find_conn((node *)(intptr_t)ptr, id);
    return c ? (*env)->NewStringUTF(env, c->remote_ip) : NULL;
}

JNIEXPORT jboolean JNICALL Java_com_dalrerel_core_GXunConnection_native_1isOpen(JNIEnv *env, jobject obj, jlong ptr, jint id) {
    conn *c = find_conn((node *)(intptr_t)ptr, id);
    return c && is_open(c);
}

/* Closes at once; the reader thread then sees the end and calls onCloseConnection. */
JNIEXPORT jboolean JNICALL Java_com_dalrerel_core_GXunConnection_native_1close(JNIEnv *env, jobject obj, jlong ptr, jint id) {
    conn *c = find_conn((node *)(intptr_t)ptr, id);
    if (!c || !is_open(c)) return JNI_FALSE;
    shut_conn(c);
    return JNI_TRUE;
}

static jboolean send_frame(JNIEnv *env, conn *c, int action, jboolean compress, jbyteArray data, int timeout) {
    jsize raw = data ? (*env)->GetArrayLength(env, data) : 0;
    uLongf len = compress ? compressBound(raw) : (uLongf)raw;
    unsigned char *frame = malloc(10 + len);
    /* an uncompressed payload is copied straight into the frame */
    unsigned char *in = compress ? malloc(raw ? raw : 1) : frame + 10;
    if (raw) (*env)->GetByteArrayRegion(env, data, 0, raw, (jbyte *)in);
    frame[0] = action;
    frame[1] = compress ? 1 : 0;
    put32(frame + 2, raw);
    if (compress) {
        compress2(frame + 10, &len, in, raw, Z_DEFAULT_COMPRESSION);
        free(in);
    }
    put32(frame + 6, len);
    jboolean ok = JNI_FALSE;
    pthread_mutex_lock(&c->wlock);
    if (c->fd >= 0 && is_open(c)) {
        set_timeout(c->fd, SO_SNDTIMEO, timeout);
        ok = write_all(c->fd, frame, 10 + len) == 0;
    }
    pthread_mutex_unlock(&c->wlock);
    free(frame);
    return ok;
}

/* Waits up to timeout ms for the next queued response; NULL on timeout or a closed connection. */
static jbyteArray next_response(JNIEnv *env, conn *c, int timeout) {
    struct timespec deadline;
    clock_gettime(CLOCK_REALTIME, &deadline);
    deadline.tv_sec += timeout / 1000;
    deadline.tv_nsec += (timeout % 1000) * 1000000L;
    if (deadline.tv_nsec >= 1000000000L) {
        deadline.tv_sec++;
        deadline.tv_nsec -= 1000000000L;
    }
    pthread_mutex_lock(&c->qlock);
    while (!c->qhead && c->open) {
        if (pthread_cond_timedwait(&c->qcond, &c->qlock, &deadline) == ETIMEDOUT) break;
    }
    msg *m = c->qhead;
    if (m) {
        c->qhead = m->next;
        if (!c->qhead) c->qtail = NULL;
    }
    pthread_mutex_unlock(&c->qlock);
    if (!m) return NULL;
    jbyteArray out = (*env)->NewByteArray(env, m->len);
    (*env)->SetByteArrayRegion(env, out, 0, m->len, (jbyte *)m->data);
    free(m);
    return out;
}

JNIEXPORT jboolean JNICALL Java_com_dalrerel_core_GXunConnection_send(JNIEnv *env, jobject obj, jlong ptr, jint id, jint action, jboolean compress, jbyteArray data, jint timeout) {
    conn *c = find_conn((node *)(intptr_t)ptr, id);
    return c ? send_frame(env, c, action, compress, data, timeout) : JNI_FALSE;
}

JNIEXPORT jbyteArray JNICALL Java_com_dalrerel_core_GXunConnection_receive(JNIEnv *env, jobject obj, jlong ptr, jint id, jint timeout) {
    conn *c = find_conn((node *)(intptr_t)ptr, id);
    return c ? next_response(env, c, timeout) : NULL;
}

JNIEXPORT jbyteArray JNICALL Java_com_dalrerel_core_GXunConnection_remoteCall(JNIEnv *env, jobject obj, jlong ptr, jint id, jboolean compress, jbyteArray data, jint timeout) {
    conn *c = find_conn((node *)(intptr_t)ptr, id);
    if (!c || !send_frame(env, c, REQUEST, compress, data, timeout)) return NULL;
    return next_response(env, c, timeout);
}

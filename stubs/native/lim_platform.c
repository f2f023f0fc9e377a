/*
 * Stand-in for the MinoLia VPN engine (liblim_platform), the native library that
 * ru.minolia.app.core.NativeCore loads. The real engine is not part of this repository; this one
 * lets the app's own code run on a desktop JVM. It does the engine's outward part for real: it
 * keeps a copy of the launch config, opens a UDP socket toward the resolved server address and has
 * it protected and bound through NativePlatformCallbacks (a second one for slot 1 while
 * active-active), reads the packets that arrive on the TUN descriptor on a thread of its own, and
 * reports telemetry counted from what it read. It speaks no tunnel protocol: nothing is sent to the
 * server. Codes are those NativeCore maps: start 0 ok, 4 server unreachable, 7 socket protection,
 * 8 netstack (unusable TUN); exit 0 stop requested, 1 transport closed (the TUN reached its end);
 * cleanup 0 ok, 1 failed.
 */
#include <errno.h>
#include <fcntl.h>
#include <jni.h>
#include <netdb.h>
#include <poll.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <time.h>
#include <unistd.h>

#define SLOTS 2

typedef struct {
    pthread_mutex_t lock;
    pthread_cond_t changed;
    char *config;
    size_t config_len;
    struct sockaddr_storage server;
    socklen_t server_len;
    int active_active;
    jobject callbacks;
    jmethodID protect;
    int tun_fd;
    int sockets[SLOTS];
    int wake[2];
    pthread_t reader;
    int started, stop_requested, exited, exit_code, stopped_reported, waiters;
    long long started_at_ms;
    long long reconnects;
    long long uplink_bytes, uplink_packets;
} core_t;

static long long now_ms(void) {
    struct timespec ts;
    clock_gettime(CLOCK_REALTIME, &ts);
    return (long long) ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
}

static core_t *core_of(jlong handle) { return (core_t *) (intptr_t) handle; }

/* The string value of a top-level key in org.json's compact output ("\/" is its escape of "/"). */
static int json_string(const char *json, const char *key, char *out, size_t out_len) {
    char pattern[64];
    snprintf(pattern, sizeof pattern, "\"%s\":\"", key);
    const char *p = strstr(json, pattern);
    if (p == NULL) return 0;
    p += strlen(pattern);
    size_t n = 0;
    for (; *p != '"'; p++) {
        if (*p == '\0' || n + 1 >= out_len) return 0;
        if (*p == '\\') {
            p++;
            if (*p != '/' && *p != '\\' && *p != '"') return 0;
        }
        out[n++] = *p;
    }
    out[n] = '\0';
    return 1;
}

/* "host:port" or "[v6]:port", numeric only: the service hands over an address it resolved. */
static int parse_server(const char *text, struct sockaddr_storage *out, socklen_t *out_len) {
    char host[64];
    const char *port;
    if (text[0] == '[') {
        const char *close = strchr(text, ']');
        if (close == NULL || close[1] != ':' || (size_t) (close - text - 1) >= sizeof host) return 0;
        memcpy(host, text + 1, close - text - 1);
        host[close - text - 1] = '\0';
        port = close + 2;
    } else {
        const char *colon = strrchr(text, ':');
        if (colon == NULL || (size_t) (colon - text) >= sizeof host) return 0;
        memcpy(host, text, colon - text);
        host[colon - text] = '\0';
        port = colon + 1;
    }
    struct addrinfo hints = {0}, *found = NULL;
    hints.ai_flags = AI_NUMERICHOST | AI_NUMERICSERV;
    hints.ai_socktype = SOCK_DGRAM;
    if (getaddrinfo(host, port, &hints, &found) != 0) return 0;
    memcpy(out, found->ai_addr, found->ai_addrlen);
    *out_len = found->ai_addrlen;
    freeaddrinfo(found);
    return 1;
}

/* A socket toward the server, protected and bound to the slot's network by the app; -1 when the
 * app refuses protection, -2 when the server can't be reached. */
static int open_path(JNIEnv *env, core_t *core, int slot) {
    int fd = socket(core->server.ss_family, SOCK_DGRAM | SOCK_CLOEXEC, 0);
    if (fd < 0) return -2;
    jboolean protected_ = (*env)->CallBooleanMethod(env, core->callbacks, core->protect, fd, slot);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        protected_ = JNI_FALSE;
    }
    if (!protected_) {
        close(fd);
        return -1;
    }
    if (connect(fd, (struct sockaddr *) &core->server, core->server_len) != 0) {
        close(fd);
        return -2;
    }
    return fd;
}

static void *read_tun(void *arg) {
    core_t *core = arg;
    char packet[65536];
    int code = 0;
    for (;;) {
        struct pollfd fds[2] = {{core->wake[0], POLLIN, 0}, {core->tun_fd, POLLIN, 0}};
        if (poll(fds, 2, -1) < 0) {
            if (errno == EINTR) continue;
            code = 1;
            break;
        }
        if (fds[0].revents) break;
        if (fds[1].revents == 0) continue;
        ssize_t n = read(core->tun_fd, packet, sizeof packet);
        if (n < 0 && (errno == EINTR || errno == EAGAIN)) continue;
        if (n <= 0) {
            code = 1;
            break;
        }
        pthread_mutex_lock(&core->lock);
        core->uplink_bytes += n;
        core->uplink_packets++;
        pthread_mutex_unlock(&core->lock);
    }
    pthread_mutex_lock(&core->lock);
    core->exited = 1;
    core->exit_code = core->stop_requested ? 0 : code;
    pthread_cond_broadcast(&core->changed);
    pthread_mutex_unlock(&core->lock);
    return NULL;
}

JNIEXPORT jlong JNICALL Java_ru_minolia_app_core_NativeCore_nativeCreate(
    JNIEnv *env, jobject self, jbyteArray config_bytes, jobject callbacks) {
    (void) self;
    jsize length = (*env)->GetArrayLength(env, config_bytes);
    core_t *core = calloc(1, sizeof *core);
    char *config = malloc((size_t) length + 1);
    if (core == NULL || config == NULL) {
        free(core);
        free(config);
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/OutOfMemoryError"), "native core");
        return 0;
    }
    (*env)->GetByteArrayRegion(env, config_bytes, 0, length, (jbyte *) config);
    config[length] = '\0';
    core->config = config;
    core->config_len = (size_t) length;
    char server[300];
    core->protect = (*env)->GetMethodID(
        env, (*env)->GetObjectClass(env, callbacks), "protectAndBindSocket", "(II)Z");
    if (core->protect == NULL) {
        free(config);
        free(core);
        return 0;
    }
    if (length < 2 || config[0] != '{' || config[length - 1] != '}' ||
        !json_string(config, "server_address", server, sizeof server) ||
        !parse_server(server, &core->server, &core->server_len)) {
        memset(config, 0, (size_t) length);
        free(config);
        free(core);
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalArgumentException"),
                         "Native config is malformed");
        return 0;
    }
    core->active_active = strstr(config, "\"active_active\":true") != NULL;
    core->callbacks = (*env)->NewGlobalRef(env, callbacks);
    core->tun_fd = -1;
    core->sockets[0] = core->sockets[1] = -1;
    core->wake[0] = core->wake[1] = -1;
    pthread_mutex_init(&core->lock, NULL);
    pthread_cond_init(&core->changed, NULL);
    return (jlong) (intptr_t) core;
}

JNIEXPORT jint JNICALL Java_ru_minolia_app_core_NativeCore_nativeStart(
    JNIEnv *env, jobject self, jlong handle, jint tun_fd) {
    (void) self;
    core_t *core = core_of(handle);
    pthread_mutex_lock(&core->lock);
    int code = 0;
    if (core->started || core->stop_requested) {
        code = 1;
    } else if (fcntl(tun_fd, F_GETFL) < 0 || pipe(core->wake) != 0) {
        code = 8;
    } else {
        for (int slot = 0; slot < (core->active_active ? 2 : 1) && code == 0; slot++) {
            int fd = open_path(env, core, slot);
            if (fd < 0) code = fd == -1 ? 7 : 4;
            else core->sockets[slot] = fd;
        }
    }
    if (code == 0) {
        core->tun_fd = tun_fd;
        core->started_at_ms = now_ms();
        if (pthread_create(&core->reader, NULL, read_tun, core) == 0) {
            core->started = 1;
        } else {
            code = 8;
        }
    }
    if (code != 0 && code != 1) {
        // The descriptor was handed over: a failed start still closes it.
        close(tun_fd);
        core->tun_fd = -1;
        for (int slot = 0; slot < SLOTS; slot++) {
            if (core->sockets[slot] >= 0) close(core->sockets[slot]);
            core->sockets[slot] = -1;
        }
        for (int end = 0; end < 2; end++) {
            if (core->wake[end] >= 0) close(core->wake[end]);
            core->wake[end] = -1;
        }
    }
    pthread_mutex_unlock(&core->lock);
    return code;
}

JNIEXPORT jint JNICALL Java_ru_minolia_app_core_NativeCore_nativeWaitForExit(
    JNIEnv *env, jobject self, jlong handle) {
    (void) env;
    (void) self;
    core_t *core = core_of(handle);
    pthread_mutex_lock(&core->lock);
    core->waiters++;
    while (!core->exited) pthread_cond_wait(&core->changed, &core->lock);
    int code = core->exit_code;
    core->waiters--;
    pthread_cond_broadcast(&core->changed);
    pthread_mutex_unlock(&core->lock);
    return code;
}

JNIEXPORT jint JNICALL Java_ru_minolia_app_core_NativeCore_nativeStop(
    JNIEnv *env, jobject self, jlong handle) {
    (void) env;
    (void) self;
    core_t *core = core_of(handle);
    pthread_mutex_lock(&core->lock);
    if (core->stop_requested) {
        pthread_mutex_unlock(&core->lock);
        return 0;
    }
    core->stop_requested = 1;
    int started = core->started;
    if (!started) {
        core->exited = 1;
        core->exit_code = 0;
        pthread_cond_broadcast(&core->changed);
    }
    pthread_mutex_unlock(&core->lock);
    if (!started) return 0;
    int failed = write(core->wake[1], "", 1) != 1;
    failed |= pthread_join(core->reader, NULL) != 0;
    pthread_mutex_lock(&core->lock);
    failed |= close(core->tun_fd) != 0;
    core->tun_fd = -1;
    for (int slot = 0; slot < SLOTS; slot++) {
        if (core->sockets[slot] >= 0) failed |= close(core->sockets[slot]) != 0;
        core->sockets[slot] = -1;
    }
    close(core->wake[0]);
    close(core->wake[1]);
    pthread_mutex_unlock(&core->lock);
    return failed ? 1 : 0;
}

JNIEXPORT jint JNICALL Java_ru_minolia_app_core_NativeCore_nativeDestroy(
    JNIEnv *env, jobject self, jlong handle) {
    core_t *core = core_of(handle);
    int code = Java_ru_minolia_app_core_NativeCore_nativeStop(env, self, handle);
    pthread_mutex_lock(&core->lock);
    while (core->waiters > 0) pthread_cond_wait(&core->changed, &core->lock);
    pthread_mutex_unlock(&core->lock);
    (*env)->DeleteGlobalRef(env, core->callbacks);
    memset(core->config, 0, core->config_len);
    free(core->config);
    pthread_cond_destroy(&core->changed);
    pthread_mutex_destroy(&core->lock);
    free(core);
    return code;
}

static int append_path(char *out, size_t size, int slot, const char *role, long long age,
                       long long up_bytes, long long up_packets) {
    return snprintf(out, size,
                    "{\"path_id\":\"slot-%d\",\"transport\":\"quic\",\"role\":\"%s\","
                    "\"state\":\"active\",\"age_ms\":%lld,\"rtt_ms\":null,"
                    "\"traffic\":{\"uplink_bytes\":%lld,\"downlink_bytes\":0,"
                    "\"uplink_packets\":%lld,\"downlink_packets\":0},\"last_error\":null}",
                    slot, role, age, up_bytes, up_packets);
}

/* One event per poll: the current state, with the session while the core runs; nothing before
 * start and after the stopped state was reported once. */
JNIEXPORT jbyteArray JNICALL Java_ru_minolia_app_core_NativeCore_nativePollEvents(
    JNIEnv *env, jobject self, jlong handle, jint max_events) {
    (void) self;
    (void) max_events;
    core_t *core = core_of(handle);
    char event[4096];
    int n = 0;
    long long now = now_ms();
    pthread_mutex_lock(&core->lock);
    if (core->started && core->exited && !core->stopped_reported) {
        core->stopped_reported = 1;
        n = snprintf(event, sizeof event,
                     "{\"schema_version\":1,\"sampled_at_unix_ms\":%lld,\"state\":\"stopped\","
                     "\"session\":null}", now);
    } else if (core->started && !core->exited) {
        long long age = now > core->started_at_ms ? now - core->started_at_ms : 0;
        n = snprintf(event, sizeof event,
                     "{\"schema_version\":1,\"sampled_at_unix_ms\":%lld,\"state\":\"%s\","
                     "\"session\":{\"session_id\":\"stub-%lld\",\"connected_at_unix_ms\":%lld,"
                     "\"reconnect_count\":%lld,\"physical_paths\":[",
                     now, core->stop_requested ? "stopping" : "connected", core->started_at_ms,
                     core->started_at_ms, core->reconnects);
        n += append_path(event + n, sizeof event - n, 0, "primary", age, core->uplink_bytes,
                         core->uplink_packets);
        if (core->sockets[1] >= 0) {
            event[n++] = ',';
            n += append_path(event + n, sizeof event - n, 1, "active", age, 0, 0);
        }
        n += snprintf(event + n, sizeof event - n, "],\"logical_sessions\":[]}}");
    }
    pthread_mutex_unlock(&core->lock);
    jbyteArray result = (*env)->NewByteArray(env, n);
    if (result != NULL && n > 0) (*env)->SetByteArrayRegion(env, result, 0, n, (const jbyte *) event);
    return result;
}

/* Replaces the slot's socket with a fresh protected one; the old one closes only on success. */
static jboolean reopen_path(JNIEnv *env, core_t *core, int slot) {
    int fd = open_path(env, core, slot);
    if (fd < 0) return JNI_FALSE;
    if (core->sockets[slot] >= 0) close(core->sockets[slot]);
    core->sockets[slot] = fd;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_ru_minolia_app_core_NativeCore_nativeSetActiveActive(
    JNIEnv *env, jobject self, jlong handle, jboolean enabled) {
    (void) self;
    core_t *core = core_of(handle);
    jboolean done = JNI_TRUE;
    pthread_mutex_lock(&core->lock);
    if (core->started && !core->stop_requested) {
        if (enabled && core->sockets[1] < 0) {
            done = reopen_path(env, core, 1);
        } else if (!enabled && core->sockets[1] >= 0) {
            close(core->sockets[1]);
            core->sockets[1] = -1;
        }
    }
    if (done) core->active_active = enabled;
    pthread_mutex_unlock(&core->lock);
    return done;
}

static jboolean rebind(JNIEnv *env, jlong handle, int slot) {
    core_t *core = core_of(handle);
    jboolean done = JNI_FALSE;
    pthread_mutex_lock(&core->lock);
    if (core->started && !core->stop_requested && core->sockets[slot] >= 0) {
        done = reopen_path(env, core, slot);
        if (done) core->reconnects++;
    }
    pthread_mutex_unlock(&core->lock);
    return done;
}

JNIEXPORT jboolean JNICALL Java_ru_minolia_app_core_NativeCore_nativeRebindPrimaryPath(
    JNIEnv *env, jobject self, jlong handle) {
    (void) self;
    return rebind(env, handle, 0);
}

JNIEXPORT jboolean JNICALL Java_ru_minolia_app_core_NativeCore_nativeRebindSecondaryPath(
    JNIEnv *env, jobject self, jlong handle) {
    (void) self;
    return rebind(env, handle, 1);
}

/*
 * Stand-in for the native SX client library ("sx") and its cluster: it implements every native
 * method that com.zennetix.sx.jni.SXJNI declares, against a cluster that is a folder of this
 * machine. The folder holding the clusters is the Java system property sx.clusters; cluster HOST
 * is its subfolder HOST/ with a file "token" (the access token) and one subfolder per volume; a
 * volume V is encrypted when a file V.key (its password) stands beside it. A client keeps the
 * settings that initCluster saved under FILESDIR/sx/HOST/.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <dirent.h>
#include <errno.h>
#include <fnmatch.h>
#include <ftw.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

#define F(name) Java_com_zennetix_sx_jni_SXJNI_##name
#define PTR(p) ((jlong) (intptr_t) (p))
#define OBJ(type, p) ((type *) (intptr_t) (p))
#define PATHLEN 4096

/* The codes of com.zennetix.sx.jni.SXError */
enum { SXE_NOERROR, SXE_EARG, SXE_EMEM, SXE_EREAD, SXE_EWRITE, SXE_ETMP, SXE_ECRYPT, SXE_EAUTH,
       SXE_ECURL, SXE_ECOMM, SXE_ECFG, SXE_ETIME, SXE_EFILTER, SXE_SKIP, SXE_EAGAIN, SXE_ABORT };

typedef struct { char name[1024]; jlong size; jlong time; } Entry;
typedef struct { char name[256]; jboolean encrypted; } Volume;
typedef struct { char *data; jint size, cap; size_t esz; } Vec;
typedef struct { char profile[256], host[256], volume[256], path[PATHLEN]; } Uri;
typedef struct { Vec *vec; jint next; } Lister;
typedef struct { char *msg; } NativeException;
typedef struct {
    char filesdir[PATHLEN], host[256], volume[256], password[1024], errmsg[PATHLEN];
    int has_password, errnum;
    volatile int abort;
} Client;

/* ---- helpers ---- */

static void jcopy(JNIEnv *env, jstring s, char *buf, size_t n) {
    buf[0] = 0;
    if (s) {
        const char *c = (*env)->GetStringUTFChars(env, s, NULL);
        snprintf(buf, n, "%s", c);
        (*env)->ReleaseStringUTFChars(env, s, c);
    }
}

static void throw_sx(JNIEnv *env, const char *msg) {
    jclass cls = (*env)->FindClass(env, "com/zennetix/sx/jni/SXNativeException");
    jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>", "(Ljava/lang/String;)V");
    jobject e = (*env)->NewObject(env, cls, ctor, (*env)->NewStringUTF(env, msg));
    if (e)
        (*env)->Throw(env, (jthrowable) e);
}

static jboolean fail(Client *c, int errnum, const char *fmt, ...) {
    va_list args;
    va_start(args, fmt);
    c->errnum = errnum;
    vsnprintf(c->errmsg, sizeof(c->errmsg), fmt, args);
    va_end(args);
    return JNI_FALSE;
}

static int read_line(const char *path, char *buf, size_t n) {
    FILE *f = fopen(path, "r");
    if (!f)
        return 0;
    if (!fgets(buf, (int) n, f))
        buf[0] = 0;
    fclose(f);
    buf[strcspn(buf, "\r\n")] = 0;
    return 1;
}

static int write_line(const char *path, const char *line) {
    FILE *f = fopen(path, "w");
    if (!f)
        return 0;
    fprintf(f, "%s\n", line);
    return fclose(f) == 0;
}

static int mkdirs(const char *path) {
    char buf[PATHLEN];
    snprintf(buf, sizeof(buf), "%s", path);
    for (char *p = buf + 1; *p; p++) {
        if (*p == '/') {
            *p = 0;
            mkdir(buf, 0755);
            *p = '/';
        }
    }
    return mkdir(buf, 0755) == 0 || errno == EEXIST;
}

static int is_dir(const char *path) {
    struct stat st;
    return stat(path, &st) == 0 && S_ISDIR(st.st_mode);
}

/* The folder holding the clusters: the system property sx.clusters. */
static int clusters_root(JNIEnv *env, Client *c, char *buf, size_t n) {
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring val = (jstring) (*env)->CallStaticObjectMethod(env, sys, get, (*env)->NewStringUTF(env, "sx.clusters"));
    jcopy(env, val, buf, n);
    if (!buf[0])
        return fail(c, SXE_ECFG, "The system property sx.clusters names no clusters folder");
    return 1;
}

static int parse_uri(const char *s, Uri *u) {
    memset(u, 0, sizeof(*u));
    if (strncmp(s, "sx://", 5))
        return 0;
    s += 5;
    size_t len = strcspn(s, "/");
    const char *at = memchr(s, '@', len);
    if (at) {
        snprintf(u->profile, sizeof(u->profile), "%.*s", (int) (at - s), s);
        len -= at + 1 - s;
        s = at + 1;
    }
    if (len == 0 || len >= sizeof(u->host))
        return 0;
    snprintf(u->host, sizeof(u->host), "%.*s", (int) len, s);
    s += len;
    if (*s == '/') {
        s++;
        len = strcspn(s, "/");
        snprintf(u->volume, sizeof(u->volume), "%.*s", (int) len, s);
        s += len;
        if (*s == '/')
            snprintf(u->path, sizeof(u->path), "%s", s + 1);
    }
    return 1;
}

/* The token saved for host (and profile) by initCluster or setProfile. */
static void config_path(Client *c, const char *host, const char *profile, char *buf, size_t n) {
    snprintf(buf, n, "%s/sx/%s/%s", c->filesdir, host, profile[0] ? profile : "default");
}

/* True when the cluster folder exists and token is its access token. */
static int check_cluster(JNIEnv *env, Client *c, const char *host, const char *token) {
    char root[PATHLEN], path[PATHLEN * 2], want[1024];
    if (!clusters_root(env, c, root, sizeof(root)))
        return 0;
    snprintf(path, sizeof(path), "%s/%s/token", root, host);
    if (!read_line(path, want, sizeof(want)))
        return fail(c, SXE_ECOMM, "Cannot connect to cluster %s", host);
    if (strcmp(want, token))
        return fail(c, SXE_EAUTH, "Invalid credentials");
    return 1;
}

/* The folder of the current cluster, which uri must name. */
static int cluster_path(JNIEnv *env, Client *c, const Uri *u, char *buf, size_t n) {
    char root[PATHLEN];
    if (!c->host[0] || strcmp(c->host, u->host))
        return fail(c, SXE_ECFG, "Not connected to cluster %s", u->host);
    if (!clusters_root(env, c, root, sizeof(root)))
        return 0;
    snprintf(buf, n, "%s/%s", root, u->host);
    return 1;
}

/* The folder of uri's volume, with sub (".key": its key file) appended. */
static int volume_path(JNIEnv *env, Client *c, const Uri *u, const char *sub, char *buf, size_t n) {
    char cluster[PATHLEN + 256];
    if (!cluster_path(env, c, u, cluster, sizeof(cluster)))
        return 0;
    if (!u->volume[0])
        return fail(c, SXE_EARG, "No volume given");
    snprintf(buf, n, "%s/%s%s", cluster, u->volume, sub);
    return 1;
}

static int remote_path(JNIEnv *env, Client *c, const Uri *u, char *buf, size_t n) {
    char vol[PATHLEN * 2];
    if (!volume_path(env, c, u, "", vol, sizeof(vol)))
        return 0;
    if (!is_dir(vol))
        return fail(c, SXE_ECOMM, "No such volume: %s", u->volume);
    snprintf(buf, n, "%s/%s", vol, u->path);
    return 1;
}

/* Transfers on an encrypted volume need its password. */
static int check_key(JNIEnv *env, Client *c, const Uri *u) {
    char path[PATHLEN * 2], key[1024];
    if (!volume_path(env, c, u, ".key", path, sizeof(path)))
        return 0;
    if (read_line(path, key, sizeof(key)) && (!c->has_password || strcmp(key, c->password)))
        return fail(c, SXE_ECRYPT, "Wrong password for volume %s", u->volume);
    return 1;
}

/* ---- vectors ---- */

static Vec *vec_new(size_t esz, jint n) {
    Vec *v = calloc(1, sizeof(Vec));
    v->esz = esz;
    v->cap = n > 0 ? n : 4;
    v->data = calloc((size_t) v->cap, esz);
    v->size = n > 0 ? n : 0;
    return v;
}

static void vec_reserve(Vec *v, jlong n) {
    if (n > v->cap) {
        v->data = realloc(v->data, (size_t) n * v->esz);
        v->cap = (jint) n;
    }
}

static void vec_push(Vec *v, const void *e) {
    if (v->size == v->cap)
        vec_reserve(v, v->cap * 2);
    memcpy(v->data + (size_t) v->size++ * v->esz, e, v->esz);
}

static char *vec_at(JNIEnv *env, Vec *v, jint i) {
    if (i < 0 || i >= v->size) {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IndexOutOfBoundsException"), "vector index out of range");
        return NULL;
    }
    return v->data + (size_t) i * v->esz;
}

#define VECTOR(T, E)                                                                              \
    JNIEXPORT jlong JNICALL F(new_1##T##_1_1SWIG_10)(JNIEnv *env, jclass cls) {                   \
        return PTR(vec_new(sizeof(E), 0));                                                        \
    }                                                                                             \
    JNIEXPORT jlong JNICALL F(new_1##T##_1_1SWIG_11)(JNIEnv *env, jclass cls, jlong n) {          \
        return PTR(vec_new(sizeof(E), (jint) n));                                                 \
    }                                                                                             \
    JNIEXPORT jlong JNICALL F(new_1##T##_1_1SWIG_12)(JNIEnv *env, jclass cls, jlong p, jobject o) { \
        Vec *src = OBJ(Vec, p), *v = vec_new(sizeof(E), 0);                                       \
        vec_reserve(v, src->size);                                                                \
        memcpy(v->data, src->data, (size_t) src->size * sizeof(E));                               \
        v->size = src->size;                                                                      \
        return PTR(v);                                                                            \
    }                                                                                             \
    JNIEXPORT jlong JNICALL F(T##_1capacity)(JNIEnv *env, jclass cls, jlong p, jobject o) {       \
        return OBJ(Vec, p)->cap;                                                                  \
    }                                                                                             \
    JNIEXPORT void JNICALL F(T##_1reserve)(JNIEnv *env, jclass cls, jlong p, jobject o, jlong n) { \
        vec_reserve(OBJ(Vec, p), n);                                                              \
    }                                                                                             \
    JNIEXPORT jboolean JNICALL F(T##_1isEmpty)(JNIEnv *env, jclass cls, jlong p, jobject o) {     \
        return OBJ(Vec, p)->size == 0;                                                            \
    }                                                                                             \
    JNIEXPORT void JNICALL F(T##_1clear)(JNIEnv *env, jclass cls, jlong p, jobject o) {           \
        OBJ(Vec, p)->size = 0;                                                                    \
    }                                                                                             \
    JNIEXPORT void JNICALL F(T##_1push_1back)(JNIEnv *env, jclass cls, jlong p, jobject o,        \
                                              jlong e, jobject eo) {                              \
        vec_push(OBJ(Vec, p), OBJ(E, e));                                                         \
    }                                                                                             \
    JNIEXPORT jlong JNICALL F(T##_1get)(JNIEnv *env, jclass cls, jlong p, jobject o, jint i) {    \
        return PTR(vec_at(env, OBJ(Vec, p), i));                                                  \
    }                                                                                             \
    JNIEXPORT jlong JNICALL F(T##_1set)(JNIEnv *env, jclass cls, jlong p, jobject o, jint i,      \
                                        jlong e, jobject eo) {                                    \
        char *at = vec_at(env, OBJ(Vec, p), i);                                                   \
        if (!at)                                                                                  \
            return 0;                                                                             \
        E *old = malloc(sizeof(E));                                                               \
        memcpy(old, at, sizeof(E));                                                               \
        memcpy(at, OBJ(E, e), sizeof(E));                                                         \
        return PTR(old);                                                                          \
    }                                                                                             \
    JNIEXPORT jint JNICALL F(T##_1size)(JNIEnv *env, jclass cls, jlong p, jobject o) {            \
        return OBJ(Vec, p)->size;                                                                 \
    }                                                                                             \
    JNIEXPORT void JNICALL F(T##_1removeRange)(JNIEnv *env, jclass cls, jlong p, jobject o,       \
                                               jint from, jint to) {                              \
        Vec *v = OBJ(Vec, p);                                                                     \
        if (from < 0 || to > v->size || from > to) {                                              \
            vec_at(env, v, -1);                                                                   \
            return;                                                                               \
        }                                                                                         \
        memmove(v->data + (size_t) from * sizeof(E), v->data + (size_t) to * sizeof(E),           \
                (size_t) (v->size - to) * sizeof(E));                                             \
        v->size -= to - from;                                                                     \
    }

VECTOR(SXDirEntryVec, Entry)
VECTOR(SXVolumeVec, Volume)

/* ---- entries and volumes ---- */

JNIEXPORT jlong JNICALL F(new_1SXDirEntry_1_1SWIG_10)(JNIEnv *env, jclass cls) {
    return PTR(calloc(1, sizeof(Entry)));
}

JNIEXPORT jlong JNICALL F(new_1SXDirEntry_1_1SWIG_11)(JNIEnv *env, jclass cls, jstring name, jlong size, jlong time) {
    Entry *e = calloc(1, sizeof(Entry));
    jcopy(env, name, e->name, sizeof(e->name));
    e->size = size;
    e->time = time;
    return PTR(e);
}

JNIEXPORT jstring JNICALL F(SXDirEntry_1getName)(JNIEnv *env, jclass cls, jlong p, jobject o) {
    return (*env)->NewStringUTF(env, OBJ(Entry, p)->name);
}

JNIEXPORT jlong JNICALL F(SXDirEntry_1getSize)(JNIEnv *env, jclass cls, jlong p, jobject o) {
    return OBJ(Entry, p)->size;
}

JNIEXPORT jlong JNICALL F(SXDirEntry_1getTime)(JNIEnv *env, jclass cls, jlong p, jobject o) {
    return OBJ(Entry, p)->time;
}

/* Directory names end with a slash. */
JNIEXPORT jboolean JNICALL F(SXDirEntry_1isDir)(JNIEnv *env, jclass cls, jlong p, jobject o) {
    size_t len = strlen(OBJ(Entry, p)->name);
    return len > 0 && OBJ(Entry, p)->name[len - 1] == '/';
}

JNIEXPORT jlong JNICALL F(new_1SXVolume_1_1SWIG_10)(JNIEnv *env, jclass cls) {
    return PTR(calloc(1, sizeof(Volume)));
}

JNIEXPORT jlong JNICALL F(new_1SXVolume_1_1SWIG_11)(JNIEnv *env, jclass cls, jstring name, jboolean encrypted) {
    Volume *v = calloc(1, sizeof(Volume));
    jcopy(env, name, v->name, sizeof(v->name));
    v->encrypted = encrypted;
    return PTR(v);
}

JNIEXPORT jstring JNICALL F(SXVolume_1getName)(JNIEnv *env, jclass cls, jlong p, jobject o) {
    return (*env)->NewStringUTF(env, OBJ(Volume, p)->name);
}

JNIEXPORT jboolean JNICALL F(SXVolume_1isEncrypted)(JNIEnv *env, jclass cls, jlong p, jobject o) {
    return OBJ(Volume, p)->encrypted;
}

/* ---- URIs ---- */

JNIEXPORT jlong JNICALL F(new_1SXUri)(JNIEnv *env, jclass cls) {
    return PTR(calloc(1, sizeof(Uri)));
}

JNIEXPORT jstring JNICALL F(SXUri_1getHost)(JNIEnv *env, jclass cls, jlong p, jobject o) {
    return (*env)->NewStringUTF(env, OBJ(Uri, p)->host);
}

JNIEXPORT jstring JNICALL F(SXUri_1getPath)(JNIEnv *env, jclass cls, jlong p, jobject o) {
    return (*env)->NewStringUTF(env, OBJ(Uri, p)->path);
}

JNIEXPORT jstring JNICALL F(SXUri_1getProfile)(JNIEnv *env, jclass cls, jlong p, jobject o) {
    return (*env)->NewStringUTF(env, OBJ(Uri, p)->profile);
}

JNIEXPORT jstring JNICALL F(SXUri_1getVolume)(JNIEnv *env, jclass cls, jlong p, jobject o) {
    return (*env)->NewStringUTF(env, OBJ(Uri, p)->volume);
}

JNIEXPORT jstring JNICALL F(SXUri_1toString)(JNIEnv *env, jclass cls, jlong p, jobject o) {
    Uri *u = OBJ(Uri, p);
    char buf[PATHLEN + 1024];
    snprintf(buf, sizeof(buf), "sx://%s%s%s%s%s%s%s", u->profile, u->profile[0] ? "@" : "", u->host,
             u->volume[0] ? "/" : "", u->volume, u->path[0] ? "/" : "", u->path);
    return (*env)->NewStringUTF(env, buf);
}

/* ---- exceptions ---- */

JNIEXPORT jlong JNICALL F(new_1SXNativeException)(JNIEnv *env, jclass cls, jstring msg) {
    NativeException *e = calloc(1, sizeof(NativeException));
    const char *c = msg ? (*env)->GetStringUTFChars(env, msg, NULL) : "";
    e->msg = strdup(c);
    if (msg)
        (*env)->ReleaseStringUTFChars(env, msg, c);
    return PTR(e);
}

JNIEXPORT jstring JNICALL F(SXNativeException_1what)(JNIEnv *env, jclass cls, jlong p, jobject o) {
    return (*env)->NewStringUTF(env, OBJ(NativeException, p)->msg);
}

JNIEXPORT void JNICALL F(delete_1SXNativeException)(JNIEnv *env, jclass cls, jlong p) {
    free(OBJ(NativeException, p)->msg);
    free(OBJ(NativeException, p));
}

/* ---- listing ---- */

static void add_entry(Vec *v, const char *name, const struct stat *st) {
    Entry e;
    memset(&e, 0, sizeof(e));
    snprintf(e.name, sizeof(e.name), "%s", name);
    e.size = S_ISDIR(st->st_mode) ? 0 : (jlong) st->st_size;
    e.time = (jlong) st->st_mtime;
    vec_push(v, &e);
}

/* Lists the folder path, named rel in the volume (rel ends with a slash), by name. */
static void list_dir(Vec *v, const char *path, const char *rel, int recursive) {
    struct dirent **names;
    int n = scandir(path, &names, NULL, alphasort);
    for (int i = 0; i < n; i++) {
        const char *name = names[i]->d_name;
        char child[PATHLEN * 2], childrel[PATHLEN * 2];
        struct stat st;
        snprintf(child, sizeof(child), "%s/%s", path, name);
        if (strcmp(name, ".") && strcmp(name, "..") && stat(child, &st) == 0) {
            int dir = S_ISDIR(st.st_mode);
            snprintf(childrel, sizeof(childrel), "%s%s%s", rel, name, dir ? "/" : "");
            if (dir && recursive)
                list_dir(v, child, childrel, 1);
            else
                add_entry(v, childrel, &st);
        }
        free(names[i]);
    }
    if (n >= 0)
        free(names);
}

/* A folder gives its children (every file below with recursive), a file itself, a missing
   path nothing. NULL with the client's error set when the volume cannot be read. */
static Vec *list_files(JNIEnv *env, Client *c, Uri *u, int recursive) {
    char path[PATHLEN * 3], rel[PATHLEN + 2];
    struct stat st;
    if (!remote_path(env, c, u, path, sizeof(path)))
        return NULL;
    Vec *v = vec_new(sizeof(Entry), 0);
    snprintf(rel, sizeof(rel), "/%s", u->path);
    if (stat(path, &st) == 0) {
        if (S_ISDIR(st.st_mode)) {
            if (rel[strlen(rel) - 1] != '/')
                strcat(rel, "/");
            list_dir(v, path, rel, recursive);
        } else {
            add_entry(v, rel, &st);
        }
    }
    return v;
}

/* ---- the client ---- */

JNIEXPORT jlong JNICALL F(new_1SXClient)(JNIEnv *env, jclass cls, jstring filesdir) {
    Client *c = calloc(1, sizeof(Client));
    jcopy(env, filesdir, c->filesdir, sizeof(c->filesdir));
    if (!c->filesdir[0] || !mkdirs(c->filesdir)) {
        free(c);
        throw_sx(env, "Cannot use the files dir");
        return 0;
    }
    return PTR(c);
}

JNIEXPORT void JNICALL F(delete_1SXClient)(JNIEnv *env, jclass cls, jlong p) {
    free(OBJ(Client, p));
}

JNIEXPORT jstring JNICALL F(SXClient_1getErrMsg)(JNIEnv *env, jclass cls, jlong p, jobject o) {
    return (*env)->NewStringUTF(env, OBJ(Client, p)->errmsg);
}

JNIEXPORT jint JNICALL F(SXClient_1getErrNum)(JNIEnv *env, jclass cls, jlong p, jobject o) {
    return OBJ(Client, p)->errnum;
}

JNIEXPORT jstring JNICALL F(SXClient_1getFilesDir)(JNIEnv *env, jclass cls, jlong p, jobject o) {
    return (*env)->NewStringUTF(env, OBJ(Client, p)->filesdir);
}

/* The current cluster and volume. */
JNIEXPORT jlong JNICALL F(SXClient_1getUri)(JNIEnv *env, jclass cls, jlong p, jobject o) {
    Uri *u = calloc(1, sizeof(Uri));
    snprintf(u->host, sizeof(u->host), "%s", OBJ(Client, p)->host);
    snprintf(u->volume, sizeof(u->volume), "%s", OBJ(Client, p)->volume);
    return PTR(u);
}

JNIEXPORT jlong JNICALL F(SXClient_1parseUri)(JNIEnv *env, jclass cls, jlong p, jobject o, jstring s) {
    char buf[PATHLEN + 1024];
    Uri *u = malloc(sizeof(Uri));
    jcopy(env, s, buf, sizeof(buf));
    if (!parse_uri(buf, u)) {
        free(u);
        fail(OBJ(Client, p), SXE_EARG, "Invalid SX URI: %s", buf);
        throw_sx(env, OBJ(Client, p)->errmsg);
        return 0;
    }
    return PTR(u);
}

JNIEXPORT jboolean JNICALL F(SXClient_1initCluster)(JNIEnv *env, jclass cls, jlong p, jobject o, jstring uri,
                                                    jstring token, jstring ip, jlong port, jboolean ssl) {
    Client *c = OBJ(Client, p);
    char buf[PATHLEN + 1024], tok[1024], path[PATHLEN * 2];
    Uri u;
    jcopy(env, uri, buf, sizeof(buf));
    jcopy(env, token, tok, sizeof(tok));
    if (!parse_uri(buf, &u))
        return fail(c, SXE_EARG, "Invalid SX URI: %s", buf);
    if (!check_cluster(env, c, u.host, tok))
        return JNI_FALSE;
    snprintf(path, sizeof(path), "%s/sx/%s", c->filesdir, u.host);
    config_path(c, u.host, u.profile, buf, sizeof(buf));
    if (!mkdirs(path) || !write_line(buf, tok))
        return fail(c, SXE_EWRITE, "Cannot save the configuration in %s", path);
    snprintf(c->host, sizeof(c->host), "%s", u.host);
    c->volume[0] = 0;
    c->errnum = SXE_NOERROR;
    c->errmsg[0] = 0;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL F(SXClient_1setProfile)(JNIEnv *env, jclass cls, jlong p, jobject o,
                                                   jstring profile, jstring token) {
    Client *c = OBJ(Client, p);
    char name[256], tok[1024], path[PATHLEN * 2];
    jcopy(env, profile, name, sizeof(name));
    jcopy(env, token, tok, sizeof(tok));
    if (!c->host[0])
        return fail(c, SXE_ECFG, "No cluster configured");
    config_path(c, c->host, name, path, sizeof(path));
    return write_line(path, tok) ? JNI_TRUE : fail(c, SXE_EWRITE, "Cannot write %s", path);
}

JNIEXPORT jboolean JNICALL F(SXClient_1loadAndUpdate)(JNIEnv *env, jclass cls, jlong p, jobject o, jlong up, jobject uo) {
    Client *c = OBJ(Client, p);
    Uri *u = OBJ(Uri, up);
    char path[PATHLEN * 2], tok[1024];
    config_path(c, u->host, u->profile, path, sizeof(path));
    if (!read_line(path, tok, sizeof(tok)))
        return fail(c, SXE_ECFG, "No configuration for cluster %s", u->host);
    if (!check_cluster(env, c, u->host, tok))
        return JNI_FALSE;
    snprintf(c->host, sizeof(c->host), "%s", u->host);
    snprintf(c->volume, sizeof(c->volume), "%s", u->volume);
    return JNI_TRUE;
}

JNIEXPORT jlong JNICALL F(SXClient_1listVolumes)(JNIEnv *env, jclass cls, jlong p, jobject o, jlong up, jobject uo) {
    Client *c = OBJ(Client, p);
    char root[PATHLEN * 2], key[PATHLEN * 3];
    struct dirent **names;
    if (!cluster_path(env, c, OBJ(Uri, up), root, sizeof(root))) {
        throw_sx(env, c->errmsg);
        return 0;
    }
    Vec *v = vec_new(sizeof(Volume), 0);
    int n = scandir(root, &names, NULL, alphasort);
    for (int i = 0; i < n; i++) {
        Volume vol;
        memset(&vol, 0, sizeof(vol));
        snprintf(key, sizeof(key), "%s/%s", root, names[i]->d_name);
        if (names[i]->d_name[0] != '.' && is_dir(key)) {
            snprintf(vol.name, sizeof(vol.name), "%s", names[i]->d_name);
            strcat(key, ".key");
            vol.encrypted = access(key, F_OK) == 0;
            vec_push(v, &vol);
        }
        free(names[i]);
    }
    if (n >= 0)
        free(names);
    return PTR(v);
}

JNIEXPORT jlong JNICALL F(SXClient_1listFiles)(JNIEnv *env, jclass cls, jlong p, jobject o, jlong up, jobject uo,
                                               jboolean recursive) {
    Vec *v = list_files(env, OBJ(Client, p), OBJ(Uri, up), recursive);
    if (!v)
        throw_sx(env, OBJ(Client, p)->errmsg);
    return PTR(v);
}

static int rm_entry(const char *path, const struct stat *st, int flag, struct FTW *ftw) {
    return remove(path);
}

static int delete_path(Client *c, const char *path, int recurse) {
    if (is_dir(path)) {
        if (!recurse)
            return fail(c, SXE_EARG, "%s is a directory", path);
        return nftw(path, rm_entry, 16, FTW_DEPTH | FTW_PHYS) == 0 ? 1 : fail(c, SXE_EWRITE, "Cannot delete %s", path);
    }
    return remove(path) == 0 ? 1 : fail(c, SXE_ECOMM, "Cannot delete %s", path);
}

JNIEXPORT jboolean JNICALL F(SXClient_1deleteFile)(JNIEnv *env, jclass cls, jlong p, jobject o, jlong up, jobject uo,
                                                   jboolean recurse, jboolean glob) {
    Client *c = OBJ(Client, p);
    char path[PATHLEN * 3], child[PATHLEN * 4];
    if (!remote_path(env, c, OBJ(Uri, up), path, sizeof(path)))
        return JNI_FALSE;
    size_t len = strlen(path);
    while (len > 1 && path[len - 1] == '/')
        path[--len] = 0;
    char *pattern = strrchr(path, '/') + 1;
    if (!glob || !pattern[strcspn(pattern, "*?[")]) {
        if (access(path, F_OK))
            return fail(c, SXE_ECOMM, "No such file: %s", OBJ(Uri, up)->path);
        return delete_path(c, path, recurse);
    }
    /* The names in the parent folder that match the last part */
    pattern[-1] = 0;
    DIR *dir = opendir(path);
    struct dirent *d;
    int ok = 1;
    while (dir && (d = readdir(dir))) {
        if (strcmp(d->d_name, ".") && strcmp(d->d_name, "..") && !fnmatch(pattern, d->d_name, 0)) {
            snprintf(child, sizeof(child), "%s/%s", path, d->d_name);
            ok &= delete_path(c, child, recurse);
        }
    }
    if (dir)
        closedir(dir);
    return ok;
}

/* Copies src to dst; stops when an abort is requested, removing what it wrote. */
static jboolean transfer(Client *c, const char *src, const char *dst, int read_err) {
    char buf[65536];
    size_t n;
    FILE *in = fopen(src, "rb"), *out;
    struct stat st;
    if (!in || (fstat(fileno(in), &st) == 0 && S_ISDIR(st.st_mode))) {
        if (in)
            fclose(in);
        return fail(c, read_err, "No such file: %s", src);
    }
    if (!(out = fopen(dst, "wb"))) {
        fclose(in);
        return fail(c, SXE_EWRITE, "Cannot write %s", dst);
    }
    int aborted = 0, ok = 1;
    while (!(aborted = c->abort) && (n = fread(buf, 1, sizeof(buf), in)) > 0)
        ok &= fwrite(buf, 1, n, out) == n;
    ok &= !ferror(in);
    fclose(in);
    ok &= fclose(out) == 0;
    if (aborted || !ok) {
        remove(dst);
        c->abort = 0;
        return aborted ? fail(c, SXE_ABORT, "Transfer aborted") : fail(c, SXE_EWRITE, "Cannot write %s", dst);
    }
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL F(SXClient_1localToRemote)(JNIEnv *env, jclass cls, jlong p, jobject o, jstring source,
                                                      jlong up, jobject uo) {
    Client *c = OBJ(Client, p);
    char local[PATHLEN], path[PATHLEN * 3];
    jcopy(env, source, local, sizeof(local));
    if (!remote_path(env, c, OBJ(Uri, up), path, sizeof(path)) || !check_key(env, c, OBJ(Uri, up)))
        return JNI_FALSE;
    char *slash = strrchr(path, '/');
    *slash = 0;
    int made = mkdirs(path);
    *slash = '/';
    if (!made)
        return fail(c, SXE_EWRITE, "Cannot create the folder of %s", path);
    return transfer(c, local, path, SXE_EREAD);
}

JNIEXPORT jboolean JNICALL F(SXClient_1remoteToLocal)(JNIEnv *env, jclass cls, jlong p, jobject o, jlong up, jobject uo,
                                                      jstring dest) {
    Client *c = OBJ(Client, p);
    char local[PATHLEN], path[PATHLEN * 3];
    jcopy(env, dest, local, sizeof(local));
    if (!remote_path(env, c, OBJ(Uri, up), path, sizeof(path)) || !check_key(env, c, OBJ(Uri, up)))
        return JNI_FALSE;
    return transfer(c, path, local, SXE_ECOMM);
}

JNIEXPORT void JNICALL F(SXClient_1setPassword)(JNIEnv *env, jclass cls, jlong p, jobject o, jstring password,
                                                jboolean once) {
    Client *c = OBJ(Client, p);
    jcopy(env, password, c->password, sizeof(c->password));
    c->has_password = 1;
}

/* True only when password is the key of the current, encrypted, volume. */
JNIEXPORT jboolean JNICALL F(SXClient_1checkPassword)(JNIEnv *env, jclass cls, jlong p, jobject o, jstring password) {
    Client *c = OBJ(Client, p);
    char pw[1024], path[PATHLEN * 2], key[1024];
    Uri u;
    memset(&u, 0, sizeof(u));
    snprintf(u.host, sizeof(u.host), "%s", c->host);
    snprintf(u.volume, sizeof(u.volume), "%s", c->volume);
    jcopy(env, password, pw, sizeof(pw));
    if (!volume_path(env, c, &u, ".key", path, sizeof(path)) || !read_line(path, key, sizeof(key)))
        return JNI_FALSE;
    return strcmp(key, pw) == 0;
}

JNIEXPORT void JNICALL F(SXClient_1requestAbortXfer)(JNIEnv *env, jclass cls, jlong p, jobject o) {
    OBJ(Client, p)->abort = 1;
}

/* ---- the file lister ---- */

JNIEXPORT jlong JNICALL F(new_1SXFileLister)(JNIEnv *env, jclass cls, jlong p, jobject o, jlong up, jobject uo,
                                             jboolean recursive) {
    Vec *v = list_files(env, OBJ(Client, p), OBJ(Uri, up), recursive);
    if (!v) {
        throw_sx(env, OBJ(Client, p)->errmsg);
        return 0;
    }
    Lister *l = calloc(1, sizeof(Lister));
    l->vec = v;
    return PTR(l);
}

JNIEXPORT jlong JNICALL F(SXFileLister_1getFileCount)(JNIEnv *env, jclass cls, jlong p, jobject o) {
    return OBJ(Lister, p)->vec->size;
}

JNIEXPORT jlong JNICALL F(SXFileLister_1next)(JNIEnv *env, jclass cls, jlong p, jobject o) {
    Lister *l = OBJ(Lister, p);
    return l->next < l->vec->size ? PTR(l->vec->data + (size_t) l->next++ * sizeof(Entry)) : 0;
}

JNIEXPORT void JNICALL F(delete_1SXFileLister)(JNIEnv *env, jclass cls, jlong p) {
    Lister *l = OBJ(Lister, p);
    free(l->vec->data);
    free(l->vec);
    free(l);
}

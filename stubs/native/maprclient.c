/* Stand-in for the native file client library (com.galvitor.fs.jni.MapRClient): the file system over a local directory. */
#define _GNU_SOURCE
#include <jni.h>
#include <dirent.h>
#include <errno.h>
#include <fcntl.h>
#include <ftw.h>
#include <grp.h>
#include <limits.h>
#include <pwd.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <sys/statvfs.h>
#include <sys/xattr.h>
#include <unistd.h>

/* The directory is the system property maprfs.local.dir, else $MAPRFS_LOCAL_DIR, else /tmp/maprfs.
 * Unmounted volumes live in <dir>.volumes/<name>. No file stays open: a file handle is the path.
 * Java types filled here (public fields, no-argument constructors), all in com.galvitor.fs.jni:
 *   InodeAttributes: int cid, cinum, uniq; long filesize, chunksize, filePtr; boolean compress
 *   JNIFileStatus: String pathStr, authority, owner, group, symlink, compressionName, volName;
 *     long length, chunkSize, modification_time, access_time; boolean isdir, compress;
 *     short block_replication, mode; int cid, cinum, uniq, volLinkAttrType
 *   JNIBlockLocation: String[] names, hosts; long offset, length; int cid, cinum, uniq
 *   JNIFsStatus: long capacity, used, remaining
 *   Page: java.nio.ByteBuffer bbuf; long pageId; int validStart, validLen (page n covers bytes n*8192 ..) */
#define JF(name) Java_com_galvitor_fs_jni_MapRClient_##name
#define PKG "com/galvitor/fs/jni/"
#define PAGE 8192
#define DEFAULT_CHUNK 268435456LL

typedef struct { char root[PATH_MAX]; } Client;
typedef struct { char path[1]; } File;
#define CLIENT ((Client *) (intptr_t) h)

/* ---- helpers ---- */
static void fullPath(Client *c, JNIEnv *env, jstring p, char *out) {
  const char *s = p ? (*env)->GetStringUTFChars(env, p, NULL) : NULL;
  snprintf(out, PATH_MAX, "%s%s%s", c->root, s && s[0] == '/' ? "" : "/", s ? s : "");
  if (s) (*env)->ReleaseStringUTFChars(env, p, s);
  size_t l = strlen(out);
  while (l > 1 && out[l - 1] == '/') out[--l] = 0;
}

static void setErr(JNIEnv *env, jobject err, int e) {
  if (!err) return;
  jfieldID f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, err), "error", "I");
  if (f) (*env)->SetIntField(env, err, f, e);
}

static jobject newObj(JNIEnv *env, const char *cls) {
  jclass c = (*env)->FindClass(env, cls);
  jmethodID m = c ? (*env)->GetMethodID(env, c, "<init>", "()V") : NULL;
  return m ? (*env)->NewObject(env, c, m) : NULL;
}

static void setF(JNIEnv *env, jobject o, const char *name, const char *sig, jlong v, jobject obj) {
  if ((*env)->ExceptionCheck(env)) return;
  jclass c = (*env)->GetObjectClass(env, o);
  jfieldID f = (*env)->GetFieldID(env, c, name, sig);
  if (!f) return;
  switch (sig[0]) {
    case 'I': (*env)->SetIntField(env, o, f, (jint) v); break;
    case 'J': (*env)->SetLongField(env, o, f, v); break;
    case 'S': (*env)->SetShortField(env, o, f, (jshort) v); break;
    case 'Z': (*env)->SetBooleanField(env, o, f, v ? JNI_TRUE : JNI_FALSE); break;
    default: (*env)->SetObjectField(env, o, f, obj);
  }
  (*env)->DeleteLocalRef(env, c);
}

static void setStr(JNIEnv *env, jobject o, const char *name, const char *v) {
  jstring s = v ? (*env)->NewStringUTF(env, v) : NULL;
  setF(env, o, name, "Ljava/lang/String;", 0, s);
  if (s) (*env)->DeleteLocalRef(env, s);
}

static int mkdirsP(const char *path, int mode) {
  char tmp[PATH_MAX];
  snprintf(tmp, sizeof tmp, "%s", path);
  for (char *p = tmp + 1; *p; p++)
    if (*p == '/') { *p = 0; if (mkdir(tmp, 0755) && errno != EEXIST) return errno; *p = '/'; }
  if (mkdir(tmp, mode) && errno != EEXIST) return errno;
  struct stat st;
  return stat(tmp, &st) ? errno : S_ISDIR(st.st_mode) ? 0 : ENOTDIR;
}

static void mkParent(const char *path) {
  char tmp[PATH_MAX];
  snprintf(tmp, sizeof tmp, "%s", path);
  char *s = strrchr(tmp, '/');
  if (s && s != tmp) { *s = 0; mkdirsP(tmp, 0755); }
}

/* File-system attributes kept as extended attributes; a missing one is inherited from the parents. */
static int getX(Client *c, const char *path, const char *name, char *val, int len) {
  char tmp[PATH_MAX];
  snprintf(tmp, sizeof tmp, "%s", path);
  for (;;) {
    ssize_t n = getxattr(tmp, name, val, len - 1);
    if (n >= 0) { val[n] = 0; return 1; }
    char *s = strrchr(tmp, '/');
    if (!s || strlen(tmp) <= strlen(c->root)) return 0;
    *s = 0;
  }
}

static void setX(const char *path, const char *name, const char *val) { setxattr(path, name, val, strlen(val), 0); }

static long long chunkOf(Client *c, const char *path) {
  char v[32];
  return getX(c, path, "user.maprfs.chunksize", v, sizeof v) ? atoll(v) : DEFAULT_CHUNK;
}

static int compressionOf(Client *c, const char *path, char *name, int len) {
  return getX(c, path, "user.maprfs.compression", name, len) && strcmp(name, "off") != 0;
}

static void fid(const struct stat *st, int *cid, int *cinum, int *uniq) {
  *cid = (int) st->st_dev; *cinum = (int) st->st_ino; *uniq = (int) (st->st_ino >> 32);
}

static jobject fileStatus(JNIEnv *env, Client *c, const char *full, const char *pathStr, const char *authority, int doLstat, int *err) {
  struct stat st;
  if ((doLstat ? lstat(full, &st) : stat(full, &st)) != 0) { *err = errno; return NULL; }
  jobject o = newObj(env, PKG "JNIFileStatus");
  if (!o) return NULL;
  char buf[PATH_MAX], comp[64], repl[16];
  int cid, cinum, uniq;
  fid(&st, &cid, &cinum, &uniq);
  setStr(env, o, "pathStr", pathStr);
  setStr(env, o, "authority", authority);
  setF(env, o, "length", "J", S_ISDIR(st.st_mode) ? 0 : st.st_size, NULL);
  setF(env, o, "isdir", "Z", S_ISDIR(st.st_mode), NULL);
  setF(env, o, "block_replication", "S", getX(c, full, "user.maprfs.replication", repl, sizeof repl) ? atoi(repl) : 3, NULL);
  setF(env, o, "chunkSize", "J", chunkOf(c, full), NULL);
  setF(env, o, "modification_time", "J", st.st_mtim.tv_sec * 1000LL + st.st_mtim.tv_nsec / 1000000, NULL);
  setF(env, o, "access_time", "J", st.st_atim.tv_sec * 1000LL + st.st_atim.tv_nsec / 1000000, NULL);
  setF(env, o, "mode", "S", st.st_mode & 07777, NULL);
  struct passwd pw, *pp; struct group gr, *gp; char nb[4096], num[16];
  snprintf(num, sizeof num, "%u", st.st_uid);
  setStr(env, o, "owner", getpwuid_r(st.st_uid, &pw, nb, sizeof nb, &pp) == 0 && pp ? pp->pw_name : num);
  snprintf(num, sizeof num, "%u", st.st_gid);
  setStr(env, o, "group", getgrgid_r(st.st_gid, &gr, nb, sizeof nb, &gp) == 0 && gp ? gp->gr_name : num);
  ssize_t n = S_ISLNK(st.st_mode) ? readlink(full, buf, sizeof buf - 1) : -1;
  if (n >= 0) { buf[n] = 0; setStr(env, o, "symlink", buf); }
  setF(env, o, "cid", "I", cid, NULL); setF(env, o, "cinum", "I", cinum, NULL); setF(env, o, "uniq", "I", uniq, NULL);
  int on = compressionOf(c, full, comp, sizeof comp);
  setF(env, o, "compress", "Z", on, NULL);
  if (on) setStr(env, o, "compressionName", comp);
  if ((n = getxattr(full, "user.maprfs.volume", buf, sizeof buf - 1)) > 0) { buf[n] = 0; setStr(env, o, "volName", buf); }
  return o;
}

/* ---- client ---- */
JNIEXPORT jint JNICALL JF(init)(JNIEnv *env, jclass cl, jint a, jstring b, jboolean c, jboolean d, jint e, jobject user,
                                jint f, jint g, jint h, jint i, jint j) {
  struct passwd pw, *pp; char buf[4096];
  if (user && getpwuid_r(geteuid(), &pw, buf, sizeof buf, &pp) == 0 && pp) setStr(env, user, "username", pp->pw_name);
  return 0;
}

JNIEXPORT jint JNICALL JF(initSpoofedUser)(JNIEnv *env, jclass cl, jstring u, jint uid, jstring g, jint gid) { return 0; }
JNIEXPORT void JNICALL JF(cleanup)(JNIEnv *env, jclass cl) {}

JNIEXPORT jlong JNICALL JF(OpenClient)(JNIEnv *env, jobject self, jstring cluster, jlongArray ips, jstring auth, jboolean reset) {
  Client *c = calloc(1, sizeof *c);
  jclass sys = (*env)->FindClass(env, "java/lang/System");
  jmethodID gp = (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
  jstring key = (*env)->NewStringUTF(env, "maprfs.local.dir");
  jstring v = (*env)->CallStaticObjectMethod(env, sys, gp, key);
  const char *dir = v ? (*env)->GetStringUTFChars(env, v, NULL) : getenv("MAPRFS_LOCAL_DIR");
  snprintf(c->root, sizeof c->root, "%s", dir ? dir : "/tmp/maprfs");
  if (v) (*env)->ReleaseStringUTFChars(env, v, dir);
  size_t l = strlen(c->root);
  while (l > 1 && c->root[l - 1] == '/') c->root[--l] = 0;
  if (mkdirsP(c->root, 0755)) { free(c); return 0; }
  return (jlong) (intptr_t) c;
}

JNIEXPORT void JNICALL JF(CloseClient)(JNIEnv *env, jobject self, jlong h) { free(CLIENT); }

/* The ZooKeeper servers of the cluster, from $MAPR_HOME/conf/cldb.conf (cldb.zookeeper.servers). */
JNIEXPORT jstring JNICALL JF(getZkConnectString)(JNIEnv *env, jclass cl, jlong h, jboolean useHostName) {
  char path[PATH_MAX], line[4096];
  const char *home = getenv("MAPR_HOME");
  snprintf(path, sizeof path, "%s/conf/cldb.conf", home ? home : "/opt/mapr");
  FILE *f = fopen(path, "r");
  jstring r = NULL;
  while (f && !r && fgets(line, sizeof line, f)) {
    char *p = line + strspn(line, " \t");
    if (strncmp(p, "cldb.zookeeper.servers", 22) != 0) continue;
    p += 22 + strspn(p + 22, " \t");
    if (*p != '=') continue;
    p++;
    p[strcspn(p, "\r\n")] = 0;
    r = (*env)->NewStringUTF(env, p + strspn(p, " \t"));
  }
  if (f) fclose(f);
  return r;
}

JNIEXPORT jobject JNICALL JF(getStatus)(JNIEnv *env, jobject self, jlong h) {
  struct statvfs s;
  jobject o = newObj(env, PKG "JNIFsStatus");
  if (!o || statvfs(CLIENT->root, &s)) return o;
  setF(env, o, "capacity", "J", (jlong) s.f_blocks * s.f_frsize, NULL);
  setF(env, o, "used", "J", (jlong) (s.f_blocks - s.f_bfree) * s.f_frsize, NULL);
  setF(env, o, "remaining", "J", (jlong) s.f_bavail * s.f_frsize, NULL);
  return o;
}

/* ---- name space ---- */
static jlong newFile(const char *full) {
  File *f = malloc(sizeof *f + strlen(full));
  strcpy(f->path, full);
  return (jlong) (intptr_t) f;
}

JNIEXPORT jlong JNICALL JF(create)(JNIEnv *env, jobject self, jlong h, jstring name, jint mask, jint mode, jboolean overwrite,
                                   jshort repl, jlong chunk, jobject err) {
  char full[PATH_MAX], v[32];
  fullPath(CLIENT, env, name, full);
  mkParent(full);
  int fd = open(full, O_WRONLY | O_CREAT | O_TRUNC | (overwrite ? 0 : O_EXCL), mode & 07777);
  if (fd < 0) { setErr(env, err, errno); return 0; }
  close(fd);
  if (mask & 0x80) { snprintf(v, sizeof v, "%lld", (long long) chunk); setX(full, "user.maprfs.chunksize", v); }
  if (repl > 0) { snprintf(v, sizeof v, "%d", repl); setX(full, "user.maprfs.replication", v); }
  return newFile(full);
}

static void fillInode(JNIEnv *env, Client *c, jobject o, const char *full, const struct stat *st) {
  int cid, cinum, uniq; char comp[64];
  fid(st, &cid, &cinum, &uniq);
  setF(env, o, "cid", "I", cid, NULL); setF(env, o, "cinum", "I", cinum, NULL); setF(env, o, "uniq", "I", uniq, NULL);
  setF(env, o, "filesize", "J", st->st_size, NULL);
  setF(env, o, "chunksize", "J", chunkOf(c, full), NULL);
  setF(env, o, "compress", "Z", compressionOf(c, full, comp, sizeof comp), NULL);
}

/* mode 0 opens for reading, 1 for appending. */
JNIEXPORT jobject JNICALL JF(open)(JNIEnv *env, jobject self, jlong h, jstring name, jint mode, jobject err) {
  char full[PATH_MAX]; struct stat st;
  fullPath(CLIENT, env, name, full);
  int e = stat(full, &st) ? errno : S_ISDIR(st.st_mode) ? EISDIR : access(full, mode ? W_OK : R_OK) ? errno : 0;
  if (e) { setErr(env, err, e); return NULL; }
  jobject o = newObj(env, PKG "InodeAttributes");
  if (!o) return NULL;
  fillInode(env, CLIENT, o, full, &st);
  setF(env, o, "filePtr", "J", newFile(full), NULL);
  return o;
}

static int rmOne(const char *p, const struct stat *st, int flag, struct FTW *ftw) { return remove(p) ? errno : 0; }

JNIEXPORT jint JNICALL JF(remove)(JNIEnv *env, jobject self, jlong h, jstring name, jboolean recursive, jobject err) {
  char full[PATH_MAX]; struct stat st;
  fullPath(CLIENT, env, name, full);
  int e = lstat(full, &st) ? errno : !S_ISDIR(st.st_mode) ? (unlink(full) ? errno : 0)
        : recursive ? nftw(full, rmOne, 64, FTW_DEPTH | FTW_PHYS) : (rmdir(full) ? errno : 0);
  setErr(env, err, e);
  return e;
}

JNIEXPORT jobject JNICALL JF(getattr)(JNIEnv *env, jobject self, jlong h, jstring name, jboolean doLstat, jstring authority, jobject err) {
  char full[PATH_MAX]; int e = 0;
  fullPath(CLIENT, env, name, full);
  const char *p = name ? (*env)->GetStringUTFChars(env, name, NULL) : NULL;
  const char *a = authority ? (*env)->GetStringUTFChars(env, authority, NULL) : NULL;
  jobject o = fileStatus(env, CLIENT, full, p ? p : "/", a, doLstat, &e);
  if (p) (*env)->ReleaseStringUTFChars(env, name, p);
  if (a) (*env)->ReleaseStringUTFChars(env, authority, a);
  if (e) setErr(env, err, e);
  return o;
}

/* mask bits: 1 user, 2 group, 4 mtime, 8 atime (ms), 16 mode, 32 replication, 64 compression on/off,
 * 128 chunk size, 512 compression name. */
JNIEXPORT jint JNICALL JF(setattr)(JNIEnv *env, jobject self, jlong h, jstring name, jint mask, jstring user, jstring group,
                                   jlong mtime, jlong atime, jint mode, jshort repl, jboolean compress, jstring compName,
                                   jlong chunk, jobject err) {
  char full[PATH_MAX], v[64]; struct stat st; int e = 0;
  fullPath(CLIENT, env, name, full);
  if (lstat(full, &st)) e = errno;
  if (!e && (mask & 3)) {
    uid_t uid = -1; gid_t gid = -1; char nb[4096];
    const char *u = (mask & 1) && user ? (*env)->GetStringUTFChars(env, user, NULL) : NULL;
    const char *g = (mask & 2) && group ? (*env)->GetStringUTFChars(env, group, NULL) : NULL;
    struct passwd pw, *pp; struct group gr, *gp;
    if (u) { if (getpwnam_r(u, &pw, nb, sizeof nb, &pp) == 0 && pp) uid = pp->pw_uid; else e = EINVAL; }
    if (g) { if (getgrnam_r(g, &gr, nb, sizeof nb, &gp) == 0 && gp) gid = gp->gr_gid; else e = EINVAL; }
    if (!e && lchown(full, uid, gid)) e = errno;
    if (u) (*env)->ReleaseStringUTFChars(env, user, u);
    if (g) (*env)->ReleaseStringUTFChars(env, group, g);
  }
  if (!e && (mask & 12)) {
    struct timespec ts[2] = { { atime / 1000, (atime % 1000) * 1000000 }, { mtime / 1000, (mtime % 1000) * 1000000 } };
    if (!(mask & 8)) ts[0].tv_nsec = UTIME_OMIT;
    if (!(mask & 4)) ts[1].tv_nsec = UTIME_OMIT;
    if (utimensat(AT_FDCWD, full, ts, AT_SYMLINK_NOFOLLOW)) e = errno;
  }
  if (!e && (mask & 16) && chmod(full, mode & 07777)) e = errno;
  if (!e && (mask & 32)) { snprintf(v, sizeof v, "%d", repl); setX(full, "user.maprfs.replication", v); }
  if (!e && (mask & 128)) { snprintf(v, sizeof v, "%lld", (long long) chunk); setX(full, "user.maprfs.chunksize", v); }
  if (!e && (mask & (64 | 512))) {
    const char *cn = (mask & 512) && compName ? (*env)->GetStringUTFChars(env, compName, NULL) : NULL;
    char cur[64];
    if (!compress) setX(full, "user.maprfs.compression", "off");
    else setX(full, "user.maprfs.compression", cn ? cn : compressionOf(CLIENT, full, cur, sizeof cur) ? cur : "lz4");
    if (cn) (*env)->ReleaseStringUTFChars(env, compName, cn);
  }
  setErr(env, err, e);
  return e;
}

/* mask 128 sets the chunk size, 64 the compression (compress on or off). */
JNIEXPORT jint JNICALL JF(mkdirs)(JNIEnv *env, jobject self, jlong h, jstring name, jint mask, jint mode, jboolean compress,
                                  jlong chunk, jobject err, jboolean needFid) {
  char full[PATH_MAX], v[32];
  fullPath(CLIENT, env, name, full);
  int e = mkdirsP(full, mode & 07777);
  if (!e && (mask & 128)) { snprintf(v, sizeof v, "%lld", (long long) chunk); setX(full, "user.maprfs.chunksize", v); }
  if (!e && (mask & 64)) setX(full, "user.maprfs.compression", compress ? "lz4" : "off");
  setErr(env, err, e);
  return e;
}

/* Renaming onto an existing directory moves the source into it. */
JNIEXPORT jint JNICALL JF(rename)(JNIEnv *env, jobject self, jlong h, jstring src, jstring dst, jobject err) {
  char from[PATH_MAX], to[PATH_MAX]; struct stat st;
  fullPath(CLIENT, env, src, from);
  fullPath(CLIENT, env, dst, to);
  if (stat(to, &st) == 0 && S_ISDIR(st.st_mode) && strcmp(from, to) != 0) {
    size_t l = strlen(to);
    snprintf(to + l, sizeof to - l, "/%s", strrchr(from, '/') + 1);
  }
  int e = access(from, F_OK) ? errno : rename(from, to) ? errno : 0;
  setErr(env, err, e);
  return e;
}

JNIEXPORT jobjectArray JNICALL JF(readdirplus)(JNIEnv *env, jobject self, jlong h, jstring name, jboolean a, jboolean b,
                                               jboolean c, jstring authority, jobject err) {
  char full[PATH_MAX], child[PATH_MAX], cpath[PATH_MAX]; int e = 0;
  fullPath(CLIENT, env, name, full);
  const char *p = name ? (*env)->GetStringUTFChars(env, name, NULL) : NULL;
  const char *au = authority ? (*env)->GetStringUTFChars(env, authority, NULL) : NULL;
  jclass cls = (*env)->FindClass(env, PKG "JNIFileStatus");
  jobjectArray r = NULL;
  struct stat st;
  if (cls && stat(full, &st) == 0 && !S_ISDIR(st.st_mode)) {
    jobject o = fileStatus(env, CLIENT, full, p ? p : "/", au, 0, &e);
    if (o) { r = (*env)->NewObjectArray(env, 1, cls, o); }
  } else if (cls) {
    struct dirent **list;
    int n = scandir(full, &list, NULL, alphasort), k = 0;
    if (n < 0) e = errno;
    else {
      r = (*env)->NewObjectArray(env, n, cls, NULL);
      for (int i = 0; i < n; i++) {
        const char *d = list[i]->d_name;
        if (strcmp(d, ".") && strcmp(d, "..") && r) {
          snprintf(child, sizeof child, "%s/%s", full, d);
          snprintf(cpath, sizeof cpath, "%s/%s", p && strcmp(p, "/") ? p : "", d);
          int ce = 0;
          jobject o = fileStatus(env, CLIENT, child, cpath, au, 1, &ce);
          if (o) { (*env)->SetObjectArrayElement(env, r, k++, o); (*env)->DeleteLocalRef(env, o); }
        }
        free(list[i]);
      }
      free(list);
      if (r && k < n) {
        jobjectArray t = (*env)->NewObjectArray(env, k, cls, NULL);
        for (int i = 0; i < k && t; i++) (*env)->SetObjectArrayElement(env, t, i, (*env)->GetObjectArrayElement(env, r, i));
        r = t;
      }
    }
  }
  if (p) (*env)->ReleaseStringUTFChars(env, name, p);
  if (au) (*env)->ReleaseStringUTFChars(env, authority, au);
  if (e) setErr(env, err, e);
  return r;
}

/* One location per chunk of the file within [start, start+len), all on this host. */
JNIEXPORT jobjectArray JNICALL JF(getBlockInfo)(JNIEnv *env, jobject self, jlong h, jstring name, jlong start, jlong len,
                                                jboolean a, jboolean b, jobject err) {
  char full[PATH_MAX], host[256] = "localhost"; struct stat st;
  fullPath(CLIENT, env, name, full);
  if (stat(full, &st)) { setErr(env, err, errno); return NULL; }
  gethostname(host, sizeof host - 1);
  long long chunk = chunkOf(CLIENT, full), end = start + len < st.st_size ? start + len : st.st_size;
  long long first = start / chunk, n = end > start ? (end - 1) / chunk - first + 1 : 0;
  jclass cls = (*env)->FindClass(env, PKG "JNIBlockLocation"), sc = (*env)->FindClass(env, "java/lang/String");
  jobjectArray r = cls ? (*env)->NewObjectArray(env, (jsize) n, cls, NULL) : NULL;
  int cid, cinum, uniq;
  fid(&st, &cid, &cinum, &uniq);
  for (long long i = 0; i < n && r; i++) {
    jobject o = newObj(env, PKG "JNIBlockLocation");
    if (!o) return NULL;
    long long off = (first + i) * chunk, l = off + chunk < st.st_size ? chunk : st.st_size - off;
    jobjectArray names = (*env)->NewObjectArray(env, 1, sc, (*env)->NewStringUTF(env, "127.0.0.1"));
    jobjectArray hosts = (*env)->NewObjectArray(env, 1, sc, (*env)->NewStringUTF(env, host));
    setF(env, o, "names", "[Ljava/lang/String;", 0, names);
    setF(env, o, "hosts", "[Ljava/lang/String;", 0, hosts);
    setF(env, o, "offset", "J", off, NULL); setF(env, o, "length", "J", l, NULL);
    setF(env, o, "cid", "I", cid, NULL); setF(env, o, "cinum", "I", cinum, NULL); setF(env, o, "uniq", "I", uniq, NULL);
    (*env)->SetObjectArrayElement(env, r, (jsize) i, o);
    (*env)->DeleteLocalRef(env, o); (*env)->DeleteLocalRef(env, names); (*env)->DeleteLocalRef(env, hosts);
  }
  return r;
}

JNIEXPORT void JNICALL JF(createSymlink)(JNIEnv *env, jobject self, jlong h, jstring target, jstring link, jobject err) {
  char full[PATH_MAX];
  fullPath(CLIENT, env, link, full);
  const char *t = (*env)->GetStringUTFChars(env, target, NULL);
  mkParent(full);
  setErr(env, err, symlink(t, full) ? errno : 0);
  (*env)->ReleaseStringUTFChars(env, target, t);
}

JNIEXPORT jstring JNICALL JF(readlink)(JNIEnv *env, jobject self, jlong h, jstring name, jobject err) {
  char full[PATH_MAX], buf[PATH_MAX];
  fullPath(CLIENT, env, name, full);
  ssize_t n = readlink(full, buf, sizeof buf - 1);
  if (n < 0) { setErr(env, err, errno); return NULL; }
  buf[n] = 0;
  return (*env)->NewStringUTF(env, buf);
}

/* ---- volumes: a mounted volume is its directory moved to the mount path ---- */
static void volStore(Client *c, JNIEnv *env, jstring vol, char *out) {
  const char *v = (*env)->GetStringUTFChars(env, vol, NULL);
  snprintf(out, PATH_MAX, "%s.volumes/%s", c->root, v);
  (*env)->ReleaseStringUTFChars(env, vol, v);
}

JNIEXPORT jint JNICALL JF(mountVolume)(JNIEnv *env, jobject self, jlong h, jstring vol, jstring mountPath, jstring user) {
  char store[PATH_MAX], mnt[PATH_MAX]; struct stat st;
  if (!vol || !mountPath) return EINVAL;
  volStore(CLIENT, env, vol, store);
  fullPath(CLIENT, env, mountPath, mnt);
  if (lstat(mnt, &st) == 0) return EEXIST;
  if (stat(store, &st) != 0) {
    int e = mkdirsP(store, 0755);
    if (e) return e;
    setX(store, "user.maprfs.volume", strrchr(store, '/') + 1);
  }
  mkParent(mnt);
  return rename(store, mnt) ? errno : 0;
}

JNIEXPORT jint JNICALL JF(unmountVolume)(JNIEnv *env, jobject self, jlong h, jstring vol, jstring mountPath, jstring user,
                                         jint cid, jint cinum, jint uniq) {
  char store[PATH_MAX], mnt[PATH_MAX], name[256]; struct stat st;
  if (!mountPath) return EINVAL;
  fullPath(CLIENT, env, mountPath, mnt);
  ssize_t n = getxattr(mnt, "user.maprfs.volume", name, sizeof name - 1);
  if (stat(mnt, &st) != 0) return errno;
  if (!S_ISDIR(st.st_mode)) return ENOTDIR;
  if (vol) volStore(CLIENT, env, vol, store);
  else if (n > 0) { name[n] = 0; snprintf(store, sizeof store, "%s.volumes/%s", CLIENT->root, name); }
  else return EINVAL;
  mkParent(store);
  if (stat(store, &st) == 0) return EEXIST;
  return rename(mnt, store) ? errno : 0;
}

/* ---- data: pages read and written by opening the file for each call ---- */
#define FILEP ((File *) (intptr_t) fp)

static unsigned char *pageBuf(JNIEnv *env, jobject page, jobject *bb, jbyteArray *arr, jint *cap) {
  jclass pc = (*env)->GetObjectClass(env, page);
  *bb = (*env)->GetObjectField(env, page, (*env)->GetFieldID(env, pc, "bbuf", "Ljava/nio/ByteBuffer;"));
  *arr = NULL;
  if (!*bb) return NULL;
  unsigned char *p = (*env)->GetDirectBufferAddress(env, *bb);
  jclass bc = (*env)->FindClass(env, "java/nio/ByteBuffer");
  *cap = (*env)->CallIntMethod(env, *bb, (*env)->GetMethodID(env, bc, "capacity", "()I"));
  if (p) return p;
  *arr = (*env)->CallObjectMethod(env, *bb, (*env)->GetMethodID(env, bc, "array", "()[B"));
  jint off = (*env)->CallIntMethod(env, *bb, (*env)->GetMethodID(env, bc, "arrayOffset", "()I"));
  return *arr ? (unsigned char *) (*env)->GetByteArrayElements(env, *arr, NULL) + off : NULL;
}

static void pageDone(JNIEnv *env, jbyteArray arr, unsigned char *p, jobject bb, int mode) {
  if (arr) {
    jclass bc = (*env)->FindClass(env, "java/nio/ByteBuffer");
    jint off = (*env)->CallIntMethod(env, bb, (*env)->GetMethodID(env, bc, "arrayOffset", "()I"));
    (*env)->ReleaseByteArrayElements(env, arr, (jbyte *) (p - off), mode);
  }
}

static jlong pageId(JNIEnv *env, jobject page) {
  return (*env)->GetLongField(env, page, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, page), "pageId", "J"));
}

/* Each page is filled from its own offset: validStart 0, validLen the bytes there. Returns the bytes read or -errno. */
JNIEXPORT jint JNICALL JF(readRPC)(JNIEnv *env, jclass cl, jlong h, jlong fp, jobjectArray pages, jobject sfid, jint total,
                                   jint offset, jint ctx, jlongArray mtimeNs, jstring user, jobject err, jobject info) {
  int fd = open(FILEP->path, O_RDONLY), sum = 0;
  if (fd < 0) { setErr(env, err, errno); return -errno; }
  jsize n = pages ? (*env)->GetArrayLength(env, pages) : 0;
  for (jsize i = 0; i < n; i++) {
    jobject pg = (*env)->GetObjectArrayElement(env, pages, i), bb; jbyteArray arr; jint cap = 0;
    if (!pg) continue;
    unsigned char *p = pageBuf(env, pg, &bb, &arr, &cap);
    ssize_t r = p ? pread(fd, p, cap < PAGE ? cap : PAGE, pageId(env, pg) * PAGE) : 0;
    if (r < 0) r = 0;
    pageDone(env, arr, p, bb, 0);
    setF(env, pg, "validStart", "I", 0, NULL);
    setF(env, pg, "validLen", "I", r, NULL);
    sum += r;
    (*env)->DeleteLocalRef(env, pg);
  }
  struct stat st;
  if (fstat(fd, &st) == 0) {
    if (info) fillInode(env, CLIENT, info, FILEP->path, &st);
    if (mtimeNs && (*env)->GetArrayLength(env, mtimeNs) > 0) {
      jlong t = st.st_mtim.tv_sec * 1000000000LL + st.st_mtim.tv_nsec;
      (*env)->SetLongArrayRegion(env, mtimeNs, 0, 1, &t);
    }
  }
  close(fd);
  return sum;
}

/* Writes the valid bytes of each page at its offset. Returns the bytes written or -errno. */
JNIEXPORT jint JNICALL JF(writeRPC)(JNIEnv *env, jclass cl, jlong h, jlong fp, jobjectArray pages, jlong len, jboolean sync) {
  int fd = open(FILEP->path, O_WRONLY), sum = 0, e = 0;
  if (fd < 0) return -errno;
  jsize n = pages ? (*env)->GetArrayLength(env, pages) : 0;
  for (jsize i = 0; i < n && !e; i++) {
    jobject pg = (*env)->GetObjectArrayElement(env, pages, i), bb; jbyteArray arr; jint cap = 0;
    if (!pg) continue;
    jclass pc = (*env)->GetObjectClass(env, pg);
    jint vs = (*env)->GetIntField(env, pg, (*env)->GetFieldID(env, pc, "validStart", "I"));
    jint vl = (*env)->GetIntField(env, pg, (*env)->GetFieldID(env, pc, "validLen", "I"));
    unsigned char *p = vl > 0 ? pageBuf(env, pg, &bb, &arr, &cap) : NULL;
    if (p && vs >= 0 && vs + vl <= cap) {
      if (pwrite(fd, p + vs, vl, pageId(env, pg) * PAGE + vs) != vl) e = errno ? errno : EIO;
      else sum += vl;
    }
    if (p) pageDone(env, arr, p, bb, JNI_ABORT);
    (*env)->DeleteLocalRef(env, pc); (*env)->DeleteLocalRef(env, pg);
  }
  if (!e && sync && fsync(fd)) e = errno;
  close(fd);
  return e ? -e : sum;
}

JNIEXPORT jlong JNICALL JF(getAttrs)(JNIEnv *env, jclass cl, jlong h, jlong fp, jobject info) {
  struct stat st;
  if (stat(FILEP->path, &st)) return -errno;
  if (info) fillInode(env, CLIENT, info, FILEP->path, &st);
  return st.st_size;
}

JNIEXPORT jint JNICALL JF(flushJniBuffers)(JNIEnv *env, jclass cl, jlong h, jlong fp, jlong flags) {
  int fd = open(FILEP->path, O_WRONLY);
  if (fd < 0) return errno;
  int e = fsync(fd) ? errno : 0;
  close(fd);
  return e;
}

JNIEXPORT jint JNICALL JF(adviseFile)(JNIEnv *env, jclass cl, jlong h, jlong fp, jint advice, jlong off, jlong len) {
  int fd = open(FILEP->path, O_RDONLY);
  if (fd < 0) return errno;
  int a = advice == 0 ? POSIX_FADV_DONTNEED : advice == 1 ? POSIX_FADV_RANDOM : POSIX_FADV_SEQUENTIAL;
  int e = posix_fadvise(fd, off, len, a);
  close(fd);
  return e;
}

JNIEXPORT jint JNICALL JF(closeFile)(JNIEnv *env, jclass cl, jlong h, jlong fp) { free(FILEP); return 0; }

/* Every block is served by this host (127.0.0.1 as a number). */
JNIEXPORT jlongArray JNICALL JF(getFidServers)(JNIEnv *env, jclass cl, jlong h, jint n) {
  jlongArray r = (*env)->NewLongArray(env, n > 0 ? n : 0);
  for (jint i = 0; i < n && r; i++) { jlong ip = 0x7f000001; (*env)->SetLongArrayRegion(env, r, i, 1, &ip); }
  return r;
}

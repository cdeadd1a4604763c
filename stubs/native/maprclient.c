/* Stand-in for the native file client library (com.galvitor.fs.jni.MapRClient): the file system over a local directory. */
#define _GNU_SOURCE
#include <jni.h>
#include <dirent.h>
#include <errno.h>
#include <fcntl.h>
#include <ftw.h>
#include <grp.h>
#include <limits.h>
#include <netdb.h>
#include <pwd.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <arpa/inet.h>
#include <sys/socket.h>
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
#define TABLE_X "user.maprfs.table"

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

/* A table is a directory marked by the attribute TABLE_X (see the table section below). */
static int isTableDir(const char *path) {
  char v[8];
  return getxattr(path, TABLE_X, v, sizeof v) >= 0;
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
  int table = S_ISDIR(st.st_mode) && isTableDir(full);
  setF(env, o, "length", "J", S_ISDIR(st.st_mode) ? 0 : st.st_size, NULL);
  setF(env, o, "isdir", "Z", S_ISDIR(st.st_mode) && !table, NULL);
  setF(env, o, "isTable", "Z", table, NULL);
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
  if (n > 0 && lstat(full, &st) == 0 && S_ISLNK(st.st_mode)) setF(env, o, "volLinkAttrType", "I", 1, NULL);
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

static int inSnapshot(Client *c, const char *full);

JNIEXPORT jlong JNICALL JF(create)(JNIEnv *env, jobject self, jlong h, jstring name, jint mask, jint mode, jboolean overwrite,
                                   jshort repl, jlong chunk, jobject err) {
  char full[PATH_MAX], v[32];
  fullPath(CLIENT, env, name, full);
  if (inSnapshot(CLIENT, full)) { setErr(env, err, EROFS); return 0; }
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
  int e = stat(full, &st) ? errno : S_ISDIR(st.st_mode) ? EISDIR : mode && inSnapshot(CLIENT, full) ? EROFS
        : access(full, mode ? W_OK : R_OK) ? errno : 0;
  if (e) { setErr(env, err, e); return NULL; }
  jobject o = newObj(env, PKG "InodeAttributes");
  if (!o) return NULL;
  fillInode(env, CLIENT, o, full, &st);
  setF(env, o, "filePtr", "J", newFile(full), NULL);
  return o;
}

static int rmOne(const char *p, const struct stat *st, int flag, struct FTW *ftw) { return remove(p) ? errno : 0; }

/* A deleted table takes its index tables with it: the tables ".TABLE.INDEX" beside it (MapRHTable.indexTablePath). */
static void rmIndexTables(const char *full) {
  char dir[PATH_MAX], pre[NAME_MAX + 3], p[PATH_MAX];
  const char *base = strrchr(full, '/');
  snprintf(dir, sizeof dir, "%.*s", (int) (base - full), full);
  snprintf(pre, sizeof pre, ".%s.", base + 1);
  DIR *d = opendir(dir[0] ? dir : "/");
  for (struct dirent *de; d && (de = readdir(d));) {
    snprintf(p, sizeof p, "%s/%s", dir, de->d_name);
    if (!strncmp(de->d_name, pre, strlen(pre)) && !strchr(de->d_name + strlen(pre), '.') && isTableDir(p)) {
      nftw(p, rmOne, 64, FTW_DEPTH | FTW_PHYS);
    }
  }
  if (d) closedir(d);
}

JNIEXPORT jint JNICALL JF(remove)(JNIEnv *env, jobject self, jlong h, jstring name, jboolean recursive, jobject err) {
  char full[PATH_MAX]; struct stat st;
  fullPath(CLIENT, env, name, full);
  int table = isTableDir(full);
  int e = lstat(full, &st) ? errno : inSnapshot(CLIENT, full) ? EROFS
        : !S_ISDIR(st.st_mode) ? (unlink(full) ? errno : 0)
        : recursive || table ? nftw(full, rmOne, 64, FTW_DEPTH | FTW_PHYS) : (rmdir(full) ? errno : 0);
  if (!e && table && S_ISDIR(st.st_mode)) rmIndexTables(full);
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
  else if (inSnapshot(CLIENT, full)) e = EROFS;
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
  int e = inSnapshot(CLIENT, full) ? EROFS : mkdirsP(full, mode & 07777);
  if (!e && (mask & 128)) { snprintf(v, sizeof v, "%lld", (long long) chunk); setX(full, "user.maprfs.chunksize", v); }
  if (!e && (mask & 64)) setX(full, "user.maprfs.compression", compress ? "lz4" : "off");
  struct stat st;
  if (!e && needFid && err && stat(full, &st) == 0) {   /* the new directory's fid, as cid.cinum.uniq */
    int cid, cinum, uniq; char f[48];
    fid(&st, &cid, &cinum, &uniq);
    snprintf(f, sizeof f, "%u.%u.%u", (unsigned) cid, (unsigned) cinum, (unsigned) uniq);
    setStr(env, err, "fid", f);
  }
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
  int e = access(from, F_OK) ? errno : inSnapshot(CLIENT, from) || inSnapshot(CLIENT, to) ? EROFS
        : rename(from, to) ? errno : 0;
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
  if (cls && stat(full, &st) == 0 && (!S_ISDIR(st.st_mode) || isTableDir(full))) {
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
  int ro = inSnapshot(CLIENT, full);
  if (!ro) mkParent(full);
  setErr(env, err, ro ? EROFS : symlink(t, full) ? errno : 0);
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
/* EINVAL for a name that names no volume: empty, "." or "..", or holding '/'. */
static int volStore(Client *c, JNIEnv *env, jstring vol, char *out) {
  const char *v = (*env)->GetStringUTFChars(env, vol, NULL);
  int bad = !*v || !strcmp(v, ".") || !strcmp(v, "..") || strchr(v, '/');
  snprintf(out, PATH_MAX, "%s.volumes/%s", c->root, v);
  (*env)->ReleaseStringUTFChars(env, vol, v);
  return bad ? EINVAL : 0;
}

JNIEXPORT jint JNICALL JF(mountVolume)(JNIEnv *env, jobject self, jlong h, jstring vol, jstring mountPath, jstring user) {
  char store[PATH_MAX], mnt[PATH_MAX]; struct stat st;
  if (!vol || !mountPath || volStore(CLIENT, env, vol, store)) return EINVAL;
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

static __thread struct { const char *name; char path[PATH_MAX]; } volSeek;

static int volOne(const char *p, const struct stat *st, int flag, struct FTW *ftw) {
  char v[256];
  ssize_t n = flag == FTW_D ? getxattr(p, "user.maprfs.volume", v, sizeof v - 1) : -1;
  if (n < 0 || (size_t) n != strlen(volSeek.name) || memcmp(v, volSeek.name, n)) return FTW_CONTINUE;
  snprintf(volSeek.path, sizeof volSeek.path, "%s", p);
  return FTW_STOP;
}

/* The volume's directory: its store while unmounted, else the directory marked with its name; ENOENT when none, EINVAL
 * for a name that names no volume. */
static int volDir(Client *c, JNIEnv *env, jstring vol, char *out) {
  struct stat st;
  if (volStore(c, env, vol, out)) return EINVAL;
  if (stat(out, &st) == 0) return 0;
  volSeek.name = strrchr(out, '/') + 1;
  if (nftw(c->root, volOne, 64, FTW_PHYS | FTW_ACTIONRETVAL) != FTW_STOP) return ENOENT;
  snprintf(out, PATH_MAX, "%s", volSeek.path);
  return 0;
}

/* A volume link is a symlink to the volume's directory (as it is when the link is made); fileStatus reports a
 * symlink leading to a volume's directory with volLinkAttrType 1. */
JNIEXPORT jint JNICALL JF(createVolLink)(JNIEnv *env, jobject self, jlong h, jstring vol, jstring volLink, jboolean readOnly,
                                         jboolean followLinks) {
  char dir[PATH_MAX], link[PATH_MAX];
  if (!vol || !volLink) return EINVAL;
  int e = volDir(CLIENT, env, vol, dir);
  if (e) return e;
  fullPath(CLIENT, env, volLink, link);
  return symlink(dir, link) ? errno : 0;
}

JNIEXPORT jint JNICALL JF(deleteVolLink)(JNIEnv *env, jobject self, jlong h, jstring volLink) {
  char link[PATH_MAX]; struct stat st;
  fullPath(CLIENT, env, volLink, link);
  return lstat(link, &st) ? errno : !S_ISLNK(st.st_mode) ? EINVAL : unlink(link) ? errno : 0;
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

/* ---- snapshots: <volume>/.snapshot/<name>, a copy of the volume's tree as it was; SNAP_X marks .snapshot, and
 * nothing at or below it is changed through the client (see inSnapshot) ---- */
#define SNAP_X "user.maprfs.snapshot"
static unsigned char *readAll(const char *path, size_t *n);
static int writeAll(const char *path, const void *p, size_t n);
static int inSnapshot(Client *c, const char *full) { char v[8]; return getX(c, full, SNAP_X, v, sizeof v); }

static void copyX(const char *src, const char *dst) {
  char names[65536], v[65536];
  ssize_t n = llistxattr(src, names, sizeof names), l;
  for (char *s = names; n > 0 && s < names + n; s += strlen(s) + 1)
    if ((l = lgetxattr(src, s, v, sizeof v)) >= 0) lsetxattr(dst, s, v, l, 0);
}

/* src copied to dst with modes, owners, times and attributes; the volume's own .snapshot and the volumes mounted
 * inside it are no part of it. */
static int copyTree(const char *src, const char *dst, int top) {
  char a[PATH_MAX], b[PATH_MAX]; struct stat st; int e = 0; size_t n;
  if (lstat(src, &st)) return errno;
  if (!top && S_ISDIR(st.st_mode) && getxattr(src, "user.maprfs.volume", NULL, 0) >= 0) return 0;
  if (S_ISLNK(st.st_mode)) {
    ssize_t l = readlink(src, a, sizeof a - 1);
    if (l < 0 || (a[l] = 0, symlink(a, dst))) return errno;
  } else if (S_ISDIR(st.st_mode)) {
    DIR *d = mkdir(dst, 0700) ? NULL : opendir(src);
    if (!d) return errno;
    for (struct dirent *de; !e && (de = readdir(d));) {
      if (!strcmp(de->d_name, ".") || !strcmp(de->d_name, "..") || (top && !strcmp(de->d_name, ".snapshot"))) continue;
      snprintf(a, sizeof a, "%s/%s", src, de->d_name);
      snprintf(b, sizeof b, "%s/%s", dst, de->d_name);
      e = copyTree(a, b, 0);
    }
    closedir(d);
  } else {
    unsigned char *p = readAll(src, &n);
    e = p ? writeAll(dst, p, n) : errno;
    free(p);
  }
  if (e) return e;
  copyX(src, dst);
  if (top) removexattr(dst, "user.maprfs.volume");
  if (lchown(dst, st.st_uid, st.st_gid)) {}
  if (!S_ISLNK(st.st_mode)) chmod(dst, st.st_mode & 07777);
  struct timespec ts[2] = { st.st_atim, st.st_mtim };
  utimensat(AT_FDCWD, dst, ts, AT_SYMLINK_NOFOLLOW);
  return 0;
}

/* volType and timeout carry the volume id and root cid, closeOpenFiles and pathToSnapshotAt the mirror flag and user. */
JNIEXPORT jint JNICALL JF(createSnapshot)(JNIEnv *env, jobject self, jlong h, jstring vol, jint volType, jint timeout,
                                          jstring snap, jboolean closeOpenFiles, jstring at) {
  char dir[PATH_MAX], s[PATH_MAX];
  if (!vol || !snap) return EINVAL;
  int e = volDir(CLIENT, env, vol, dir);
  if (e) return e;
  const char *n = (*env)->GetStringUTFChars(env, snap, NULL);
  snprintf(s, sizeof s, "%s/.snapshot", dir);
  e = mkdirsP(s, 0755);
  if (!e) setX(s, SNAP_X, "1");
  snprintf(s + strlen(s), sizeof s - strlen(s), "/%s", n);
  (*env)->ReleaseStringUTFChars(env, snap, n);
  if (!e) e = copyTree(dir, s, 1);
  if (e && e != EEXIST) nftw(s, rmOne, 64, FTW_DEPTH | FTW_PHYS);
  return e;
}

/* ---- fids: "cid.cinum.uniq" as fid() gives them; found by walking the directory ---- */
static __thread struct { uint64_t ino; int lowOnly, table, found; char path[PATH_MAX]; } seek;

static int seekOne(const char *p, const struct stat *st, int flag, struct FTW *ftw) {
  int table = flag == FTW_D && isTableDir(p);
  if ((seek.lowOnly ? (uint32_t) st->st_ino == (uint32_t) seek.ino : (uint64_t) st->st_ino == seek.ino)
      && (!seek.table || table)) {
    snprintf(seek.path, sizeof seek.path, "%s", p);
    seek.found = 1;
    return FTW_STOP;
  }
  return table ? FTW_SKIP_SUBTREE : FTW_CONTINUE;   /* what a table holds is no file of the name space */
}

/* The path of the object with the fid; with lowOnly only cinum is compared (tablet fids: uniq is the tablet). */
static int findFid(Client *c, const char *fidStr, int lowOnly, int table, char *out, int *uniqOut) {
  unsigned int cid, cinum, uniq;
  if (!fidStr || sscanf(fidStr, "%u.%u.%u", &cid, &cinum, &uniq) != 3) return EINVAL;
  seek.ino = (uint64_t) uniq << 32 | cinum; seek.lowOnly = lowOnly; seek.table = table; seek.found = 0;
  nftw(c->root, seekOne, 64, FTW_PHYS | FTW_ACTIONRETVAL);
  if (!seek.found) return ENOENT;
  snprintf(out, PATH_MAX, "%s", seek.path);
  if (uniqOut) *uniqOut = (int) uniq;
  return 0;
}

/* dir (by fid) joined with name (may be null: the fid's own object). */
static int fidPath(Client *c, JNIEnv *env, jstring fidS, jstring name, char *out) {
  const char *f = fidS ? (*env)->GetStringUTFChars(env, fidS, NULL) : NULL;
  int e = findFid(c, f, 0, 0, out, NULL);
  if (f) (*env)->ReleaseStringUTFChars(env, fidS, f);
  if (e || !name) return e;
  const char *n = (*env)->GetStringUTFChars(env, name, NULL);
  size_t l = strlen(out);
  if (*n) snprintf(out + l, PATH_MAX - l, "/%s", n);
  (*env)->ReleaseStringUTFChars(env, name, n);
  return 0;
}

static jobject openAttrs(JNIEnv *env, Client *c, const char *full, int e, jobject err) {
  struct stat st;
  jobject o = newObj(env, PKG "InodeAttributes");
  if (!e) e = stat(full, &st) ? errno : S_ISDIR(st.st_mode) ? EISDIR : access(full, R_OK) ? errno : 0;
  if (e) { setErr(env, err, e); return o; }
  if (o) { fillInode(env, c, o, full, &st); setF(env, o, "filePtr", "J", newFile(full), NULL); }
  return o;
}

JNIEXPORT jobject JNICALL JF(openFid)(JNIEnv *env, jobject self, jlong h, jstring pfid, jstring name, jlongArray ips, jobject err) {
  char full[PATH_MAX];
  int e = fidPath(CLIENT, env, pfid, name, full);
  return openAttrs(env, CLIENT, full, e, err);
}

JNIEXPORT jobject JNICALL JF(openFidWithParams)(JNIEnv *env, jobject self, jlong h, jstring fidS, jlongArray ips, jlong chunk,
                                                jlong size, jobject err) {
  char full[PATH_MAX];
  int e = fidPath(CLIENT, env, fidS, NULL, full);
  return openAttrs(env, CLIENT, full, e, err);
}

/* Callers pass (mask, mode, chunk size) as with create. */
JNIEXPORT jlong JNICALL JF(createFid)(JNIEnv *env, jobject self, jlong h, jstring pfid, jstring name, jint mask, jint mode,
                                      jlong chunk, jobject err) {
  char full[PATH_MAX], v[32];
  int e = name ? fidPath(CLIENT, env, pfid, name, full) : EINVAL;
  int fd = e ? -1 : open(full, O_WRONLY | O_CREAT | O_TRUNC, (mode ? mode : 0644) & 07777);
  if (fd < 0) { setErr(env, err, e ? e : errno); return 0; }
  close(fd);
  if (mask & 0x80) { snprintf(v, sizeof v, "%lld", (long long) chunk); setX(full, "user.maprfs.chunksize", v); }
  return newFile(full);
}

JNIEXPORT jint JNICALL JF(removeFid)(JNIEnv *env, jobject self, jlong h, jstring pfid, jstring name, jobject err) {
  char full[PATH_MAX]; struct stat st;
  int e = fidPath(CLIENT, env, pfid, name, full);
  if (!e) e = lstat(full, &st) ? errno : !S_ISDIR(st.st_mode) ? (unlink(full) ? errno : 0)
            : nftw(full, rmOne, 64, FTW_DEPTH | FTW_PHYS) ? errno : 0;
  setErr(env, err, e);
  return e;
}

/* Callers pass (mask, mode, compress, chunk size) as with mkdirs; returns the new directory's fid. */
JNIEXPORT jstring JNICALL JF(mkdirsFid)(JNIEnv *env, jobject self, jlong h, jstring pfid, jstring name, jint mask, jint mode,
                                        jboolean compress, jlong chunk, jobject err) {
  char full[PATH_MAX], v[64]; struct stat st;
  int e = fidPath(CLIENT, env, pfid, name, full);
  if (!e) e = mkdirsP(full, (mode ? mode : 0755) & 07777);
  if (!e && stat(full, &st)) e = errno;
  if (e) { setErr(env, err, e); return NULL; }
  if (mask & 128) { snprintf(v, sizeof v, "%lld", (long long) chunk); setX(full, "user.maprfs.chunksize", v); }
  if (mask & 64) setX(full, "user.maprfs.compression", compress ? "lz4" : "off");
  int cid, cinum, uniq;
  fid(&st, &cid, &cinum, &uniq);
  snprintf(v, sizeof v, "%u.%u.%u", (unsigned) cid, (unsigned) cinum, (unsigned) uniq);
  return (*env)->NewStringUTF(env, v);
}

/* Callers pass (user, cid, cinum, uniq): the name-space path of the fid's object, null when there is none. */
JNIEXPORT jstring JNICALL JF(getMountPath)(JNIEnv *env, jobject self, jlong h, jstring user, jint cid, jint cinum, jint uniq) {
  char f[48], full[PATH_MAX];
  snprintf(f, sizeof f, "%u.%u.%u", (unsigned) cid, (unsigned) cinum, (unsigned) uniq);
  if (findFid(CLIENT, f, 0, 0, full, NULL)) return NULL;
  const char *rel = full + strlen(CLIENT->root);
  return (*env)->NewStringUTF(env, *rel ? rel : "/");
}

/* ---- tables: a directory marked by TABLE_X; inside it rows/<key in hex> holds each row's body (see MAXKEY; the
 * cell format Inode reads and writes), cf/<id> each column family (a SchemaFamily message), splits the
 * split keys (4-byte big-endian length + key each, sorted), attr the TableAttr message (its uuid, 16 random
 * bytes, set at creation) and replicas the TableReplicaListResponse of the replicas added. The
 * attributes user.maprfs.cfversion and user.maprfs.cfnext keep the schema version and the next family
 * id, user.maprfs.grown the row bytes written since tablets were last looked at for splitting (see TABLET_MAX).
 * Replies are Dbserver messages written here, with the field numbers of dbserver.proto:
 *   SchemaFamily{1 id, 2 name}  ColumnFamilyScanResponse{1 sfList, 2 version}  GetTableSchemaResponse{1 attr}
 *   TabletLookupResponse{1 tablets}  TabletDesc{1 startKey, 2 endKey, 3 fid, 4 spaceUsage}
 *   FidMsg{1 cid, 2 cinum, 3 uniq}  SpaceUsage{1 numRows, 2 numLogicalBlocks}  TabletStatResponse{1 status, 2 usage}
 * A table's tablets are the ranges between its split keys; tablet i has the fid cid.cinum.(i+1) of the
 * table's directory. */
#define MAXKEY 127   /* a row of a key up to MAXKEY bytes is a file named by the key in hex */
#define LONGPRE 112  /* a longer key: the hex of its first LONGPRE bytes, '~' and the FNV-1a hash of the whole key in
                      * hex name the file, which starts with the key (4-byte big-endian length, then the key) */

typedef struct { unsigned char *b; size_t n, cap; } Buf;

static void bput(Buf *b, const void *p, size_t n) {
  if (b->n + n > b->cap) { b->cap = (b->n + n) * 2 + 64; b->b = realloc(b->b, b->cap); }
  if (n) memcpy(b->b + b->n, p, n);
  b->n += n;
}

static void pvar(Buf *b, uint64_t v) {
  unsigned char t[10]; int i = 0;
  do { t[i] = v & 0x7f; v >>= 7; if (v) t[i] |= 0x80; i++; } while (v);
  bput(b, t, i);
}

static void pint(Buf *b, int field, int64_t v) { pvar(b, (uint64_t) field << 3); pvar(b, (uint64_t) v); }
static void pbytes(Buf *b, int field, const void *p, size_t n) { pvar(b, (uint64_t) field << 3 | 2); pvar(b, n); bput(b, p, n); }

static int rvar(const unsigned char **p, const unsigned char *e, uint64_t *v) {
  *v = 0;
  for (int s = 0; *p < e && s < 64; s += 7) {
    unsigned char c = *(*p)++;
    *v |= (uint64_t) (c & 0x7f) << s;
    if (!(c & 0x80)) return 1;
  }
  return 0;
}

/* Reads the head of the next entry (a length-delimited field) before end: *q is then at its start, *l its length. */
static int entry(const unsigned char **q, const unsigned char *end, uint64_t *l) {
  uint64_t k;
  return rvar(q, end, &k) && rvar(q, end, l) && *l <= (uint64_t) (end - *q);
}

/* The last value of a field of a message: *v for a varint, *val and *len for a length-delimited one. */
static int pget(const unsigned char *m, size_t n, int field, uint64_t *v, const unsigned char **val, size_t *len) {
  const unsigned char *p = m, *e = m + n;
  int found = 0;
  while (p < e) {
    uint64_t k, x;
    if (!rvar(&p, e, &k)) return 0;
    switch (k & 7) {
      case 0: if (!rvar(&p, e, &x)) return 0;
              if ((int) (k >> 3) == field) { if (v) *v = x; found = 1; }
              break;
      case 1: if (e - p < 8) return 0; p += 8; break;
      case 5: if (e - p < 4) return 0; p += 4; break;
      case 2: if (!rvar(&p, e, &x) || x > (uint64_t) (e - p)) return 0;
              if ((int) (k >> 3) == field) { if (val) *val = p; if (len) *len = x; found = 1; }
              p += x;
              break;
      default: return 0;
    }
  }
  return found;
}

static jbyteArray jbytes(JNIEnv *env, const void *p, size_t n) {
  jbyteArray a = (*env)->NewByteArray(env, (jsize) n);
  if (a && n) (*env)->SetByteArrayRegion(env, a, 0, (jsize) n, (const jbyte *) p);
  return a;
}

/* A copy of a Java byte array (null gives length 0). */
static unsigned char *cbytes(JNIEnv *env, jbyteArray a, size_t *n) {
  *n = a ? (size_t) (*env)->GetArrayLength(env, a) : 0;
  unsigned char *p = malloc(*n + 1);
  if (*n) (*env)->GetByteArrayRegion(env, a, 0, (jsize) *n, (jbyte *) p);
  return p;
}

static unsigned char *readAll(const char *path, size_t *n) {
  int fd = open(path, O_RDONLY);
  struct stat st;
  if (fd < 0) return NULL;
  if (fstat(fd, &st)) { close(fd); return NULL; }
  unsigned char *p = malloc(st.st_size + 1);
  ssize_t r = 0, t = 0;
  while (t < st.st_size && (r = read(fd, p + t, st.st_size - t)) > 0) t += r;
  close(fd);
  if (r < 0) { free(p); return NULL; }
  *n = t;
  return p;
}

/* Written to a temporary file beside it, then renamed over it: readers see the old or the new body. */
static int writeAll(const char *path, const void *p, size_t n) {
  char tmp[PATH_MAX];
  const char *s = strrchr(path, '/');
  snprintf(tmp, sizeof tmp, "%.*s/.tmpXXXXXX", (int) (s - path), path);
  int fd = mkstemp(tmp), e = 0;
  if (fd < 0) return errno;
  if (n && write(fd, p, n) != (ssize_t) n) e = errno ? errno : EIO;
  if (close(fd) && !e) e = errno;
  if (!e && rename(tmp, path)) e = errno;
  if (e) unlink(tmp);
  return e;
}

static long long getNum(const char *path, const char *name, long long dflt) {
  char v[32];
  ssize_t n = getxattr(path, name, v, sizeof v - 1);
  if (n <= 0) return dflt;
  v[n] = 0;
  return atoll(v);
}

static void setNum(const char *path, const char *name, long long val) {
  char v[32];
  snprintf(v, sizeof v, "%lld", val);
  setX(path, name, v);
}

static int tableDir(Client *c, JNIEnv *env, jstring name, char *out) {
  struct stat st;
  if (!name) return EINVAL;
  fullPath(c, env, name, out);
  if (stat(out, &st)) return errno;
  return S_ISDIR(st.st_mode) && isTableDir(out) ? 0 : EINVAL;
}

static void hexKey(const unsigned char *k, size_t n, char *out) {
  for (size_t i = 0; i < n; i++) sprintf(out + 2 * i, "%02x", k[i]);
  out[2 * n] = 0;
}

static size_t unhex(const char *s, unsigned char *out) {
  size_t n = strlen(s) / 2;
  for (size_t i = 0; i < n; i++) { unsigned int v; sscanf(s + 2 * i, "%2x", &v); out[i] = (unsigned char) v; }
  return n;
}

static int rowName(const struct dirent *d) { return d->d_name[0] != '.'; }

/* Keys compare as unsigned bytes, a key before the longer keys it begins. */
static int keyCmp(const unsigned char *a, size_t an, const unsigned char *b, size_t bn) {
  int c = memcmp(a, b, an < bn ? an : bn);
  return c ? c : (an > bn) - (an < bn);
}

/* The key of the row file in dir (NULL when unreadable). */
static unsigned char *rowKey(const char *dir, const char *name, size_t *n) {
  char p[PATH_MAX]; unsigned char h[4];
  if (!strchr(name, '~')) { unsigned char *k = malloc(strlen(name) / 2 + 1); *n = unhex(name, k); return k; }
  snprintf(p, sizeof p, "%s/%s", dir, name);
  int fd = open(p, O_RDONLY);
  if (fd < 0) return NULL;
  unsigned char *k = NULL;
  if (read(fd, h, 4) == 4) {
    *n = (size_t) h[0] << 24 | h[1] << 16 | h[2] << 8 | h[3];
    k = malloc(*n + 1);
    if (read(fd, k, *n) != (ssize_t) *n) { free(k); k = NULL; }
  }
  close(fd);
  return k;
}

/* The split keys in hex, sorted; returns their number (-1 on error). */
static int readSplits(const char *t, char ***out) {
  char p[PATH_MAX]; size_t n = 0, pos = 0; int k = 0;
  snprintf(p, sizeof p, "%s/splits", t);
  unsigned char *b = readAll(p, &n);
  *out = NULL;
  if (!b) return errno == ENOENT ? 0 : -1;
  while (pos + 4 <= n) {
    size_t l = (size_t) b[pos] << 24 | b[pos + 1] << 16 | b[pos + 2] << 8 | b[pos + 3];
    if (pos + 4 + l > n) break;
    *out = realloc(*out, (k + 1) * sizeof **out);
    (*out)[k] = malloc(2 * l + 1);
    hexKey(b + pos + 4, l, (*out)[k++]);
    pos += 4 + l;
  }
  free(b);
  return k;
}

static void freeList(char **l, int n) { for (int i = 0; i < n; i++) free(l[i]); free(l); }

static int cmpHex(const void *a, const void *b) { return strcmp(*(char * const *) a, *(char * const *) b); }

/* Writes the k hex split keys (sorted here, repeats dropped) as the table's splits file. */
static int writeSplits(const char *t, char **hex, int k) {
  char p[PATH_MAX]; unsigned char key[MAXKEY];
  Buf b = {0};
  qsort(hex, k, sizeof *hex, cmpHex);
  for (int i = 0; i < k; i++) {
    if (i && strcmp(hex[i], hex[i - 1]) == 0) continue;
    size_t l = unhex(hex[i], key);
    unsigned char len[4] = { l >> 24, l >> 16, l >> 8, l };
    bput(&b, len, 4); bput(&b, key, l);
  }
  snprintf(p, sizeof p, "%s/splits", t);
  int e = writeAll(p, b.b, b.n);
  free(b.b);
  return e;
}

JNIEXPORT jlong JNICALL JF(opentable)(JNIEnv *env, jobject self, jlong h, jstring name, jobject err) {
  char full[PATH_MAX];
  int e = tableDir(CLIENT, env, name, full);
  if (e) { setErr(env, err, e); return 0; }
  return newFile(full);
}

/* Callers pass (path, user, mode, split keys, whether the server is wanted); returns this host then. */
JNIEXPORT jstring JNICALL JF(createtable)(JNIEnv *env, jobject self, jlong h, jstring name, jstring user, jint mode,
                                          jobjectArray splits, jboolean needServerInfo, jobject err) {
  char full[PATH_MAX], sub[PATH_MAX], host[256] = "localhost";
  if (!name) { setErr(env, err, EINVAL); return NULL; }
  fullPath(CLIENT, env, name, full);
  mkParent(full);
  int e = mkdir(full, 0755) ? errno : 0;
  if (e) { setErr(env, err, e); return NULL; }
  snprintf(sub, sizeof sub, "%s/rows", full);
  if (mkdir(sub, 0755)) e = errno;
  snprintf(sub, sizeof sub, "%s/cf", full);
  if (!e && mkdir(sub, 0755)) e = errno;
  jsize ns = splits ? (*env)->GetArrayLength(env, splits) : 0;
  char **hex = calloc(ns + 1, sizeof *hex);
  int k = 0;
  for (jsize i = 0; i < ns && !e; i++) {
    size_t l;
    unsigned char *s = cbytes(env, (*env)->GetObjectArrayElement(env, splits, i), &l);
    if (l > MAXKEY) e = ENAMETOOLONG;
    else if (l) { hex[k] = malloc(2 * l + 1); hexKey(s, l, hex[k++]); }
    free(s);
  }
  if (!e) e = writeSplits(full, hex, k);
  freeList(hex, k);
  Buf b = {0};
  unsigned char uuid[16];
  int fd = open("/dev/urandom", O_RDONLY);
  if (!e && (fd < 0 || read(fd, uuid, sizeof uuid) != sizeof uuid)) e = EIO;
  if (fd >= 0) close(fd);
  b.n = 0; pbytes(&b, 4, uuid, sizeof uuid);
  snprintf(sub, sizeof sub, "%s/attr", full);
  if (!e) e = writeAll(sub, b.b, b.n);
  free(b.b);
  if (!e && user) {
    struct passwd pw, *pp; char nb[4096];
    const char *u = (*env)->GetStringUTFChars(env, user, NULL);
    if (getpwnam_r(u, &pw, nb, sizeof nb, &pp) == 0 && pp && lchown(full, pp->pw_uid, pp->pw_gid)) e = errno;
    (*env)->ReleaseStringUTFChars(env, user, u);
  }
  if (!e && chmod(full, (mode & 07777) | 0700)) e = errno;
  if (!e) { setNum(full, "user.maprfs.cfversion", 1); setNum(full, "user.maprfs.cfnext", 1); setX(full, TABLE_X, "1"); }
  if (e) { nftw(full, rmOne, 64, FTW_DEPTH | FTW_PHYS); setErr(env, err, e); return NULL; }
  if (!needServerInfo) return NULL;
  gethostname(host, sizeof host - 1);
  return (*env)->NewStringUTF(env, host);
}

/* ---- column families ---- */
static int byId(const struct dirent **a, const struct dirent **b) { return atoi((*a)->d_name) - atoi((*b)->d_name); }

/* The id of the family with the name, or -1. */
static int cfFind(const char *t, const char *name) {
  char p[PATH_MAX]; struct dirent **l; int id = -1;
  snprintf(p, sizeof p, "%s/cf", t);
  int n = scandir(p, &l, rowName, byId);
  for (int i = 0; i < n; i++) {
    size_t len, nl; const unsigned char *v;
    snprintf(p, sizeof p, "%s/cf/%s", t, l[i]->d_name);
    unsigned char *m = readAll(p, &len);
    if (id < 0 && m && pget(m, len, 2, NULL, &v, &nl) && nl == strlen(name) && memcmp(v, name, nl) == 0) id = atoi(l[i]->d_name);
    free(m); free(l[i]);
  }
  if (n >= 0) free(l);
  return id;
}

/* Stores the family: the old name, then what the caller sent, then the id (later fields win). */
static int cfStore(const char *t, int id, const char *oldName, const unsigned char *m, size_t n) {
  char p[PATH_MAX];
  Buf b = {0};
  if (oldName) pbytes(&b, 2, oldName, strlen(oldName));
  bput(&b, m, n);
  pint(&b, 1, id);
  snprintf(p, sizeof p, "%s/cf/%d", t, id);
  int e = writeAll(p, b.b, b.n);
  free(b.b);
  if (!e) setNum(t, "user.maprfs.cfversion", getNum(t, "user.maprfs.cfversion", 1) + 1);
  return e;
}

/* Callers pass the table path first, then the family name. */
JNIEXPORT void JNICALL JF(createcolumnfamily)(JNIEnv *env, jobject self, jlong h, jstring table, jstring name, jbyteArray desc,
                                              jobject err) {
  char t[PATH_MAX], nm[1024] = "";
  size_t n, nl; const unsigned char *v;
  int e = tableDir(CLIENT, env, table, t);
  unsigned char *m = cbytes(env, desc, &n);
  if (name) { const char *s = (*env)->GetStringUTFChars(env, name, NULL); snprintf(nm, sizeof nm, "%s", s); (*env)->ReleaseStringUTFChars(env, name, s); }
  else if (pget(m, n, 2, NULL, &v, &nl)) snprintf(nm, sizeof nm, "%.*s", (int) nl, v);
  if (!e && !nm[0]) e = EINVAL;
  if (!e && cfFind(t, nm) >= 0) e = EEXIST;
  if (!e) {
    int id = (int) getNum(t, "user.maprfs.cfnext", 1);
    setNum(t, "user.maprfs.cfnext", id + 1);
    e = cfStore(t, id, nm, m, n);
  }
  free(m);
  setErr(env, err, e);
}

JNIEXPORT void JNICALL JF(modifycolumnfamily)(JNIEnv *env, jobject self, jlong h, jstring table, jstring name, jbyteArray desc,
                                              jobject err) {
  char t[PATH_MAX];
  size_t n;
  int e = tableDir(CLIENT, env, table, t), id = -1;
  const char *nm = name ? (*env)->GetStringUTFChars(env, name, NULL) : NULL;
  if (!e) e = !nm ? EINVAL : (id = cfFind(t, nm)) < 0 ? ENOENT : 0;
  if (!e) { unsigned char *m = cbytes(env, desc, &n); e = cfStore(t, id, nm, m, n); free(m); }
  if (nm) (*env)->ReleaseStringUTFChars(env, name, nm);
  setErr(env, err, e);
}

JNIEXPORT void JNICALL JF(deletecolumnfamily)(JNIEnv *env, jobject self, jlong h, jstring table, jstring name, jobject err) {
  char t[PATH_MAX], p[PATH_MAX];
  int e = tableDir(CLIENT, env, table, t), id = -1;
  const char *nm = name ? (*env)->GetStringUTFChars(env, name, NULL) : NULL;
  if (!e) e = !nm ? EINVAL : (id = cfFind(t, nm)) < 0 ? ENOENT : 0;
  if (!e) {
    snprintf(p, sizeof p, "%s/cf/%d", t, id);
    if (unlink(p)) e = errno;
    else setNum(t, "user.maprfs.cfversion", getNum(t, "user.maprfs.cfversion", 1) + 1);
  }
  if (nm) (*env)->ReleaseStringUTFChars(env, name, nm);
  setErr(env, err, e);
}

/* The table's families by id, each as field 1 (a SchemaFamily) of b. */
static int cfList(const char *t, Buf *b) {
  char p[PATH_MAX]; struct dirent **l;
  snprintf(p, sizeof p, "%s/cf", t);
  int n = scandir(p, &l, rowName, byId);
  if (n < 0) return errno;
  for (int i = 0; i < n; i++) {
    size_t len;
    snprintf(p, sizeof p, "%s/cf/%s", t, l[i]->d_name);
    unsigned char *m = readAll(p, &len);
    if (m) pbytes(b, 1, m, len);
    free(m); free(l[i]);
  }
  free(l);
  return 0;
}

/* A ColumnFamilyScanResponse: the families by id and the schema version. */
JNIEXPORT jbyteArray JNICALL JF(listcolumnfamily)(JNIEnv *env, jobject self, jlong h, jstring table, jobject err) {
  char t[PATH_MAX];
  Buf b = {0};
  int e = tableDir(CLIENT, env, table, t);
  if (!e) e = cfList(t, &b);
  if (e) { setErr(env, err, e); free(b.b); return NULL; }
  pint(&b, 2, getNum(t, "user.maprfs.cfversion", 1));
  jbyteArray r = jbytes(env, b.b, b.n);
  free(b.b);
  return r;
}

/* ---- table attributes: each change is appended to what was set before (later fields win) ---- */
JNIEXPORT void JNICALL JF(modifytableattr)(JNIEnv *env, jobject self, jlong h, jstring table, jbyteArray attr, jobject err) {
  char t[PATH_MAX], p[PATH_MAX];
  int e = tableDir(CLIENT, env, table, t);
  if (!e) {
    size_t n, on = 0;
    snprintf(p, sizeof p, "%s/attr", t);
    unsigned char *old = readAll(p, &on), *m = cbytes(env, attr, &n);
    Buf b = {0};
    bput(&b, old, old ? on : 0); bput(&b, m, n);
    e = writeAll(p, b.b, b.n);
    free(old); free(m); free(b.b);
  }
  setErr(env, err, e);
}

/* The body of the table's file with the name (as field 1 of a message when wrap is set). */
static jbyteArray tableFile(JNIEnv *env, jlong h, jstring table, const char *name, int wrap, jobject err) {
  char t[PATH_MAX], p[PATH_MAX];
  int e = tableDir(CLIENT, env, table, t);
  if (e) { setErr(env, err, e); return NULL; }
  size_t n = 0;
  snprintf(p, sizeof p, "%s/%s", t, name);
  unsigned char *m = readAll(p, &n);
  Buf b = {0};
  if (wrap) pbytes(&b, 1, m, m ? n : 0);
  else bput(&b, m, m ? n : 0);
  jbyteArray r = jbytes(env, b.b, b.n);
  free(m); free(b.b);
  return r;
}

/* A GetTableSchemaResponse holding the TableAttr. */
JNIEXPORT jbyteArray JNICALL JF(gettableattr)(JNIEnv *env, jobject self, jlong h, jstring table, jobject err) {
  return tableFile(env, h, table, "attr", 1, err);
}

/* ---- replicas: each desc is kept as given with its idx, one past the highest kept (later fields win). A replica
 * that is not external and names a table of this directory makes the table it is added on an upstream of that
 * table: kept (once) in that table's upstreams as a TableUpstreamDesc{1 clusterName, 2 tablePath} with the cluster of
 * the client that adds it, dropped with the last replica that names that table. ---- */
/* Whether the field f of the messages a and b holds the same bytes (absent: none). */
static int sameField(const unsigned char *a, size_t an, const unsigned char *b, size_t bn, int f) {
  const unsigned char *x = NULL, *y = NULL;
  size_t xn = 0, yn = 0;
  pget(a, an, f, NULL, &x, &xn); pget(b, bn, f, NULL, &y, &yn);
  return xn == yn && (!xn || !memcmp(x, y, xn));
}

/* The number of entries of the list file p whose fields cf and tf are those of the message d; the others go to rest
 * when given. */
static int countEntries(const char *p, const unsigned char *d, size_t dn, int cf, int tf, Buf *rest) {
  size_t n = 0;
  uint64_t l;
  unsigned char *m = readAll(p, &n);
  int c = 0;
  for (const unsigned char *q = m; m && entry(&q, m + n, &l); q += l) {
    if (sameField(q, l, d, dn, cf) && sameField(q, l, d, dn, tf)) c++;
    else if (rest) pbytes(rest, 1, q, l);
  }
  free(m);
  return c;
}

/* Drops the entries of the list file p that countEntries counts; ENOENT when there is none. */
static int dropEntries(const char *p, const unsigned char *d, size_t dn, int cf, int tf) {
  Buf b = {0};
  int e = countEntries(p, d, dn, cf, tf, &b) ? writeAll(p, b.b, b.n) : ENOENT;
  free(b.b);
  return e;
}

/* Adds (add set) or drops the upstream that the replica desc d added on the table t makes, if it makes one. */
static int upstream(JNIEnv *env, jobject self, Client *c, const char *t, const unsigned char *d, size_t dn, int add) {
  char p[PATH_MAX];
  const unsigned char *v;
  size_t vn = 0, on = 0;
  uint64_t external = 0;
  pget(d, dn, 7, &external, NULL, NULL);
  if (external || !pget(d, dn, 5, NULL, &v, &vn)) return 0;
  snprintf(p, sizeof p, "%s%s%.*s", c->root, vn && v[0] == '/' ? "" : "/", (int) vn, v);
  if (!isTableDir(p)) return 0;
  strncat(p, "/upstreams", sizeof p - strlen(p) - 1);
  jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, self), "getClusterName", "()Ljava/lang/String;");
  jstring s = m ? (*env)->CallObjectMethod(env, self, m) : NULL;
  const char *cl = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
  Buf u = {0}, b = {0};
  if (cl) pbytes(&u, 1, cl, strlen(cl));
  pbytes(&u, 2, t + strlen(c->root), strlen(t + strlen(c->root)));
  if (cl) (*env)->ReleaseStringUTFChars(env, s, cl);
  int e = 0;
  if (!add) e = dropEntries(p, u.b, u.n, 1, 2);
  else if (!countEntries(p, u.b, u.n, 1, 2, NULL)) {
    unsigned char *old = readAll(p, &on);
    bput(&b, old, old ? on : 0); pbytes(&b, 1, u.b, u.n);
    e = writeAll(p, b.b, b.n);
    free(old);
  }
  free(u.b); free(b.b);
  return e;
}

JNIEXPORT void JNICALL JF(addtablereplica)(JNIEnv *env, jobject self, jlong h, jstring table, jbyteArray desc,
                                           jbyteArray autoSetup, jobject err) {
  char t[PATH_MAX], p[PATH_MAX];
  int e = tableDir(CLIENT, env, table, t);
  if (!e && autoSetup) e = EOPNOTSUPP;  /* no replica table is created or filled here */
  if (!e) {
    size_t n, on = 0, idx = 0;
    uint64_t l, x;
    snprintf(p, sizeof p, "%s/replicas", t);
    unsigned char *old = readAll(p, &on), *m = cbytes(env, desc, &n);
    for (const unsigned char *q = old; old && entry(&q, old + on, &l); q += l)
      if (pget(q, l, 6, &x, NULL, NULL) && x >= idx) idx = x + 1;
    Buf d = {0}, b = {0};
    bput(&d, m, n); pint(&d, 6, idx);
    bput(&b, old, old ? on : 0); pbytes(&b, 1, d.b, d.n);
    e = writeAll(p, b.b, b.n);
    if (!e) e = upstream(env, self, CLIENT, t, m, n, 1);
    free(old); free(m); free(d.b); free(b.b);
  }
  setErr(env, err, e);
}

/* A TableReplicaListResponse: the replicas in the order added (no status is kept). */
JNIEXPORT jbyteArray JNICALL JF(listtablereplicas)(JNIEnv *env, jobject self, jlong h, jstring table, jboolean wantStats,
                                                   jboolean refreshNow, jboolean wantSiInfo, jobject err) {
  return tableFile(env, h, table, "replicas", 0, err);
}

/* Drops the entries of the table's list file name whose fields cf and tf are those of desc (ENOENT when none); for
 * the replicas, also the upstream that the last replica naming that table made. */
static void dropKept(JNIEnv *env, jobject self, jlong h, jstring table, jbyteArray desc, const char *name, int cf, int tf,
                     jobject err) {
  char t[PATH_MAX], p[PATH_MAX];
  int e = tableDir(CLIENT, env, table, t);
  if (!e) {
    size_t n;
    unsigned char *m = cbytes(env, desc, &n);
    snprintf(p, sizeof p, "%s/%s", t, name);
    e = dropEntries(p, m, n, cf, tf);
    if (!e && !strcmp(name, "replicas") && !countEntries(p, m, n, 5, 5, NULL)) upstream(env, self, CLIENT, t, m, n, 0);
    free(m);
  }
  setErr(env, err, e);
}

/* Drops the kept replicas of the cluster and table path of desc (an external one: the path it was added with). */
JNIEXPORT void JNICALL JF(removetablereplica)(JNIEnv *env, jobject self, jlong h, jstring table, jbyteArray desc,
                                              jobject err) {
  dropKept(env, self, h, table, desc, "replicas", 3, 5, err);
}

/* A TableUpstreamListResponse: the upstreams kept for the table. */
JNIEXPORT jbyteArray JNICALL JF(listtableupstreams)(JNIEnv *env, jobject self, jlong h, jstring table, jobject err) {
  return tableFile(env, h, table, "upstreams", 0, err);
}

/* Drops the kept upstreams of the cluster and table path of desc. */
JNIEXPORT void JNICALL JF(removetableupstream)(JNIEnv *env, jobject self, jlong h, jstring table, jbyteArray desc,
                                               jobject err) {
  dropKept(env, self, h, table, desc, "upstreams", 1, 2, err);
}

/* A TableReplicaListResponse: the indexes added (the CLI stand-in's table index add keeps them in indexes). */
JNIEXPORT jbyteArray JNICALL JF(listtableindexes)(JNIEnv *env, jobject self, jlong h, jstring table, jboolean wantStats,
                                                  jboolean refreshNow, jboolean wantSiInfo, jobject err) {
  return tableFile(env, h, table, "indexes", 0, err);
}

/* ---- tablets ---- */
/* Rows and bytes of each of the nt tablets (split by the nt-1 hex split keys). */
static int tabletUsage(const char *t, char **splits, int nt, long long *rows, long long *bytes) {
  char p[PATH_MAX]; struct dirent **l; struct stat st;
  snprintf(p, sizeof p, "%s/rows", t);
  int n = scandir(p, &l, rowName, NULL);
  if (n < 0) return errno;
  for (int i = 0; i < n; i++) {
    int k = 0;
    unsigned char sk[MAXKEY];
    size_t kn, sn;
    snprintf(p, sizeof p, "%s/rows", t);
    unsigned char *key = rowKey(p, l[i]->d_name, &kn);
    while (key && k < nt - 1 && (sn = unhex(splits[k], sk), keyCmp(key, kn, sk, sn) >= 0)) k++;
    free(key);
    snprintf(p, sizeof p, "%s/rows/%s", t, l[i]->d_name);
    rows[k]++;
    if (stat(p, &st) == 0) bytes[k] += st.st_size;
    free(l[i]);
  }
  free(l);
  return 0;
}

static void tabletDesc(Buf *b, const struct stat *st, char **splits, int nt, int i, long long rows, long long bytes) {
  unsigned char key[MAXKEY];
  Buf d = {0}, f = {0}, u = {0};
  size_t n = i > 0 ? unhex(splits[i - 1], key) : 0;
  pbytes(&d, 1, key, n);
  n = i < nt - 1 ? unhex(splits[i], key) : 0;
  pbytes(&d, 2, key, n);
  int cid, cinum, uniq;
  fid(st, &cid, &cinum, &uniq);
  pint(&f, 1, cid); pint(&f, 2, cinum); pint(&f, 3, i + 1);
  pbytes(&d, 3, f.b, f.n);
  pint(&u, 1, rows); pint(&u, 2, (bytes + PAGE - 1) / PAGE);
  pbytes(&d, 4, u.b, u.n);
  pbytes(b, 1, d.b, d.n);
  free(d.b); free(f.b); free(u.b);
}

/* A TabletLookupResponse: the tablet holding startKey and all after it. */
JNIEXPORT jbyteArray JNICALL JF(gettablets)(JNIEnv *env, jobject self, jlong h, jstring table, jbyteArray startKey, jobject err) {
  char t[PATH_MAX], **splits; struct stat st;
  int e = tableDir(CLIENT, env, table, t);
  if (!e && stat(t, &st)) e = errno;
  int ns = e ? 0 : readSplits(t, &splits);
  if (!e && ns < 0) e = errno;
  if (e) { setErr(env, err, e); return NULL; }
  size_t kl;
  unsigned char *k = cbytes(env, startKey, &kl);
  char *hk = malloc(2 * kl + 1);
  hexKey(k, kl, hk);
  long long *rows = calloc(ns + 1, sizeof *rows), *bytes = calloc(ns + 1, sizeof *bytes);
  e = tabletUsage(t, splits, ns + 1, rows, bytes);
  Buf b = {0};
  int first = 0;
  while (first < ns && strcmp(hk, splits[first]) >= 0) first++;
  for (int i = first; i <= ns && !e; i++) tabletDesc(&b, &st, splits, ns + 1, i, rows[i], bytes[i]);
  jbyteArray r = e ? NULL : jbytes(env, b.b, b.n);
  setErr(env, err, e);
  free(k); free(hk); free(rows); free(bytes); free(b.b); freeList(splits, ns);
  return r;
}

/* A TabletStatResponse for the tablet with the fid. */
JNIEXPORT jbyteArray JNICALL JF(tabletstat)(JNIEnv *env, jobject self, jlong h, jstring fidS, jobject err) {
  char t[PATH_MAX], **splits = NULL;
  const char *f = fidS ? (*env)->GetStringUTFChars(env, fidS, NULL) : NULL;
  int idx = 0, ns = 0;
  int e = findFid(CLIENT, f, 1, 1, t, &idx);
  if (f) (*env)->ReleaseStringUTFChars(env, fidS, f);
  if (!e && (ns = readSplits(t, &splits)) < 0) e = errno;
  if (!e && (idx < 1 || idx > ns + 1)) e = ENOENT;
  long long *rows = calloc(ns + 1, sizeof *rows), *bytes = calloc(ns + 1, sizeof *bytes);
  if (!e) e = tabletUsage(t, splits, ns + 1, rows, bytes);
  jbyteArray r = NULL;
  if (!e) {
    Buf b = {0}, u = {0};
    pint(&u, 1, rows[idx - 1]); pint(&u, 2, (bytes[idx - 1] + PAGE - 1) / PAGE);
    pint(&b, 1, 0); pbytes(&b, 2, u.b, u.n);
    r = jbytes(env, b.b, b.n);
    free(b.b); free(u.b);
  }
  setErr(env, err, e);
  free(rows); free(bytes); freeList(splits, ns > 0 ? ns : 0);
  return r;
}

/* Every container is served by this host, as host:port (the file server's usual port). */
JNIEXPORT jstring JNICALL JF(getServerForCid)(JNIEnv *env, jobject self, jlong h, jint cid, jobject err) {
  char host[256] = "localhost", r[300];
  gethostname(host, sizeof host - 1);
  snprintf(r, sizeof r, "%s:5660", host);
  return (*env)->NewStringUTF(env, r);
}

/* ---- key-value files: named by their fid, kept by the file server that serves the fid's container (the one
 * getServerForCid names: the file-server stand-in), asked through the RPC layer (com.galvitor.fs.Rpc) with the file
 * server program's calls; its reply is handed back as it comes, its status the file server's errno. Messages of
 * fileserver.proto: KvstoreLookupRequest{1 fid, 2 key}  KvstoreScanRequest{1 fid, 2 startKey, 3 endKey}
 * KvstoreGetKeyRequest{1 fid, 2 op}  KvstoreGetKeyResponse{1 status, 2 key} ---- */
#define FS_PROGRAM 2349   /* FileServerProgramId */
enum { KV_LOOKUP = 4, KV_GETKEY = 6, KV_SCAN = 9, GET_LARGEST_KEY = 1 };

/* The file server's reply to proc with the request req about the fid (a FidMsg); NULL and EIO when there is none. */
static jbyteArray kvCall(JNIEnv *env, jobject self, jlong h, const Buf *fid, int proc, const Buf *req, jobject err) {
  uint64_t cid = 0;
  char host[300] = "";
  int port = 0;
  struct addrinfo hints = { .ai_family = AF_INET }, *ai;
  pget(fid->b, fid->n, 1, &cid, NULL, NULL);
  jstring srv = JF(getServerForCid)(env, self, h, (jint) cid, err);
  const char *s = (*env)->GetStringUTFChars(env, srv, NULL);
  sscanf(s, "%299[^:]:%d", host, &port);
  (*env)->ReleaseStringUTFChars(env, srv, s);
  jbyteArray r = NULL;
  if (!getaddrinfo(host, NULL, &hints, &ai)) {
    jint ip = (jint) ntohl(((struct sockaddr_in *) ai->ai_addr)->sin_addr.s_addr);
    freeaddrinfo(ai);
    jclass rpc = (*env)->FindClass(env, "com/galvitor/fs/Rpc");
    jmethodID bind = (*env)->GetStaticMethodID(env, rpc, "createBindingFor", "(IILjava/lang/String;I)J");
    jmethodID send = (*env)->GetStaticMethodID(env, rpc, "sendRequest", "(JII[B)[B");
    jmethodID close = (*env)->GetStaticMethodID(env, rpc, "closeBinding", "(J)V");
    jlong b = (*env)->CallStaticLongMethod(env, rpc, bind, ip, (jint) port, NULL, (jint) -1);
    r = (*env)->CallStaticObjectMethod(env, rpc, send, b, (jint) FS_PROGRAM, (jint) proc, jbytes(env, req->b, req->n));
    if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionClear(env); r = NULL; }   /* not reached, or the call refused */
    (*env)->CallStaticVoidMethod(env, rpc, close, b);
  }
  if (!r) setErr(env, err, EIO);
  return r;
}

/* The FidMsg of the fid "cid.cinum.uniq" that ends fidS: a fid string, or a path whose last name is one (lookupKV's). */
static int kvFid(JNIEnv *env, jstring fidS, Buf *b) {
  const char *f = fidS ? (*env)->GetStringUTFChars(env, fidS, NULL) : NULL, *l = f ? strrchr(f, '/') : NULL;
  unsigned int cid, cinum, uniq;
  int ok = f && sscanf(l ? l + 1 : f, "%u.%u.%u", &cid, &cinum, &uniq) == 3;
  if (f) (*env)->ReleaseStringUTFChars(env, fidS, f);
  if (ok) { pint(b, 1, cid); pint(b, 2, cinum); pint(b, 3, uniq); }
  return ok ? 0 : EINVAL;
}

/* A KvstoreScanResponse for the keys (KvStoreKey messages) from start to end; a null end: the file's largest key
 * (none, the file being empty: start). */
static jbyteArray kvScan(JNIEnv *env, jobject self, jlong h, const Buf *fid, jbyteArray start, jbyteArray end, jobject err) {
  Buf req = {0};
  size_t sn, en, ln = 0;
  unsigned char *s = cbytes(env, start, &sn), *e = cbytes(env, end, &en), *last = NULL;
  const unsigned char *ek = e;
  jbyteArray r = NULL, l = NULL;
  if (!end) {
    pbytes(&req, 1, fid->b, fid->n); pint(&req, 2, GET_LARGEST_KEY);
    l = kvCall(env, self, h, fid, KV_GETKEY, &req, err);
    last = l ? cbytes(env, l, &ln) : NULL;
    if (last && !pget(last, ln, 2, NULL, &ek, &en)) { ek = s; en = sn; }
    req.n = 0;
  }
  if (end || l) {
    pbytes(&req, 1, fid->b, fid->n); pbytes(&req, 2, s, sn); pbytes(&req, 3, ek, en);
    r = kvCall(env, self, h, fid, KV_SCAN, &req, err);
  }
  free(s); free(e); free(last); free(req.b);
  return r;
}

JNIEXPORT jbyteArray JNICALL JF(scanKV)(JNIEnv *env, jobject self, jlong h, jstring fidS, jbyteArray start,
                                        jbyteArray end, jint max, jobject err) {
  Buf f = {0};
  int e = kvFid(env, fidS, &f);
  jbyteArray r = e ? NULL : kvScan(env, self, h, &f, start, end, err);
  if (e) setErr(env, err, e);
  free(f.b);
  return r;
}

JNIEXPORT jbyteArray JNICALL JF(scankvgivenfid)(JNIEnv *env, jobject self, jlong h, jbyteArray fid, jbyteArray start,
                                                jbyteArray end, jobject err) {
  Buf f = {0};
  f.b = cbytes(env, fid, &f.n);
  jbyteArray r = kvScan(env, self, h, &f, start, end, err);
  free(f.b);
  return r;
}

JNIEXPORT jbyteArray JNICALL JF(lookupkv)(JNIEnv *env, jobject self, jlong h, jstring name, jbyteArray key, jobject err) {
  Buf f = {0}, req = {0};
  size_t kn;
  unsigned char *k = cbytes(env, key, &kn);
  int e = kvFid(env, name, &f);
  jbyteArray r = NULL;
  if (e) setErr(env, err, e);
  else { pbytes(&req, 1, f.b, f.n); pbytes(&req, 2, k, kn); r = kvCall(env, self, h, &f, KV_LOOKUP, &req, err); }
  free(k); free(f.b); free(req.b);
  return r;
}

/* The gateways of the cluster holding the path: the one of this host, 127.0.0.1 on the gateway's port 7660. */
#define GATEWAY_IP 0x7f000001
#define GATEWAY_PORT 7660
JNIEXPORT jobjectArray JNICALL JF(getGatewayIps)(JNIEnv *env, jobject self, jlong h, jstring name, jobject err) {
  char full[PATH_MAX]; struct stat st;
  fullPath(CLIENT, env, name, full);
  if (stat(full, &st)) { setErr(env, err, errno); return NULL; }
  jclass c = (*env)->FindClass(env, PKG "IPPort");
  jmethodID m = c ? (*env)->GetMethodID(env, c, "<init>", "([II)V") : NULL;
  jintArray ips = m ? (*env)->NewIntArray(env, 1) : NULL;
  if (!ips) return NULL;
  jint ip = GATEWAY_IP;
  (*env)->SetIntArrayRegion(env, ips, 0, 1, &ip);
  jobjectArray r = (*env)->NewObjectArray(env, 1, c, NULL);
  if (r) (*env)->SetObjectArrayElement(env, r, 0, (*env)->NewObject(env, c, m, ips, (jint) GATEWAY_PORT));
  return r;
}

/* ---- replication: a put or delete on a table with an active (not paused) external replica goes to the gateway
 * getGatewayIps names, one connection per write, as a frame of 4-byte big-endian numbers and lengths: the frame's
 * length, then the table, whether it is a JSON table (1 byte), its families (count; id, name, JSON path each), the
 * config paths of the active external replicas (count; path each), what the write was (1 byte: 0 a put of a new row,
 * 1 a row delete, 2 a put that replaced a row, handed on as a row delete followed by the put), the key and the row's
 * body. The gateway (gatewaynative.c) closes the connection once it has handed the write on. ---- */
static void put4(Buf *b, uint32_t v) { unsigned char t[4] = { v >> 24, v >> 16, v >> 8, v }; bput(b, t, 4); }
static void pstr(Buf *b, const void *p, size_t n) { put4(b, n); bput(b, p, n); }

static void replicate(const char *t, const unsigned char *k, size_t kn, const unsigned char *body, size_t bn, int op) {
  char p[PATH_MAX];
  size_t n, len;
  const unsigned char *q, *v;
  uint64_t l, x;
  int nr = 0, nf = 0;
  snprintf(p, sizeof p, "%s/replicas", t);
  unsigned char *m = readAll(p, &n);
  Buf r = {0}, f = {0}, c = {0}, b = {0}, o = {0};
  for (q = m; m && entry(&q, m + n, &l); q += l) {
    uint64_t paused = 0, external = 0;
    pget(q, l, 1, &paused, NULL, NULL); pget(q, l, 7, &external, NULL, NULL);
    if (external && !paused && pget(q, l, 5, NULL, &v, &len)) { pstr(&r, v, len); nr++; }
  }
  free(m);
  if (nr > 0 && cfList(t, &c) == 0) {
    for (q = c.b; c.b && entry(&q, c.b + c.n, &l); q += l, nf++) {
      x = 0;
      pget(q, l, 1, &x, NULL, NULL); put4(&f, x);
      len = 0; pget(q, l, 2, NULL, &v, &len); pstr(&f, v, len);
      len = 0; pget(q, l, 3, NULL, &v, &len); pstr(&f, v, len);
    }
    snprintf(p, sizeof p, "%s/attr", t);
    m = readAll(p, &n);
    x = 0;
    if (m) pget(m, n, 1, &x, NULL, NULL);
    free(m);
    unsigned char flag = x != 0;
    pstr(&b, t, strlen(t)); bput(&b, &flag, 1);
    put4(&b, nf); bput(&b, f.b, f.n); put4(&b, nr); bput(&b, r.b, r.n);
    flag = op; bput(&b, &flag, 1); pstr(&b, k, kn); pstr(&b, body, bn);
    pstr(&o, b.b, b.n);
    struct sockaddr_in a = { .sin_family = AF_INET, .sin_port = htons(GATEWAY_PORT), .sin_addr.s_addr = htonl(GATEWAY_IP) };
    int s = socket(AF_INET, SOCK_STREAM, 0);
    if (s >= 0 && connect(s, (struct sockaddr *) &a, sizeof a) == 0) {
      ssize_t w = 0;
      for (size_t off = 0; off < o.n && (w = send(s, o.b + off, o.n - off, MSG_NOSIGNAL)) > 0; off += w) {}
      while (w > 0 && read(s, &flag, 1) > 0) {}
    }
    if (s >= 0) close(s);
  }
  free(r.b); free(f.b); free(c.b); free(b.b); free(o.b);
}

/* ---- rows (Inode): the body of a row is kept as given ---- */
#define TABLEP ((File *) (intptr_t) tp)
#define TABLET_MAX (256LL << 20)  /* a tablet of more row bytes than this splits in two ... */
#define SPLIT_CHECK (16LL << 20)  /* ... looked for each time this many row bytes were written (user.maprfs.grown counts) */

static void splitTablets(const char *t);

/* The row file of the key (the caller frees *k, the key's bytes). */
static int rowFile(JNIEnv *env, jlong tp, jbyteArray key, char *out, unsigned char **k, size_t *n) {
  char name[2 * MAXKEY + 1];
  *k = cbytes(env, key, n);
  if (*n == 0) return EINVAL;
  if (*n <= MAXKEY) hexKey(*k, *n, name);
  else {
    uint64_t h = 14695981039346656037ULL;
    for (size_t i = 0; i < *n; i++) h = (h ^ (*k)[i]) * 1099511628211ULL;
    hexKey(*k, LONGPRE, name);
    snprintf(name + 2 * LONGPRE, sizeof name - 2 * LONGPRE, "~%016llx", (unsigned long long) h);
  }
  snprintf(out, PATH_MAX, "%s/rows/%s", TABLEP->path, name);
  return 0;
}

/* The body of the row file read (of *n bytes): past the key a long key's file starts with; NULL when it holds another key. */
static unsigned char *rowBody(unsigned char *b, size_t *n, const unsigned char *k, size_t kn) {
  if (kn <= MAXKEY) return b;
  if (*n < 4 + kn || ((size_t) b[0] << 24 | b[1] << 16 | b[2] << 8 | b[3]) != kn || memcmp(b + 4, k, kn)) return NULL;
  *n -= 4 + kn;
  return b + 4 + kn;
}

JNIEXPORT jbyteArray JNICALL Java_com_galvitor_fs_Inode_rowGet(JNIEnv *env, jclass cl, jlong h, jlong tp, jbyteArray key) {
  char p[PATH_MAX]; size_t n, kn;
  unsigned char *k, *b = rowFile(env, tp, key, p, &k, &kn) ? NULL : readAll(p, &n), *body = b ? rowBody(b, &n, k, kn) : NULL;
  jbyteArray r = body ? jbytes(env, body, n) : NULL;
  free(b); free(k);
  return r;
}

JNIEXPORT jint JNICALL Java_com_galvitor_fs_Inode_rowPut(JNIEnv *env, jclass cl, jlong h, jlong tp, jbyteArray key, jbyteArray body) {
  char p[PATH_MAX]; size_t n, kn;
  unsigned char *k;
  int e = rowFile(env, tp, key, p, &k, &kn);
  unsigned char *b = e ? NULL : cbytes(env, body, &n);
  if (!e && kn > MAXKEY) {
    Buf f = {0};
    unsigned char len[4] = { kn >> 24, kn >> 16, kn >> 8, kn };
    bput(&f, len, 4); bput(&f, k, kn); bput(&f, b, n);
    free(b); b = f.b; n = f.n;
  }
  int replaced = !e && access(p, F_OK) == 0;
  if (!e) e = writeAll(p, b, n);
  size_t bn = n;
  if (!e) replicate(TABLEP->path, k, kn, rowBody(b, &bn, k, kn), bn, replaced ? 2 : 0);
  free(b); free(k);
  long long grown = e ? 0 : getNum(TABLEP->path, "user.maprfs.grown", 0) + n;
  if (grown >= SPLIT_CHECK) splitTablets(TABLEP->path);
  if (!e) setNum(TABLEP->path, "user.maprfs.grown", grown >= SPLIT_CHECK ? 0 : grown);
  return e;
}

JNIEXPORT jint JNICALL Java_com_galvitor_fs_Inode_rowDelete(JNIEnv *env, jclass cl, jlong h, jlong tp, jbyteArray key) {
  char p[PATH_MAX]; size_t kn;
  unsigned char *k;
  int e = rowFile(env, tp, key, p, &k, &kn);
  if (!e && unlink(p)) e = errno;
  if (!e) replicate(TABLEP->path, k, kn, NULL, 0, 1);
  free(k);
  return e;
}

typedef struct { unsigned char *k; size_t n; char *name; } Row;

static int byKey(const void *a, const void *b) {
  const Row *x = a, *y = b;
  return keyCmp(x->k, x->n, y->k, y->n);
}

/* The rows of the table sorted by key; returns their number (-1 on error). */
static int sortedRows(const char *t, Row **out) {
  char p[PATH_MAX]; struct dirent **l;
  snprintf(p, sizeof p, "%s/rows", t);
  int n = scandir(p, &l, rowName, NULL), k = 0;
  if (n < 0) return -1;
  *out = calloc(n + 1, sizeof **out);
  for (int i = 0; i < n; i++) {
    Row *r = &(*out)[k];
    if ((r->k = rowKey(p, l[i]->d_name, &r->n))) { r->name = strdup(l[i]->d_name); k++; }
    free(l[i]);
  }
  free(l);
  qsort(*out, k, sizeof **out, byKey);
  return k;
}

static void freeRows(Row *l, int n) {
  if (n < 0) return;
  for (int i = 0; i < n; i++) { free(l[i].k); free(l[i].name); }
  free(l);
}

/* Splits each tablet of more than TABLET_MAX row bytes in two, between the rows (with a quarter to three quarters
 * of its bytes before them) that the shortest key separates, nearest its middle among those: the new split key is
 * the shortest start of the later row's key that sorts after the row before it (none longer than MAXKEY). */
static void splitTablets(const char *t) {
  char p[PATH_MAX], **splits; Row *l; struct stat st;
  int n = sortedRows(t, &l), ns = readSplits(t, &splits), k = 0, start = 0, added = 0;
  if (n < 0 || ns < 0) { freeRows(l, n); freeList(splits, ns > 0 ? ns : 0); return; }
  long long *sz = calloc(n + 1, sizeof *sz), tot = 0;
  for (int i = 0; i < n; i++) { snprintf(p, sizeof p, "%s/rows/%s", t, l[i].name); if (stat(p, &st) == 0) sz[i] = st.st_size; }
  splits = realloc(splits, (ns + n + 1) * sizeof *splits);
  unsigned char sk[MAXKEY];
  for (int i = 0; i <= n; i++) {
    size_t sn = 0;
    if (i < n && (k >= ns || (sn = unhex(splits[k], sk), keyCmp(l[i].k, l[i].n, sk, sn) < 0))) { tot += sz[i]; continue; }
    long long left = 0, bd = 0;
    size_t bc = 0;
    int best = 0;
    for (int m = start + 1; tot > TABLET_MAX && m < i; m++) {
      left += sz[m - 1];
      long long d = llabs(2 * left - tot);
      size_t c = 0;
      while (d <= tot / 2 && c < l[m - 1].n && l[m].k[c] == l[m - 1].k[c]) c++;
      if (d <= tot / 2 && (!best || c < bc || (c == bc && d < bd))) { best = m; bc = c; bd = d; }
    }
    if (best && bc < MAXKEY) { splits[ns + added] = malloc(2 * (bc + 1) + 1); hexKey(l[best].k, bc + 1, splits[ns + added++]); }
    while (i < n && k < ns && (sn = unhex(splits[k], sk), keyCmp(l[i].k, l[i].n, sk, sn) >= 0)) k++;
    start = i; tot = i < n ? sz[i] : 0;
  }
  if (added) writeSplits(t, splits, ns + added);
  freeList(splits, ns + added);
  freeRows(l, n); free(sz);
}

/* Up to max rows from start (inclusive) to stop (exclusive; empty: the end) as key, body, key, body ... */
JNIEXPORT jobjectArray JNICALL Java_com_galvitor_fs_Inode_rowScan(JNIEnv *env, jclass cl, jlong h, jlong tp, jbyteArray start,
                                                                 jbyteArray stop, jint max) {
  char p[PATH_MAX]; Row *l;
  size_t sn, en;
  unsigned char *s = cbytes(env, start, &sn), *t = cbytes(env, stop, &en);
  int n = sortedRows(TABLEP->path, &l);
  jobjectArray r = NULL;
  if (n >= 0) {
    int lo = 0, hi = n, k = 0;
    while (lo < hi) { int m = (lo + hi) / 2; if (keyCmp(l[m].k, l[m].n, s, sn) < 0) lo = m + 1; else hi = m; }
    int end = lo;
    while (end < n && end - lo < max && (!en || keyCmp(l[end].k, l[end].n, t, en) < 0)) end++;
    r = (*env)->NewObjectArray(env, 2 * (end - lo), (*env)->FindClass(env, "[B"), NULL);
    for (int i = lo; i < end && r; i++) {
      size_t bn;
      snprintf(p, sizeof p, "%s/rows/%s", TABLEP->path, l[i].name);
      unsigned char *b = readAll(p, &bn), *body = b ? rowBody(b, &bn, l[i].k, l[i].n) : NULL;
      if (!body) { free(b); continue; }   /* deleted since the listing */
      jbyteArray jk = jbytes(env, l[i].k, l[i].n), jb = jbytes(env, body, bn);
      (*env)->SetObjectArrayElement(env, r, k++, jk);
      (*env)->SetObjectArrayElement(env, r, k++, jb);
      (*env)->DeleteLocalRef(env, jk); (*env)->DeleteLocalRef(env, jb);
      free(b);
    }
    if (r && k < 2 * (end - lo)) {
      jobjectArray c = (*env)->NewObjectArray(env, k, (*env)->FindClass(env, "[B"), NULL);
      for (int i = 0; i < k && c; i++) (*env)->SetObjectArrayElement(env, c, i, (*env)->GetObjectArrayElement(env, r, i));
      r = c;
    }
    freeRows(l, n);
  }
  free(s); free(t);
  return r;
}

/* ---- ACEs and extended attributes: ACEs are kept as xattrs user.maprfs.ace.<access type>, user xattrs as they are named ---- */
#define ACE_X "user.maprfs.ace."

static int dropAces(const char *path) {
  char names[65536];
  ssize_t n = listxattr(path, names, sizeof names);
  if (n < 0) return errno;
  for (char *s = names; s < names + n; s += strlen(s) + 1)
    if (!strncmp(s, ACE_X, strlen(ACE_X)) && removexattr(path, s)) return errno;
  return 0;
}

JNIEXPORT void JNICALL JF(setaces)(JNIEnv *env, jobject self, jlong h, jstring name, jintArray types, jobjectArray exprs, jobject err) {
  char path[PATH_MAX], key[64];
  fullPath(CLIENT, env, name, path);
  int e = inSnapshot(CLIENT, path) ? EROFS : dropAces(path);
  jsize n = types ? (*env)->GetArrayLength(env, types) : 0;
  jint *t = n ? (*env)->GetIntArrayElements(env, types, NULL) : NULL;
  for (jsize i = 0; i < n && !e; i++) {
    jstring js = (jstring) (*env)->GetObjectArrayElement(env, exprs, i);
    const char *s = js ? (*env)->GetStringUTFChars(env, js, NULL) : NULL;
    snprintf(key, sizeof key, ACE_X "%d", (int) t[i]);
    if (setxattr(path, key, s ? s : "", s ? strlen(s) : 0, 0)) e = errno;
    if (s) (*env)->ReleaseStringUTFChars(env, js, s);
  }
  if (t) (*env)->ReleaseIntArrayElements(env, types, t, JNI_ABORT);
  setErr(env, err, e);
}

JNIEXPORT void JNICALL JF(deleteaces)(JNIEnv *env, jobject self, jlong h, jstring name, jobject err) {
  char path[PATH_MAX];
  fullPath(CLIENT, env, name, path);
  setErr(env, err, inSnapshot(CLIENT, path) ? EROFS : dropAces(path));
}

/* flags: XATTR_CREATE (fail if present), XATTR_REPLACE (fail if absent) or 0. */
JNIEXPORT jint JNICALL JF(setxattr)(JNIEnv *env, jobject self, jlong h, jstring name, jstring xname, jbyteArray val, jint flags) {
  char path[PATH_MAX];
  fullPath(CLIENT, env, name, path);
  const char *x = (*env)->GetStringUTFChars(env, xname, NULL);
  jsize n = val ? (*env)->GetArrayLength(env, val) : 0;
  jbyte *b = n ? (*env)->GetByteArrayElements(env, val, NULL) : NULL;
  int e = inSnapshot(CLIENT, path) ? EROFS : setxattr(path, x, b ? (const char *) b : "", n, flags) ? errno : 0;
  if (b) (*env)->ReleaseByteArrayElements(env, val, b, JNI_ABORT);
  (*env)->ReleaseStringUTFChars(env, xname, x);
  return e;
}

JNIEXPORT jint JNICALL JF(removexattr)(JNIEnv *env, jobject self, jlong h, jstring name, jstring xname) {
  char path[PATH_MAX];
  fullPath(CLIENT, env, name, path);
  const char *x = (*env)->GetStringUTFChars(env, xname, NULL);
  int e = inSnapshot(CLIENT, path) ? EROFS : removexattr(path, x) ? errno : 0;
  (*env)->ReleaseStringUTFChars(env, xname, x);
  return e;
}

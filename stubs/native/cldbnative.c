/* Stand-in for the native CLDB library (com.galvitor.fs.cldb.jni.CldbNative): container cache, file-server work stores, guts memory, DARE keys, log roll-over. */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <malloc.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/mman.h>
#include <sys/stat.h>
#include <unistd.h>
#include <openssl/evp.h>
#include <openssl/hmac.h>
#include <openssl/rand.h>

#define JF(name) Java_com_galvitor_fs_cldb_jni_CldbNative_##name
#define NBUCKETS 4096

static pthread_mutex_t gLock = PTHREAD_MUTEX_INITIALIZER;
static long long nContainers, locBytes, sizeBytes, nCmds, cmdBytes, nQueues, cacheLimit;

static jbyteArray newBytes(JNIEnv *env, const void *p, int len) {
  jbyteArray a = (*env)->NewByteArray(env, len);
  if (a) (*env)->SetByteArrayRegion(env, a, 0, len, (const jbyte *) p);
  return a;
}

static unsigned char *copyBytes(JNIEnv *env, jbyteArray a, int len) {
  unsigned char *p = malloc(len > 0 ? len : 1);
  if (a && len > 0) (*env)->GetByteArrayRegion(env, a, 0, len, (jbyte *) p);
  return p;
}

/* ---- container location cache: cid -> (location bytes, size bytes) ---- */
typedef struct Cached { int cid; int locLen, szLen; unsigned char *loc, *sz; struct Cached *next; } Cached;
static Cached *cache[NBUCKETS];
static unsigned evictCursor;

static Cached **findCached(int cid) {
  Cached **pp = &cache[(unsigned) cid % NBUCKETS];
  while (*pp && (*pp)->cid != cid) pp = &(*pp)->next;
  return pp;
}

static void dropCached(Cached **pp) {
  Cached *c = *pp;
  *pp = c->next;
  locBytes -= c->locLen; sizeBytes -= c->szLen; nContainers--;
  free(c->loc); free(c->sz); free(c);
}

/* Evicts other containers until the cache is back within the memory given to initCLDBJNI. */
static int evict(int keepCid) {
  int evicted = 0;
  for (int scanned = 0; cacheLimit > 0 && locBytes + sizeBytes > cacheLimit && scanned < NBUCKETS; scanned++) {
    Cached **pp = &cache[evictCursor];
    while (*pp && locBytes + sizeBytes > cacheLimit) {
      if ((*pp)->cid == keepCid) pp = &(*pp)->next; else { dropCached(pp); evicted = 1; }
    }
    evictCursor = (evictCursor + 1) % NBUCKETS;
  }
  return evicted;
}

JNIEXPORT void JNICALL JF(initCLDBJNI)(JNIEnv *env, jclass c, jlong mem) {
  pthread_mutex_lock(&gLock); cacheLimit = mem; pthread_mutex_unlock(&gLock);
}

JNIEXPORT jboolean JNICALL JF(putContainerInCache)(JNIEnv *env, jclass cl, jint cid, jbyteArray loc, jint locLen, jbyteArray sz, jint szLen) {
  unsigned char *l = loc ? copyBytes(env, loc, locLen) : NULL, *s = sz ? copyBytes(env, sz, szLen) : NULL;
  pthread_mutex_lock(&gLock);
  Cached **pp = findCached(cid), *c = *pp;
  if (!c) { c = calloc(1, sizeof *c); c->cid = cid; *pp = c; nContainers++; }
  if (l) { locBytes += locLen - c->locLen; free(c->loc); c->loc = l; c->locLen = locLen; }
  if (s) { sizeBytes += szLen - c->szLen; free(c->sz); c->sz = s; c->szLen = szLen; }
  int evicted = evict(cid);
  pthread_mutex_unlock(&gLock);
  return evicted ? JNI_TRUE : JNI_FALSE;
}

/* The static part has fields the location part lacks; appending protobuf bytes merges them. */
JNIEXPORT void JNICALL JF(mergeStaticContainerInfo)(JNIEnv *env, jclass cl, jint cid, jbyteArray data, jint len) {
  unsigned char *d = copyBytes(env, data, len);
  pthread_mutex_lock(&gLock);
  Cached **pp = findCached(cid), *c = *pp;
  if (!c) { c = calloc(1, sizeof *c); c->cid = cid; *pp = c; nContainers++; }
  c->loc = realloc(c->loc, c->locLen + len + 1);
  memcpy(c->loc + c->locLen, d, len);
  c->locLen += len; locBytes += len;
  pthread_mutex_unlock(&gLock);
  free(d);
}

JNIEXPORT void JNICALL JF(removeCachedContainer)(JNIEnv *env, jclass cl, jint cid) {
  pthread_mutex_lock(&gLock);
  Cached **pp = findCached(cid);
  if (*pp) dropCached(pp);
  pthread_mutex_unlock(&gLock);
}

static jbyteArray getCached(JNIEnv *env, int cid, int size) {
  jbyteArray r = NULL;
  pthread_mutex_lock(&gLock);
  Cached *c = *findCached(cid);
  if (c && (size ? c->sz : c->loc)) r = newBytes(env, size ? c->sz : c->loc, size ? c->szLen : c->locLen);
  pthread_mutex_unlock(&gLock);
  return r;
}

JNIEXPORT jbyteArray JNICALL JF(getContainerLocationInfo)(JNIEnv *env, jclass cl, jint cid) { return getCached(env, cid, 0); }
JNIEXPORT jbyteArray JNICALL JF(getContainerSizeInfo)(JNIEnv *env, jclass cl, jint cid) { return getCached(env, cid, 1); }

/* ---- work stores: per container a FIFO of serialized FileServerCommands (callers hold a lock per store) ---- */
typedef struct Cmd { int work; long long seq; int len; unsigned char *buf; struct Cmd *next; } Cmd;
typedef struct Queue { int cid, waiting, n; Cmd *head; struct Queue *next; } Queue;
typedef struct Store { int isSp; Queue *q[NBUCKETS]; } Store;

static int wInvalid = -2, wReconnect = -2, wMaster = -2, wResync = -2;

static int workNumber(JNIEnv *env, jclass cls, const char *name) {
  jfieldID f = (*env)->GetStaticFieldID(env, cls, name, "Lcom/galvitor/fs/cldb/proto/CLDBProto$FileServerCommand$FileServerWork;");
  if (!f) return -2;
  jobject o = (*env)->GetStaticObjectField(env, cls, f);
  jmethodID m = (*env)->GetMethodID(env, cls, "getNumber", "()I");
  return m ? (*env)->CallIntMethod(env, o, m) : -2;
}

/* The work numbers come from the generated enum, so they follow whatever the .proto assigns. */
static jlong newStore(JNIEnv *env, int isSp) {
  if (wResync == -2) {
    jclass cls = (*env)->FindClass(env, "com/galvitor/fs/cldb/proto/CLDBProto$FileServerCommand$FileServerWork");
    if (!cls) return 0;
    wInvalid = workNumber(env, cls, "CONTAINER_INVALID");
    wReconnect = workNumber(env, cls, "SERVER_RECONNECT");
    wMaster = workNumber(env, cls, "SERVER_MASTER_FOR_CONTAINER");
    wResync = workNumber(env, cls, "SERVER_RESYNC");
  }
  Store *s = calloc(1, sizeof *s);
  s->isSp = isSp;
  return (jlong) (intptr_t) s;
}

JNIEXPORT jlong JNICALL JF(initFSWorkStore)(JNIEnv *env, jclass cl, jlong fsId) { return newStore(env, 0); }
JNIEXPORT jlong JNICALL JF(initSPWorkStore)(JNIEnv *env, jclass cl, jstring spId) { return newStore(env, 1); }

static int expectsReply(int w) { return w == wInvalid || w == wReconnect || w == wMaster || w == wResync; }

static Queue **findQueue(Store *s, int cid) {
  Queue **pp = &s->q[(unsigned) cid % NBUCKETS];
  while (*pp && (*pp)->cid != cid) pp = &(*pp)->next;
  return pp;
}

static void freeCmd(Cmd *c) {
  __atomic_sub_fetch(&nCmds, 1, __ATOMIC_RELAXED);
  __atomic_sub_fetch(&cmdBytes, c->len, __ATOMIC_RELAXED);
  free(c->buf); free(c);
}

static void removeQueue(Store *s, int cid) {
  Queue **pp = findQueue(s, cid), *q = *pp;
  if (!q) return;
  *pp = q->next;
  for (Cmd *c = q->head, *n; c; c = n) { n = c->next; freeCmd(c); }
  free(q);
  __atomic_sub_fetch(&nQueues, 1, __ATOMIC_RELAXED);
}

/* Unlinks the command at *pp; taking the head also ends a wait for its reply. */
static void unlinkCmd(Queue *q, Cmd **pp) {
  Cmd *c = *pp;
  if (c == q->head) q->waiting = 0;
  *pp = c->next; q->n--;
  freeCmd(c);
}

static void dropIfEmpty(Store *s, Queue *q) { if (q->n == 0) removeQueue(s, q->cid); }

#define STORE ((Store *) (intptr_t) h)

JNIEXPORT jboolean JNICALL JF(addFSCommand)(JNIEnv *env, jclass cl, jlong h, jint cid, jbyteArray buf, jint len, jint work, jlong seq, jint subType) {
  Queue **pp = findQueue(STORE, cid), *q = *pp;
  if (!q) { q = calloc(1, sizeof *q); q->cid = cid; *pp = q; __atomic_add_fetch(&nQueues, 1, __ATOMIC_RELAXED); }
  Cmd *c = calloc(1, sizeof *c), **tail = &q->head;
  c->work = work; c->seq = seq; c->len = len; c->buf = copyBytes(env, buf, len);
  while (*tail) tail = &(*tail)->next;
  *tail = c; q->n++;
  __atomic_add_fetch(&nCmds, 1, __ATOMIC_RELAXED);
  __atomic_add_fetch(&cmdBytes, len, __ATOMIC_RELAXED);
  return JNI_TRUE;
}

/* Takes the head: a command expecting a reply stays at the head and blocks the queue until cleared. */
static int takeCommand(Queue *q, unsigned char **bytes, int *len) {
  Cmd *c = q->head;
  if (q->waiting || !c) return 0;
  *bytes = malloc(c->len + 1); memcpy(*bytes, c->buf, c->len); *len = c->len;
  if (expectsReply(c->work)) q->waiting = 1;
  else { q->head = c->next; q->n--; freeCmd(c); }
  return 1;
}

static jobjectArray toArray(JNIEnv *env, unsigned char **bufs, int *lens, int n) {
  jclass bc = (*env)->FindClass(env, "[B");
  jobjectArray r = (*env)->NewObjectArray(env, n, bc, NULL);
  for (int i = 0; i < n && r; i++) {
    jbyteArray b = newBytes(env, bufs[i] ? bufs[i] : (unsigned char *) "", bufs[i] ? lens[i] : 0);
    (*env)->SetObjectArrayElement(env, r, i, b);
    (*env)->DeleteLocalRef(env, b);
    free(bufs[i]);
  }
  return r;
}

/* Commands of one container for a heartbeat: at least one, then until the byte limit or the count is reached. */
JNIEXPORT jobjectArray JNICALL JF(getFSWorkCmds)(JNIEnv *env, jclass cl, jlong h, jint cid, jint sizeLimit, jint maxCmds) {
  Queue *q = *findQueue(STORE, cid);
  if (!q) return NULL;
  int cap = q->n, n = 0, total = 0;
  unsigned char **bufs = calloc(cap + 1, sizeof *bufs); int *lens = calloc(cap + 1, sizeof *lens);
  do {
    if (n >= cap || !takeCommand(q, &bufs[n], &lens[n])) break;
    total += lens[n++];
  } while (total < sizeLimit && n < maxCmds);
  jobjectArray r = n ? toArray(env, bufs, lens, n) : NULL;
  free(bufs); free(lens);
  return r;
}

static int cmpQueue(const void *a, const void *b) {
  int x = (*(Queue * const *) a)->cid, y = (*(Queue * const *) b)->cid;
  return x < y ? -1 : x > y;
}

/* All queues in ascending container id order; *n receives the count. */
static Queue **sortedQueues(Store *s, int *n) {
  int cnt = 0, cap = 64;
  Queue **all = malloc(cap * sizeof *all);
  for (int b = 0; b < NBUCKETS; b++)
    for (Queue *q = s->q[b]; q; q = q->next) {
      if (cnt == cap) all = realloc(all, (cap *= 2) * sizeof *all);
      all[cnt++] = q;
    }
  qsort(all, cnt, sizeof *all, cmpQueue);
  *n = cnt;
  return all;
}

/* Heads of the queues not waiting for a reply, within the byte limit. Result: master commands from
 * the front, one empty entry, then the other commands last to first. */
JNIEXPORT jobjectArray JNICALL JF(getSpWorkCmds)(JNIEnv *env, jclass cl, jlong h, jint sizeLimit) {
  int nq, nm = 0, no = 0, total = 0;
  Queue **all = sortedQueues(STORE, &nq);
  unsigned char **m = calloc(nq + 1, sizeof *m), **o = calloc(nq + 1, sizeof *o);
  int *ml = calloc(nq + 1, sizeof *ml), *ol = calloc(nq + 1, sizeof *ol);
  for (int i = 0; i < nq; i++) {
    Queue *q = all[i];
    if (q->waiting || !q->head) continue;
    if (total + q->head->len >= sizeLimit) break;
    total += q->head->len;
    int isMaster = q->head->work == wMaster;
    if (isMaster) { takeCommand(q, &m[nm], &ml[nm]); nm++; }
    else { takeCommand(q, &o[no], &ol[no]); no++; dropIfEmpty(STORE, q); }
  }
  unsigned char **bufs = calloc(nm + no + 1, sizeof *bufs); int *lens = calloc(nm + no + 1, sizeof *lens);
  for (int i = 0; i < nm; i++) bufs[i] = m[i], lens[i] = ml[i];
  for (int i = 0; i < no; i++) bufs[nm + no - i] = o[i], lens[nm + no - i] = ol[i];
  jobjectArray r = toArray(env, bufs, lens, nm + no + 1);
  free(all); free(m); free(o); free(ml); free(ol); free(bufs); free(lens);
  return r;
}

JNIEXPORT jintArray JNICALL JF(getCidsWithPendingWork)(JNIEnv *env, jclass cl, jlong h) {
  if (!STORE->isSp) return NULL;
  int nq, n = 0;
  Queue **all = sortedQueues(STORE, &nq);
  jint *cids = malloc((nq + 1) * sizeof *cids);
  for (int i = 0; i < nq; i++) if (all[i]->waiting) cids[n++] = all[i]->cid;
  jintArray r = (*env)->NewIntArray(env, n);
  if (r) (*env)->SetIntArrayRegion(env, r, 0, n, cids);
  free(all); free(cids);
  return r;
}

/* Pages through the queues after lastCid (a storage pool store lists only those awaiting a reply). */
JNIEXPORT jobjectArray JNICALL JF(getFSWorkCmdsForDump)(JNIEnv *env, jclass cl, jlong h, jint lastCid, jint maxUnits) {
  int nq, n = 0, cap = 16, start = (lastCid == 0);
  Queue **all = sortedQueues(STORE, &nq);
  unsigned char **bufs = malloc(cap * sizeof *bufs); int *lens = malloc(cap * sizeof *lens);
  for (int i = 0; i < nq && n < maxUnits; i++) {
    Queue *q = all[i];
    if (!start) { start = (q->cid == lastCid); continue; }
    if (STORE->isSp && !q->waiting) continue;
    for (Cmd *c = q->head; c; c = c->next) {
      if (n == cap) { cap *= 2; bufs = realloc(bufs, cap * sizeof *bufs); lens = realloc(lens, cap * sizeof *lens); }
      bufs[n] = malloc(c->len + 1); memcpy(bufs[n], c->buf, c->len); lens[n++] = c->len;
    }
  }
  jobjectArray r = n ? toArray(env, bufs, lens, n) : NULL;
  free(all); free(bufs); free(lens);
  return r;
}

/* Drops every reply-expecting command but the one awaiting its reply. */
JNIEXPORT void JNICALL JF(removeReplicaChainCommands)(JNIEnv *env, jclass cl, jlong h, jint cid) {
  Queue *q = *findQueue(STORE, cid);
  if (!q) return;
  for (Cmd **pp = &q->head; *pp;) {
    if (expectsReply((*pp)->work) && !(q->waiting && *pp == q->head)) { Cmd *c = *pp; *pp = c->next; q->n--; freeCmd(c); }
    else pp = &(*pp)->next;
  }
  dropIfEmpty(STORE, q);
}

JNIEXPORT void JNICALL JF(clearFileServerContainerWorkUnit)(JNIEnv *env, jclass cl, jlong h, jint cid) {
  Queue *q = *findQueue(STORE, cid);
  if (!q || !q->waiting) return;
  unlinkCmd(q, &q->head);
  dropIfEmpty(STORE, q);
}

JNIEXPORT void JNICALL JF(clearMatchingFileServerContainerWorkUnit)(JNIEnv *env, jclass cl, jlong h, jint cid, jlong seq, jint work) {
  Queue *q = *findQueue(STORE, cid);
  if (!q) return;
  for (Cmd **pp = &q->head; *pp; pp = &(*pp)->next) {
    Cmd *c = *pp;
    if (expectsReply(c->work) && c->seq != 0 && c->seq == seq && c->work == work) { unlinkCmd(q, pp); break; }
  }
  dropIfEmpty(STORE, q);
}

JNIEXPORT void JNICALL JF(resetFileServerCommand)(JNIEnv *env, jclass cl, jlong h, jint cid) { removeQueue(STORE, cid); }

/* Removes the trailing run of reply-expecting commands; a command awaiting its reply stays. */
JNIEXPORT void JNICALL JF(clearAllFileServerWork)(JNIEnv *env, jclass cl, jlong h, jint cid) {
  Queue *q = *findQueue(STORE, cid);
  if (!q) return;
  for (;;) {
    Cmd **last = NULL, **pp = &q->head;
    for (; *pp; pp = &(*pp)->next) last = pp;
    if (!last || !expectsReply((*last)->work) || (q->waiting && *last == q->head)) break;
    Cmd *c = *last; *last = NULL; q->n--; freeCmd(c);
  }
  dropIfEmpty(STORE, q);
}

JNIEXPORT jbyteArray JNICALL JF(getFileServerContainerWorkUnit)(JNIEnv *env, jclass cl, jlong h, jint cid) {
  Queue *q = *findQueue(STORE, cid);
  return q && q->waiting ? newBytes(env, q->head->buf, q->head->len) : NULL;
}

JNIEXPORT jint JNICALL JF(getNextWork)(JNIEnv *env, jclass cl, jlong h, jint cid) {
  Queue *q = *findQueue(STORE, cid);
  for (Cmd *c = q ? q->head : NULL; c; c = c->next) if (expectsReply(c->work)) return c->work;
  return -1;
}

JNIEXPORT jobjectArray JNICALL JF(getAllResyncWorkUnits)(JNIEnv *env, jclass cl, jlong h, jint cid) {
  Queue *q = *findQueue(STORE, cid);
  if (!q || !q->waiting) return NULL;
  unsigned char **bufs = calloc(q->n + 1, sizeof *bufs); int *lens = calloc(q->n + 1, sizeof *lens), n = 0;
  for (Cmd *c = q->head; c; c = c->next)
    if (c->work == wResync) { bufs[n] = malloc(c->len + 1); memcpy(bufs[n], c->buf, c->len); lens[n++] = c->len; }
  jobjectArray r = toArray(env, bufs, lens, n);
  free(bufs); free(lens);
  return r;
}

JNIEXPORT jboolean JNICALL JF(hasPendingResyncCommand)(JNIEnv *env, jclass cl, jlong h, jint cid) {
  Queue *q = *findQueue(STORE, cid);
  for (Cmd *c = q ? q->head : NULL; c; c = c->next) if (c->work == wResync) return JNI_TRUE;
  return JNI_FALSE;
}

/* ---- memory info (CLDBProto.NativeMemoryInfo fields 1-12 varint, 13 repeated malloc figures) ---- */
static int putVarint(unsigned char *p, unsigned long long v) {
  int n = 0;
  while (v >= 0x80) { p[n++] = (unsigned char) (v | 0x80); v >>= 7; }
  p[n++] = (unsigned char) v;
  return n;
}

static int putField(unsigned char *p, int field, long long v) { int n = putVarint(p, (unsigned long long) field << 3); return n + putVarint(p + n, (unsigned long long) v); }

JNIEXPORT jbyteArray JNICALL JF(getMemoryInfo)(JNIEnv *env, jclass cl, jboolean trim) {
  unsigned char buf[512]; int n = 0;
  pthread_mutex_lock(&gLock);
  long long nc = nContainers, lb = locBytes, sb = sizeBytes;
  pthread_mutex_unlock(&gLock);
  long long ncmd = __atomic_load_n(&nCmds, __ATOMIC_RELAXED), cb = __atomic_load_n(&cmdBytes, __ATOMIC_RELAXED);
  long long nq = __atomic_load_n(&nQueues, __ATOMIC_RELAXED);
  long long cached = nc * (long long) sizeof(Cached), holders = ncmd * (long long) sizeof(Cmd), qb = nq * (long long) sizeof(Queue);
  long long v[] = { nc, cached, ncmd, holders, cb, nq, qb, lb, sb, lb, sb, cached + holders + cb + qb + lb + sb };
  for (int i = 0; i < 12; i++) n += putField(buf + n, i + 1, v[i]);
  struct mallinfo2 mi = mallinfo2();
  size_t m[] = { mi.arena, mi.ordblks, mi.smblks, mi.hblks, mi.hblkhd, mi.usmblks, mi.fsmblks, mi.uordblks, mi.fordblks, mi.keepcost };
  for (int i = 0; i < 10; i++) n += putField(buf + n, 13, (long long) m[i]);
  if (trim) malloc_trim(0);
  return newBytes(env, buf, n);
}

JNIEXPORT jboolean JNICALL JF(introduceMemoryLeak)(JNIEnv *env, jclass cl, jint mb) {
  void *p = malloc((size_t) mb << 20);
  if (!p) return JNI_FALSE;
  memset(p, 0xa5, (size_t) mb << 20);
  return JNI_TRUE;
}

JNIEXPORT void JNICALL JF(crashCLDBWithCoreDump)(JNIEnv *env, jclass cl, jboolean dump) { if (dump) abort(); }

/* ---- guts memory: a header region per RPC module plus the IP stats region, owned by this process ---- */
static void *guts; static size_t gutsLen, ipStatsOff;

JNIEXPORT jlong JNICALL JF(createCldbGutsSharedMemory)(JNIEnv *env, jclass cl, jint port, jint extra, jint modules) {
  pthread_mutex_lock(&gLock);
  if (!guts) {
    ipStatsOff = 4096 + (size_t) (modules > 0 ? modules : 1) * 4096;
    gutsLen = ipStatsOff + (size_t) (extra > 0 ? extra : 0);
    guts = mmap(NULL, gutsLen, PROT_READ | PROT_WRITE, MAP_SHARED | MAP_ANONYMOUS, -1, 0);
    if (guts == MAP_FAILED) guts = NULL;
    else { *(int *) guts = port; if (extra <= 0) ipStatsOff = 0; }
  }
  pthread_mutex_unlock(&gLock);
  return (jlong) (intptr_t) guts;
}

JNIEXPORT jlong JNICALL JF(getCldbIPStats)(JNIEnv *env, jclass cl) {
  return guts && ipStatsOff ? (jlong) (intptr_t) ((char *) guts + ipStatsOff) : 0;
}

JNIEXPORT void JNICALL JF(exitCLDBJNI)(JNIEnv *env, jclass cl) { fflush(NULL); }

/* ---- stdout/stderr log roll-over: name -> name.1 -> ... -> name.roll, then name is emptied in place ---- */
JNIEXPORT void JNICALL JF(CheckForStdIoLogRollOver)(JNIEnv *env, jclass cl, jstring jname, jlong maxSize, jint roll) {
  const char *name = (*env)->GetStringUTFChars(env, jname, NULL);
  struct stat st;
  if (name && stat(name, &st) == 0 && st.st_size > maxSize && roll > 0) {
    size_t l = strlen(name) + 16;
    char *from = malloc(l), *to = malloc(l);
    for (int i = roll - 1; i >= 1; i--) {
      snprintf(from, l, "%s.%d", name, i); snprintf(to, l, "%s.%d", name, i + 1);
      rename(from, to);
    }
    snprintf(to, l, "%s.1", name);
    int in = open(name, O_RDONLY), out = open(to, O_WRONLY | O_CREAT | O_TRUNC, 0644);
    char buf[65536]; ssize_t r;
    while (in >= 0 && out >= 0 && (r = read(in, buf, sizeof buf)) > 0) if (write(out, buf, r) != r) break;
    if (in >= 0) close(in);
    if (out >= 0) close(out);
    truncate(name, 0);
    free(from); free(to);
  }
  if (name) (*env)->ReleaseStringUTFChars(env, jname, name);
}

/* ---- DARE keys: derived from the master key this stand-in keeps in $MAPR_HOME/conf/dare.master.key ---- */
static unsigned char masterKey[32]; static int haveMaster;

static int loadMasterKey(void) {
  if (haveMaster) return 0;
  const char *home = getenv("MAPR_HOME");
  char path[4096];
  snprintf(path, sizeof path, "%s/conf/dare.master.key", home ? home : "/opt/mapr");
  int fd = open(path, O_RDONLY);
  if (fd >= 0) {
    haveMaster = read(fd, masterKey, 32) == 32;
    close(fd);
  }
  if (!haveMaster) {
    if (RAND_bytes(masterKey, 32) != 1) return 5;
    fd = open(path, O_WRONLY | O_CREAT | O_EXCL, 0600);
    if (fd >= 0) { if (write(fd, masterKey, 32) != 32) unlink(path); close(fd); }
    haveMaster = 1;
  }
  return 0;
}

/* Key-encryption key of a storage pool: HMAC-SHA256(master, sp id). */
static void spKek(const unsigned char *sp, int spLen, unsigned char kek[32]) {
  unsigned int l = 32;
  HMAC(EVP_sha256(), masterKey, 32, sp, spLen, kek, &l);
}

/* AES-256-GCM: 64 bytes = 16 IV + 32 ciphertext + 16 tag. */
static int gcm(int enc, const unsigned char kek[32], const unsigned char *in, unsigned char *out) {
  EVP_CIPHER_CTX *ctx = EVP_CIPHER_CTX_new();
  int l, ok = ctx && EVP_CipherInit_ex(ctx, EVP_aes_256_gcm(), NULL, NULL, NULL, enc)
      && EVP_CIPHER_CTX_ctrl(ctx, EVP_CTRL_GCM_SET_IVLEN, 16, NULL);
  if (enc) {
    ok = ok && RAND_bytes(out, 16) == 1 && EVP_CipherInit_ex(ctx, NULL, NULL, kek, out, 1)
        && EVP_CipherUpdate(ctx, out + 16, &l, in, 32) && EVP_CipherFinal_ex(ctx, out + 48, &l)
        && EVP_CIPHER_CTX_ctrl(ctx, EVP_CTRL_GCM_GET_TAG, 16, out + 48);
  } else {
    ok = ok && EVP_CipherInit_ex(ctx, NULL, NULL, kek, in, 0) && EVP_CipherUpdate(ctx, out, &l, in + 16, 32)
        && EVP_CIPHER_CTX_ctrl(ctx, EVP_CTRL_GCM_SET_TAG, 16, (void *) (in + 48))
        && EVP_CipherFinal_ex(ctx, out + 32, &l) > 0;
  }
  EVP_CIPHER_CTX_free(ctx);
  return ok ? 0 : 5;
}

static int readVarint(const unsigned char *p, int len, int *pos, unsigned long long *v) {
  *v = 0;
  for (int s = 0; *pos < len && s < 64; s += 7) {
    unsigned char b = p[(*pos)++];
    *v |= (unsigned long long) (b & 0x7f) << s;
    if (!(b & 0x80)) return 0;
  }
  return -1;
}

/* Walks a protobuf message; calls fn on each length-delimited value. Returns -1 if it is not a message. */
static int eachBytes(const unsigned char *p, int len, void (*fn)(const unsigned char *, int, void *), void *arg) {
  int pos = 0;
  unsigned long long key, v;
  while (pos < len) {
    if (readVarint(p, len, &pos, &key) || key >> 3 == 0) return -1;
    switch (key & 7) {
      case 0: if (readVarint(p, len, &pos, &v)) return -1; break;
      case 1: pos += 8; break;
      case 5: pos += 4; break;
      case 2: if (readVarint(p, len, &pos, &v) || v > (unsigned long long) (len - pos)) return -1;
              if (fn) fn(p + pos, (int) v, arg);
              pos += (int) v; break;
      default: return -1;
    }
  }
  return pos == len ? 0 : -1;
}

typedef struct { const unsigned char *sp; int spLen; unsigned char *out; int found; } Try;

static void tryEntry(const unsigned char *e, int len, void *arg) {
  Try *t = arg;
  unsigned char kek[32], plain[48];
  if (t->found || len != 64) return;
  spKek(t->sp, t->spLen, kek);
  if (gcm(0, kek, e, plain) == 0) { memcpy(t->out, plain, 32); t->found = 1; }
}

typedef struct { const unsigned char *enc; int encLen; Try t; } Search;

/* Every string in the disk list is tried as a storage pool id; nested messages are searched too. */
static void trySp(const unsigned char *s, int len, void *arg) {
  Search *se = arg;
  if (se->t.found) return;
  se->t.sp = s; se->t.spLen = len;
  eachBytes(se->enc, se->encLen, tryEntry, &se->t);
  if (!se->t.found && len > 0) eachBytes(s, len, trySp, se);
}

JNIEXPORT jint JNICALL JF(getDareMasterKey)(JNIEnv *env, jclass cl, jbyteArray out) {
  if (loadMasterKey() || (*env)->GetArrayLength(env, out) < 32) return 22;
  (*env)->SetByteArrayRegion(env, out, 0, 32, (jbyte *) masterKey);
  return 0;
}

/* Key and IV of a storage pool: HMAC-SHA512(master, guid as two big-endian longs). */
JNIEXPORT jint JNICALL JF(getKeyForSpGiud)(JNIEnv *env, jclass cl, jlongArray guid, jbyteArray out) {
  jlong g[2]; unsigned char in[16], key[64]; unsigned int l = 64;
  if (loadMasterKey() || !guid || (*env)->GetArrayLength(env, guid) < 2 || (*env)->GetArrayLength(env, out) < 64) return 22;
  (*env)->GetLongArrayRegion(env, guid, 0, 2, g);
  for (int i = 0; i < 16; i++) in[i] = (unsigned char) ((unsigned long long) g[i / 8] >> (56 - 8 * (i % 8)));
  HMAC(EVP_sha512(), masterKey, 32, in, 16, key, &l);
  (*env)->SetByteArrayRegion(env, out, 0, 64, (jbyte *) key);
  return 0;
}

JNIEXPORT jint JNICALL JF(encryptDareKey)(JNIEnv *env, jclass cl, jbyteArray sp, jbyteArray key, jbyteArray out) {
  int spLen = sp ? (*env)->GetArrayLength(env, sp) : 0;
  if (loadMasterKey() || !key || (*env)->GetArrayLength(env, key) < 32 || (*env)->GetArrayLength(env, out) < 64) return 22;
  unsigned char *s = copyBytes(env, sp, spLen), k[32], kek[32], enc[64];
  (*env)->GetByteArrayRegion(env, key, 0, 32, (jbyte *) k);
  spKek(s, spLen, kek);
  int rc = gcm(1, kek, k, enc);
  if (!rc) (*env)->SetByteArrayRegion(env, out, 0, 64, (jbyte *) enc);
  free(s);
  return rc;
}

static jint decrypt(JNIEnv *env, jbyteArray encKeys, jbyteArray spOrDisks, jbyteArray out, int disks) {
  int encLen = encKeys ? (*env)->GetArrayLength(env, encKeys) : 0, sLen = spOrDisks ? (*env)->GetArrayLength(env, spOrDisks) : 0;
  if (loadMasterKey() || (*env)->GetArrayLength(env, out) < 32) return 22;
  unsigned char *enc = copyBytes(env, encKeys, encLen), *s = copyBytes(env, spOrDisks, sLen), key[32];
  Search se = { enc, encLen, { s, sLen, key, 0 } };
  if (disks) eachBytes(s, sLen, trySp, &se); else eachBytes(enc, encLen, tryEntry, &se.t);
  if (se.t.found) (*env)->SetByteArrayRegion(env, out, 0, 32, (jbyte *) key);
  free(enc); free(s);
  return se.t.found ? 0 : 2;
}

JNIEXPORT jint JNICALL JF(decryptDareForSp)(JNIEnv *env, jclass cl, jbyteArray enc, jbyteArray sp, jbyteArray out) { return decrypt(env, enc, sp, out, 0); }
JNIEXPORT jint JNICALL JF(decryptDareKey)(JNIEnv *env, jclass cl, jbyteArray enc, jbyteArray disks, jbyteArray out) { return decrypt(env, enc, disks, out, 1); }

/* Stand-in for the native replication gateway library (com.galvitor.fs.gateway.jni.GatewayNative): takes the writes
 * the table stand-in (maprclient.c) sends for tables with an active external replica, in the frame described there,
 * and hands them to each replica's com.galvitor.fs.gateway.external.GatewaySink. */
#include <jni.h>
#include <errno.h>
#include <netinet/in.h>
#include <poll.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <time.h>
#include <unistd.h>

/* A replica's open stream: "TABLE to CONFIG" (the table and the replica's config path), and its GatewaySink. */
typedef struct { char *id; jobject sink; } Stream;
static Stream *streams;
static int nstreams;

static void logLine(FILE *log, const char *what, const char *v) {
  if (!log) return;
  time_t now = time(NULL); char ts[32];
  strftime(ts, sizeof ts, "%Y-%m-%d %H:%M:%S", localtime(&now));
  fprintf(log, "%s gateway %s %s\n", ts, what, v);
  fflush(log);
}

static long long nowMs(void) {
  struct timespec ts;
  clock_gettime(CLOCK_MONOTONIC, &ts);
  return ts.tv_sec * 1000LL + ts.tv_nsec / 1000000;
}

/* A frame being read: the next byte and the end; bad once it ran past the end. */
typedef struct { const unsigned char *p, *e; int bad; } Reader;

static uint32_t get4(Reader *r) {
  if (r->e - r->p < 4) { r->bad = 1; return 0; }
  uint32_t v = (uint32_t) r->p[0] << 24 | r->p[1] << 16 | r->p[2] << 8 | r->p[3];
  r->p += 4;
  return v;
}

static const unsigned char *getBytes(Reader *r, uint32_t *n) {
  *n = get4(r);
  if (r->bad || (uint32_t) (r->e - r->p) < *n) { r->bad = 1; *n = 0; return r->p; }
  r->p += *n;
  return r->p - *n;
}

static jstring getStr(JNIEnv *env, Reader *r) {
  uint32_t n;
  const unsigned char *s = getBytes(r, &n);
  char *c = strndup((const char *) s, n);
  jstring j = (*env)->NewStringUTF(env, c);
  free(c);
  return j;
}

static jbyteArray getArray(JNIEnv *env, Reader *r) {
  uint32_t n;
  const unsigned char *s = getBytes(r, &n);
  jbyteArray a = (*env)->NewByteArray(env, n);
  if (a) (*env)->SetByteArrayRegion(env, a, 0, n, (const jbyte *) s);
  return a;
}

static int failed(JNIEnv *env) {
  if (!(*env)->ExceptionCheck(env)) return 0;
  (*env)->ExceptionDescribe(env);
  (*env)->ExceptionClear(env);
  return 1;
}

static int readFull(int s, unsigned char *p, size_t n) {
  ssize_t r;
  for (; n > 0; p += r, n -= r) if ((r = read(s, p, n)) <= 0) return -1;
  return 0;
}

/* The stream of the table's replica, opened (OpenStream) the first time; NULL when it can't be opened. */
static jobject stream(JNIEnv *env, FILE *log, const char *table, jstring config, jboolean json, jintArray ids,
                      jobjectArray names, jobjectArray paths) {
  const char *c = (*env)->GetStringUTFChars(env, config, NULL);
  char *id = malloc(strlen(table) + strlen(c) + 5);
  sprintf(id, "%s to %s", table, c);
  (*env)->ReleaseStringUTFChars(env, config, c);
  for (int i = 0; i < nstreams; i++) if (!strcmp(streams[i].id, id)) { free(id); return streams[i].sink; }
  jclass cl = (*env)->FindClass(env, "com/galvitor/fs/gateway/external/GatewaySink");
  jobject sink = cl ? (*env)->NewObject(env, cl, (*env)->GetMethodID(env, cl, "<init>", "()V")) : NULL;
  jmethodID open = sink ? (*env)->GetMethodID(env, cl, "OpenStream",
      "(Ljava/lang/String;Ljava/lang/String;[I[Ljava/lang/String;[Ljava/lang/String;Z)I") : NULL;
  if (!open || (*env)->CallIntMethod(env, sink, open, config, NULL, ids, names, json ? paths : NULL, json) || failed(env)) {
    failed(env);
    logLine(log, "cannot open the stream of", id);
    free(id);
    return NULL;
  }
  streams = realloc(streams, (nstreams + 1) * sizeof *streams);
  streams[nstreams].id = id;
  streams[nstreams].sink = (*env)->NewGlobalRef(env, sink);
  return streams[nstreams++].sink;
}

/* Each stream's GatewaySink method of the name (FlushStream, CloseStream). */
static void callAll(JNIEnv *env, const char *name) {
  for (int i = 0; i < nstreams; i++) {
    jclass cl = (*env)->GetObjectClass(env, streams[i].sink);
    (*env)->CallIntMethod(env, streams[i].sink, (*env)->GetMethodID(env, cl, name, "()I"));
    failed(env);
    (*env)->DeleteLocalRef(env, cl);
  }
}

/* A MapRResult of the row (a row delete when del); NULL when it can't be made. */
static jobject result(JNIEnv *env, jclass rc, jbyteArray key, jbyteArray body, jboolean del) {
  jobject row = (*env)->NewObject(env, rc, (*env)->GetMethodID(env, rc, "<init>", "()V"));
  if (failed(env)) return NULL;
  (*env)->CallVoidMethod(env, row, (*env)->GetMethodID(env, rc, "setRow", "([B[B)V"), key, body);
  (*env)->CallVoidMethod(env, row, (*env)->GetMethodID(env, rc, "setIsDelete", "(Z)V"), del);
  return failed(env) ? NULL : row;
}

/* Hands the write of one connection to the streams of the table's replicas as a batch of one row (a put that
 * replaced a row: two, the row delete and the put). */
static void take(JNIEnv *env, FILE *log, int s) {
  unsigned char h[4];
  if (readFull(s, h, 4)) return;
  uint32_t n = (uint32_t) h[0] << 24 | h[1] << 16 | h[2] << 8 | h[3];
  unsigned char *f = malloc(n ? n : 1);
  if (readFull(s, f, n) || (*env)->PushLocalFrame(env, 64)) { free(f); return; }
  Reader r = { f, f + n, 0 };
  uint32_t tn;
  const unsigned char *tp = getBytes(&r, &tn);
  char *table = strndup((const char *) tp, tn);
  jboolean json = r.p < r.e && *r.p++;
  uint32_t nf = get4(&r);
  jclass str = (*env)->FindClass(env, "java/lang/String");
  jintArray ids = (*env)->NewIntArray(env, r.bad ? 0 : nf);
  jobjectArray names = (*env)->NewObjectArray(env, r.bad ? 0 : nf, str, NULL);
  jobjectArray paths = (*env)->NewObjectArray(env, r.bad ? 0 : nf, str, NULL);
  for (uint32_t i = 0; i < nf && !r.bad; i++) {
    jint id = (jint) get4(&r);
    (*env)->SetIntArrayRegion(env, ids, i, 1, &id);
    (*env)->SetObjectArrayElement(env, names, i, getStr(env, &r));
    (*env)->SetObjectArrayElement(env, paths, i, getStr(env, &r));
  }
  uint32_t nr = get4(&r);
  jobjectArray configs = (*env)->NewObjectArray(env, r.bad ? 0 : nr, str, NULL);
  for (uint32_t i = 0; i < nr && !r.bad; i++) (*env)->SetObjectArrayElement(env, configs, i, getStr(env, &r));
  unsigned char op = r.p < r.e ? *r.p++ : 0;
  jbyteArray key = getArray(env, &r), body = getArray(env, &r);
  jclass rc = (*env)->FindClass(env, "com/galvitor/fs/jni/MapRResult");
  int bad = r.bad || failed(env);
  jobject gone = bad || op != 2 ? NULL : result(env, rc, key, (*env)->NewByteArray(env, 0), JNI_TRUE);
  jobject row = bad || (op == 2 && !gone) ? NULL : result(env, rc, key, body, op == 1);
  if (!row) logLine(log, "bad write from table", table);
  jobjectArray batch = row ? (*env)->NewObjectArray(env, gone ? 2 : 1, rc, row) : NULL;
  if (batch && gone) (*env)->SetObjectArrayElement(env, batch, 0, gone);
  for (uint32_t i = 0; batch && i < nr; i++) {
    jstring config = (*env)->GetObjectArrayElement(env, configs, i);
    jobject sink = stream(env, log, table, config, json, ids, names, paths);
    jclass sc = sink ? (*env)->GetObjectClass(env, sink) : NULL;
    if (sc && ((*env)->CallIntMethod(env, sink, (*env)->GetMethodID(env, sc, "AppendStream",
                                     "([Lcom/galvitor/fs/jni/MapRResult;)I"), batch) || failed(env))) {
      logLine(log, "cannot append a write of", table);
    }
  }
  (*env)->PopLocalFrame(env, NULL);
  free(table); free(f);
}

/* Listens on the port and takes the writes sent to it, one connection at a time; every streams' FlushStream each second
 * (or each stats interval when shorter). When the port can no longer be listened on, every stream is closed. */
JNIEXPORT void JNICALL Java_com_galvitor_fs_gateway_jni_GatewayNative_startGatewayJNI(JNIEnv *env, jclass cl,
    jint receiveThreads, jint putMemMb, jint port, jint mfsPortOffset, jint flushThreads, jint logSizeMb,
    jstring hostName, jstring logFile, jstring logLevel, jstring confFile,
    jlong topicRefreshMs, jlong statsUpdateMs, jint topicIncreasePct, jlong waitUpperBoundMs) {
  const char *lf = logFile ? (*env)->GetStringUTFChars(env, logFile, NULL) : NULL;
  const char *host = hostName ? (*env)->GetStringUTFChars(env, hostName, NULL) : NULL;
  FILE *log = lf ? fopen(lf, "a") : NULL;
  if (log) fprintf(log, "gateway start host %s port %d receive threads %d flush threads %d put memory %d MB\n",
                   host ? host : "", port, receiveThreads, flushThreads, putMemMb);
  if (log) fflush(log);
  long long tick = statsUpdateMs > 0 && statsUpdateMs < 1000 ? statsUpdateMs : 1000, next = nowMs() + tick;
  struct sockaddr_in a = { .sin_family = AF_INET, .sin_port = htons(port), .sin_addr.s_addr = htonl(INADDR_ANY) };
  int one = 1, ls = socket(AF_INET, SOCK_STREAM, 0);
  if (ls >= 0) setsockopt(ls, SOL_SOCKET, SO_REUSEADDR, &one, sizeof one);
  if (ls < 0 || bind(ls, (struct sockaddr *) &a, sizeof a) || listen(ls, 64)) logLine(log, "cannot listen", strerror(errno));
  else for (;;) {
    struct pollfd p = { ls, POLLIN, 0 };
    long long wait = next - nowMs();
    int ready = poll(&p, 1, wait > 0 ? (int) wait : 0);
    if (ready < 0 && errno != EINTR) break;
    if (ready > 0) {
      int s = accept(ls, NULL, NULL);
      if (s < 0 && errno != EINTR && errno != ECONNABORTED) break;
      if (s >= 0) { take(env, log, s); close(s); }
    }
    if (nowMs() >= next) { callAll(env, "FlushStream"); next = nowMs() + tick; }
  }
  if (ls >= 0) close(ls);
  callAll(env, "CloseStream");
  for (int i = 0; i < nstreams; i++) { free(streams[i].id); (*env)->DeleteGlobalRef(env, streams[i].sink); }
  free(streams); streams = NULL; nstreams = 0;
  logLine(log, "stopped", "");
  if (log) fclose(log);
  if (lf) (*env)->ReleaseStringUTFChars(env, logFile, lf);
  if (host) (*env)->ReleaseStringUTFChars(env, hostName, host);
}

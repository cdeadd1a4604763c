/* Stand-in for the native replication gateway library (com.galvitor.fs.gateway.jni.GatewayNative): its work loop. */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <time.h>

/* Work ids handed in through getNextWork are done in order by the loop; work 0 stops it. */
typedef struct Work { long long id; struct Work *next; } Work;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t cond = PTHREAD_COND_INITIALIZER;
static Work *head, *tail;
static int running, queued;

static void logLine(FILE *log, const char *what, long long v) {
  if (!log) return;
  time_t now = time(NULL); char ts[32];
  strftime(ts, sizeof ts, "%Y-%m-%d %H:%M:%S", localtime(&now));
  fprintf(log, "%s gateway %s %lld\n", ts, what, v);
}

JNIEXPORT void JNICALL Java_com_galvitor_fs_gateway_jni_GatewayNative_startGatewayJNI(JNIEnv *env, jclass cl,
    jint receiveThreads, jint putMemMb, jint port, jint mfsPortOffset, jint flushThreads, jint logSizeMb,
    jstring hostName, jstring logFile, jstring logLevel, jstring confFile,
    jlong topicRefreshMs, jlong statsUpdateMs, jint topicIncreasePct, jlong waitUpperBoundMs) {
  const char *lf = logFile ? (*env)->GetStringUTFChars(env, logFile, NULL) : NULL;
  const char *host = hostName ? (*env)->GetStringUTFChars(env, hostName, NULL) : NULL;
  FILE *log = lf ? fopen(lf, "a") : NULL;
  if (log) fprintf(log, "gateway start host %s port %d receive threads %d flush threads %d put memory %d MB\n",
                   host ? host : "", port, receiveThreads, flushThreads, putMemMb);
  long long tick = statsUpdateMs > 0 && statsUpdateMs < 1000 ? statsUpdateMs : 1000;
  pthread_mutex_lock(&lock);
  running = 1;
  for (;;) {
    while (!head) {
      struct timespec ts;
      clock_gettime(CLOCK_REALTIME, &ts);
      ts.tv_sec += tick / 1000; ts.tv_nsec += (tick % 1000) * 1000000;
      if (ts.tv_nsec >= 1000000000) { ts.tv_sec++; ts.tv_nsec -= 1000000000; }
      if (pthread_cond_timedwait(&cond, &lock, &ts) && log) fflush(log);
    }
    Work *w = head;
    head = w->next; if (!head) tail = NULL;
    queued--;
    long long id = w->id;
    free(w);
    if (id == 0) break;
    logLine(log, "work done", id);
  }
  running = 0;
  for (Work *w = head, *n; w; w = n) { n = w->next; free(w); }
  head = tail = NULL; queued = 0;
  pthread_mutex_unlock(&lock);
  logLine(log, "stopped", 0);
  if (log) fclose(log);
  if (lf) (*env)->ReleaseStringUTFChars(env, logFile, lf);
  if (host) (*env)->ReleaseStringUTFChars(env, hostName, host);
}

/* Hands the running loop its next work (0 stops it); returns the work still queued, -1 when no loop runs. */
JNIEXPORT jint JNICALL Java_com_galvitor_fs_gateway_jni_GatewayNative_getNextWork(JNIEnv *env, jclass cl, jlong work) {
  pthread_mutex_lock(&lock);
  int r = -1;
  if (running) {
    Work *w = calloc(1, sizeof *w);
    w->id = work;
    if (tail) tail->next = w; else head = w;
    tail = w;
    r = ++queued;
    pthread_cond_signal(&cond);
  }
  pthread_mutex_unlock(&lock);
  return r;
}

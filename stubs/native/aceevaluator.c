/* Stand-in for the native access-control expression evaluator (com.galvitor.fs.cldb.jni.AceEvaluator), in libCldbNative.so. */
#include <jni.h>
#include <ctype.h>
#include <grp.h>
#include <pwd.h>
#include <stdlib.h>
#include <string.h>

/* An expression is p (public), u:<user>, g:<group> joined by ! & | and parentheses, written infix
 * ("u:alice | !g:1000") or postfix with blank-separated tokens ("u:alice g:1000 ! |"). */
typedef struct { const char *s; int uid, ngids; const jint *gids; const char *user; int check; } Ace;

static void skip(Ace *a) { while (isspace((unsigned char) *a->s)) a->s++; }

static int isOp(char c) { return c == '!' || c == '&' || c == '|' || c == '(' || c == ')'; }

static int number(const char *n, int len, long *v) {
  char *end;
  if (len == 0 || len > 11) return 0;
  char tmp[16]; memcpy(tmp, n, len); tmp[len] = 0;
  *v = strtol(tmp, &end, 10);
  return *end == 0;
}

/* Reads one principal; returns -1 if none is there, else whether the caller matches it. */
static int principal(Ace *a) {
  const char *t = a->s;
  int len = 0;
  while (t[len] && !isspace((unsigned char) t[len]) && !isOp(t[len])) len++;
  if (len == 0) return -1;
  a->s = t + len;
  if (len == 1 && t[0] == 'p') return 1;
  if (len < 3 || t[1] != ':' || (t[0] != 'u' && t[0] != 'g')) return -1;
  if (!a->check) return 0;
  const char *n = t + 2; int nl = len - 2; long id; char name[256];
  if (nl >= (int) sizeof name) return 0;
  memcpy(name, n, nl); name[nl] = 0;
  if (t[0] == 'u') {
    if (number(n, nl, &id)) return id == a->uid;
    if (a->user) return strcmp(a->user, name) == 0;
    struct passwd pw, *pp; char buf[4096];
    return getpwnam_r(name, &pw, buf, sizeof buf, &pp) == 0 && pp && (int) pp->pw_uid == a->uid;
  }
  if (!number(n, nl, &id)) {
    struct group gr, *gp; char buf[16384];
    if (getgrnam_r(name, &gr, buf, sizeof buf, &gp) != 0 || !gp) return 0;
    id = gp->gr_gid;
  }
  for (int i = 0; i < a->ngids; i++) if (a->gids[i] == id) return 1;
  return 0;
}

static int orExpr(Ace *a);

static int factor(Ace *a) {
  skip(a);
  if (*a->s == '!') { a->s++; int v = factor(a); return v < 0 ? -1 : !v; }
  if (*a->s == '(') {
    a->s++;
    int v = orExpr(a);
    skip(a);
    if (v < 0 || *a->s != ')') return -1;
    a->s++;
    return v;
  }
  return principal(a);
}

static int andExpr(Ace *a) {
  int v = factor(a);
  for (skip(a); v >= 0 && *a->s == '&'; skip(a)) { a->s++; int w = factor(a); v = w < 0 ? -1 : v && w; }
  return v;
}

static int orExpr(Ace *a) {
  int v = andExpr(a);
  for (skip(a); v >= 0 && *a->s == '|'; skip(a)) { a->s++; int w = andExpr(a); v = w < 0 ? -1 : v || w; }
  return v;
}

static int postfix(Ace *a) {
  int stack[256], n = 0;
  for (skip(a); *a->s; skip(a)) {
    char c = *a->s;
    if (c == '!') { if (n < 1) return -1; stack[n - 1] = !stack[n - 1]; a->s++; }
    else if (c == '&' || c == '|') {
      if (n < 2) return -1;
      n--; stack[n - 1] = c == '&' ? stack[n - 1] && stack[n] : stack[n - 1] || stack[n]; a->s++;
    } else {
      int v = principal(a);
      if (v < 0 || n == 256) return -1;
      stack[n++] = v;
    }
  }
  return n == 1 ? stack[0] : -1;
}

/* 1 allowed, 0 refused, -1 not a valid expression. */
static int evaluate(Ace a) {
  const char *start = a.s;
  int v = orExpr(&a);
  skip(&a);
  if (v >= 0 && *a.s == 0) return v;
  a.s = start;
  return postfix(&a);
}

JNIEXPORT jboolean JNICALL Java_com_galvitor_fs_cldb_jni_AceEvaluator_isAceExprValid(JNIEnv *env, jobject o, jstring ace) {
  if (!ace) return JNI_FALSE;
  const char *s = (*env)->GetStringUTFChars(env, ace, NULL);
  Ace a = { s, 0, 0, NULL, NULL, 0 };
  int v = evaluate(a);
  (*env)->ReleaseStringUTFChars(env, ace, s);
  return v >= 0;
}

JNIEXPORT jboolean JNICALL Java_com_galvitor_fs_cldb_jni_AceEvaluator_checkAccess(JNIEnv *env, jobject o, jint uid, jintArray gids,
    jboolean isRoot, jstring userName, jint clientIp, jstring ace) {
  if (!ace) return JNI_FALSE;
  const char *s = (*env)->GetStringUTFChars(env, ace, NULL);
  const char *user = userName ? (*env)->GetStringUTFChars(env, userName, NULL) : NULL;
  int ng = gids ? (*env)->GetArrayLength(env, gids) : 0;
  jint *g = gids ? (*env)->GetIntArrayElements(env, gids, NULL) : NULL;
  Ace a = { s, uid, ng, g, user, 1 };
  int v = evaluate(a);
  if (g) (*env)->ReleaseIntArrayElements(env, gids, g, JNI_ABORT);
  if (user) (*env)->ReleaseStringUTFChars(env, userName, user);
  (*env)->ReleaseStringUTFChars(env, ace, s);
  return v == 1;
}

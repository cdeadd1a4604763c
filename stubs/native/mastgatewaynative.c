/* Stand-in for the native MAST gateway library (com.galvitor.fs.mastgateway.jni.MASTGatewayNative): its service loop. */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <unistd.h>

/* Keeps the configuration it is given and serves until the process stops (MASTGatewayServer.stop exits the JVM). */
JNIEXPORT void JNICALL Java_com_galvitor_fs_mastgateway_jni_MASTGatewayNative_startMASTGatewayJNI(JNIEnv *env, jclass cl,
    jint port, jstring logFile, jbyteArray conf) {
  int len = conf ? (*env)->GetArrayLength(env, conf) : 0;
  unsigned char *cfg = malloc(len + 1);
  if (len) (*env)->GetByteArrayRegion(env, conf, 0, len, (jbyte *) cfg);
  const char *lf = logFile ? (*env)->GetStringUTFChars(env, logFile, NULL) : NULL;
  FILE *log = lf ? fopen(lf, "a") : NULL;
  if (lf) (*env)->ReleaseStringUTFChars(env, logFile, lf);
  if (log) { fprintf(log, "mastgateway start port %d configuration %d bytes\n", port, len); fflush(log); }
  for (;;) {
    sleep(1);
    if (log) fflush(log);
  }
}

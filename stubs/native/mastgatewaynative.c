/* Stand-in for the native MAST gateway library (com.galvitor.fs.mastgateway.jni.MASTGatewayNative): its service loop. */
#include <jni.h>
#include <stdio.h>

/*
 * Logs the start and serves until the process stops (MASTGatewayServer.stop exits the JVM): the work,
 * the gateway's registration, heartbeats and tier jobs with the CLDB, is done by the Java class
 * com.galvitor.mastgateway.GatewayLink (stubs/java), handed the same port, log file and configuration.
 */
JNIEXPORT void JNICALL Java_com_galvitor_fs_mastgateway_jni_MASTGatewayNative_startMASTGatewayJNI(JNIEnv *env, jclass cl,
    jint port, jstring logFile, jbyteArray conf) {
  int len = conf ? (*env)->GetArrayLength(env, conf) : 0;
  const char *lf = logFile ? (*env)->GetStringUTFChars(env, logFile, NULL) : NULL;
  FILE *log = lf ? fopen(lf, "a") : NULL;
  if (lf) (*env)->ReleaseStringUTFChars(env, logFile, lf);
  if (log) { fprintf(log, "mastgateway start port %d configuration %d bytes\n", port, len); fclose(log); }
  jclass link = (*env)->FindClass(env, "com/galvitor/mastgateway/GatewayLink");
  jmethodID run = link ? (*env)->GetStaticMethodID(env, link, "run", "(ILjava/lang/String;[B)V") : NULL;
  if (run) (*env)->CallStaticVoidMethod(env, link, run, port, logFile, conf);
}

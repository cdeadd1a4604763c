/* Stand-in for the native inode lookup of com.galvitor.fs.license.LicenseManager.getInode, in libCldbNative.so. */
#include <jni.h>
#include <sys/stat.h>

/* Inode number of the directory, or -1 when it cannot be read. */
JNIEXPORT jint JNICALL Java_com_galvitor_fs_license_LicenseManager_getInode(JNIEnv *env, jclass cl, jstring dir) {
  struct stat st;
  if (!dir) return -1;
  const char *d = (*env)->GetStringUTFChars(env, dir, NULL);
  int rc = d ? stat(d, &st) : -1;
  if (d) (*env)->ReleaseStringUTFChars(env, dir, d);
  return rc == 0 ? (jint) st.st_ino : -1;
}

/*
 * Maps the status codes that RPC replies carry to readable messages. The constants are
 * compile-time ints, so toString can use them directly as switch labels, and any code outside the
 * listed set falls through to a generic message.
 */
package com.galvitor.baseutils;

/**
 * Status codes of the RPC replies: 0 for success, otherwise the POSIX errno values.
 */
public class Errno {
  /**
   * Zero means success; the other constants are positive and follow the Linux numbering for these
   * errors, for example ETIMEDOUT 110 and ENOSYS 38.
   */
  public static final int ESUCCESS = 0;
  public static final int EPERM = 1;
  public static final int ENOENT = 2;
  public static final int EIO = 5;
  public static final int EAGAIN = 11;
  public static final int ENOMEM = 12;
  public static final int EACCES = 13;
  public static final int EBUSY = 16;
  public static final int EEXIST = 17;
  public static final int ENOTDIR = 20;
  public static final int EISDIR = 21;
  public static final int EINVAL = 22;
  public static final int ENOSPC = 28;
  public static final int EROFS = 30;
  public static final int ERANGE = 34;
  public static final int ENAMETOOLONG = 36;
  public static final int ENOSYS = 38;
  public static final int ENOTEMPTY = 39;
  public static final int ENODATA = 61;
  public static final int ETIMEDOUT = 110;
  public static final int EALREADY = 114;
  public static final int EINPROGRESS = 115;
  public static final int ESTALE = 116;

  /** The message of a status, as strerror gives it; unknown codes give "Unknown error N". */
  public static String toString(int err) {
    // There is one case per constant above, so a constant added without a matching case is
    // reported as unknown.
    switch (err) {
      case ESUCCESS: return "Success";
      case EPERM: return "Operation not permitted";
      case ENOENT: return "No such file or directory";
      case EIO: return "Input/output error";
      case EAGAIN: return "Resource temporarily unavailable";
      case ENOMEM: return "Cannot allocate memory";
      case EACCES: return "Permission denied";
      case EBUSY: return "Device or resource busy";
      case EEXIST: return "File exists";
      case ENOTDIR: return "Not a directory";
      case EISDIR: return "Is a directory";
      case EINVAL: return "Invalid argument";
      case ENOSPC: return "No space left on device";
      case EROFS: return "Read-only file system";
      case ERANGE: return "Numerical result out of range";
      case ENAMETOOLONG: return "File name too long";
      case ENOSYS: return "Function not implemented";
      case ENOTEMPTY: return "Directory not empty";
      case ENODATA: return "No data available";
      case ETIMEDOUT: return "Connection timed out";
      case EALREADY: return "Operation already in progress";
      case EINPROGRESS: return "Operation now in progress";
      case ESTALE: return "Stale file handle";
      // Codes not listed keep their number in the text, negative ones included: toString(4) gives
      // "Unknown error 4" and toString(-5) gives "Unknown error -5".
      default: return "Unknown error " + err;
    }
  }
}

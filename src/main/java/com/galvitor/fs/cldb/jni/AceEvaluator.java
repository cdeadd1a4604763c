package com.galvitor.fs.cldb.jni;

import com.galvitor.fs.proto.Security;

import java.util.List;

/**
 * Evaluates access-control expressions in native code. The native library must be loaded before
 * any native method is called, or the call throws UnsatisfiedLinkError.
 */
public class AceEvaluator {

  /**
   * Checks if the ace expression is valid
   *
   * @param ace
   * @return true if the access expression is valid
   */
  public native boolean isAceExprValid(String ace);

  /**
   * Checks if the access is allowed or not
   *
   * @param uid uid of the user attempting access
   * @param gids all the gids of the user
   * @param isRoot true is the user is root
   * @param userName userName of the user
   * @param clientIp client's IP address
   * @param ace encoded ACE expression
   * @return true if the access is allowed by the ace
   */
  public native boolean checkAccess(int uid,
                                    int[] gids,
                                    boolean isRoot,
                                    String userName,
                                    int clientIp,
                                    String ace);

  /**
   * Checks if the access is allowed or not
   *
   * @param creds Creds message which holds all the user information
   * @param ace encoded ACE expression
   * @return true if the access is allowed by the ace
   */
  public boolean checkAccess(Security.CredentialsMsg creds, String ace) {
    // A credential without a uid, or a null expression, is refused here without reaching native
    // code.
    if (!creds.hasUid() || ace == null)
      return false;

    List<Integer> gidList = creds.getGidsList();
    // The boxed gid list is copied into an int array for the native call. No gids gives a
    // zero-length array.
    int []gids = new int[gidList.size()];
    for (int i = 0; i < gidList.size(); i++)
      gids[i] = gidList.get(i).intValue();

    // Absent optional fields fall back to isRoot false, a null userName and clientIp 0.
    boolean isRoot = false;
    if (creds.hasIsRoot())
      isRoot = creds.getIsRoot();

    String userName = null;
    if (creds.hasUserName())
      userName = creds.getUserName();

    int clientIp = 0;
    if (creds.hasClientIp())
      clientIp = creds.getClientIp();

    return checkAccess(creds.getUid(), gids, isRoot, userName, clientIp, ace);
  }
}

/*
 * Caches LDAP user name and uid mappings in two concurrent maps filled from UnixUserGroupHelper
 * lookups, while group queries go to the helper on every call. Each user lookup first checks the
 * cache without locking, then rechecks under the instance monitor before calling the helper, so
 * concurrent misses for the same user lead to a single helper call. Both directions of a mapping
 * are stored together. purgeLdapCache empties both maps, sending the next lookups back to the
 * helper.
 */
package com.galvitor.fs.cldbs3server;

import com.galvitor.fs.cldbs3server.account.S3AccountManager;
import com.galvitor.security.UnixUserGroupHelper;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class S3LdapInfoManager {
  private static final Logger LOG = LogManager.getLogger(S3LdapInfoManager.class);
  private static volatile S3LdapInfoManager s_instance = null;
  UnixUserGroupHelper uInfo = new UnixUserGroupHelper();

  Map<Integer, String> ldapUidToUname = new ConcurrentHashMap<Integer, String>();
  Map<String, Integer> ldapUnameToUid = new ConcurrentHashMap<String, Integer>();

  public static S3LdapInfoManager getInstance() {
    if (s_instance == null) {
      synchronized (S3AccountManager.class) {
        if (s_instance == null) {
          s_instance = new S3LdapInfoManager();
        }
      }
    }
    return s_instance;
  }

  private S3LdapInfoManager() {
  }

  public void purgeLdapCache() {
    ldapUidToUname.clear();
    ldapUnameToUid.clear();
  }

  /**
   * Returns the uid with status reset to 0. If the helper throws SecurityException, it returns
   * Integer.MIN_VALUE with status 2, and for any other exception it returns Integer.MIN_VALUE with
   * status 1003. Failures are not cached, so each retry reaches the helper again.
   */
  public int getLdapUserId(String username, S3Status status) {
    status.resetStatus();
    Integer uid = ldapUnameToUid.get(username);
    if (uid != null) {
      return uid;
    }

    // LDAP username and uid are not found in the cache, get the info from
    // LDAP and add to cache.
    synchronized (this) {
      uid = ldapUnameToUid.get(username);
      if (uid != null) {
        return uid;
      }
      try {
        uid = uInfo.getUserId(username);
        ldapUidToUname.put(uid, username);
        ldapUnameToUid.put(username, uid);
        return uid;
      } catch (SecurityException e) {
        String msg = "User: " + username + " doesn't exist";
        LOG.debug(msg);
        status.setMsg(msg);
        status.setStatus(2);
        return Integer.MIN_VALUE;
      } catch (Exception e) {
        String msg = "Exception while getting ldap userInfo";
        LOG.debug(msg);
        status.setMsg(msg);
        status.setStatus(1003);
        return Integer.MIN_VALUE;
      }
    }
  }

  /**
   * Unlike getLdapUserId, this reports no status: helper exceptions propagate to the caller
   * unchanged, and a failed lookup leaves both maps untouched.
   */
  public String getLdapUsername(int uid) {
    String uName = ldapUidToUname.get(uid);
    if (uName != null) {
      return uName;
    }
    // UID and Username is not found in the cache, get from LDAP and add
    // to cache
    synchronized (this) {
      uName = ldapUidToUname.get(uid);
      if (uName != null) {
        return uName;
      }
      try {
        uName = uInfo.getUsername(uid);
        ldapUidToUname.put(uid, uName);
        ldapUnameToUid.put(uName, uid);
        return uName;
      } catch (Exception e) {
        throw e;
      }
    }
  }

  /**
   * Uses the cached lookup, so a successful check also fills the cache. On failure the status
   * message is logged before returning false.
   */
  public boolean isValidLdapUser(String username) {
    try {
      S3Status status = new S3Status();
      getLdapUserId(username, status);
      if (status.getStatus() == 0) {
        return true;
      }
      LOG.error(status.getMsg());
    } catch (Exception e) {
      return false;
    }
    return false;
  }

  /**
   * Returns an immutable empty set when the helper gives null or no gids. Otherwise it returns a
   * new mutable set of the gids, with duplicates collapsed.
   */
  public Set<Integer> getLdapGroups(String userName) {
    Set<Integer> result = Collections.emptySet();
    int[] ldapGids = uInfo.getGroups(userName);
    if (ldapGids != null && ldapGids.length > 0) {
      result = new HashSet<>(ldapGids.length);
      for (int gid : ldapGids) {
        result.add(gid);
      }
    }
    return result;
  }

  /**
   * Resolves each member name through the helper directly, bypassing the user cache, and returns a
   * mutable set that is empty when the group lists no members.
   */
  public Set<Integer> getLdapUsers(String groupName) {
    Set<Integer> result = new HashSet<>();
    String[] uNameArr = uInfo.getGroupInfo(groupName);
    if (uNameArr == null || uNameArr.length == 0) {
      LOG.debug("Empty or Null Array recieved from JNI");
      return result;
    } else {
      for (String uName : uNameArr) {
        result.add(uInfo.getUserId(uName));
      }
    }
    return result;
  }

  public int getLdapGroupId(String groupname) {
    return uInfo.getGroupId(groupname);
  }

  public String getLdapGroupname(int gid) {
    return uInfo.getGroupname(gid);
  }

}

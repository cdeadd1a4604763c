/*
 * Provides one lazily built credentials message with uid 65534 and a single gid 65534, reused by
 * every caller after the first.
 */
package com.galvitor.fs.cldb;

import com.galvitor.fs.proto.Security;

public class NobodyCredentials
{
  private static final int NOBODY_UID = 65534;
  private static final int NOGROUP_GID = 65534;
  private static Security.CredentialsMsg creds;

  private NobodyCredentials()
  {
  }

  public static Security.CredentialsMsg getInstance()
  {
    if (creds == null) {
      creds = Security.CredentialsMsg.newBuilder().setUid(NOBODY_UID).addGids(NOGROUP_GID).build();
    }

    return creds;
  }
}

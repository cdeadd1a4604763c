/*
 * Sends one container lookup for container id 1 to the CLDB over RPC and logs what comes back; the
 * class is marked @Ignore. Credentials come from the logged-in Unix user's uid and group id. Each
 * failure path, from the send through parsing to a nonzero status, logs a message and returns, so
 * none of them fails the test.
 */
package com.galvitor.fs.cldb;

import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;
import com.galvitor.fs.ShimLoader;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Security;
import com.galvitor.security.UnixUserGroupHelper;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.junit.Ignore;
import org.junit.Test;

@Ignore
public class CidOneLookupTest {

  private static final Logger logger = LogManager.getLogger(CidOneLookupTest.class);
  static {
    ShimLoader.load();
  }

  @Test
  public void test() {

    UnixUserGroupHelper userInfoSecurity = new UnixUserGroupHelper();
    String username = userInfoSecurity.getLoggedinUsername();
    Security.CredentialsMsg creds = Security.CredentialsMsg.newBuilder()
            .setUid(userInfoSecurity.getUserId(username))
            .addGids(userInfoSecurity.getGroupId(username))
            .build();
    CLDBProto.ContainerLookupRequest lookupRequest = CLDBProto.ContainerLookupRequest.newBuilder()
            .setCreds(creds)
            .addContainerId(1)
            .build();
    byte[] data = null;
    try {
      // The response class is passed along with the program and procedure numbers; the raw bytes
      // that come back are parsed below.
      data = CLDBRpcCommonUtils.getInstance().sendRequest(Common.MapRProgramId.CldbProgramId.getNumber(),
              CLDBProto.CLDBProg.ContainerLookupProc.getNumber(),
              lookupRequest, CLDBProto.ContainerLookupResponse.class);
    } catch (Exception e) {
      logger.warn("exception while sending the rpc request", e );
      return;
    }
    if (data == null) {
      logger.error("received null in response to containerLookupProc request");
      return;
    }
    CLDBProto.ContainerLookupResponse resp;
    try {
      resp = CLDBProto.ContainerLookupResponse.parseFrom(data);
    } catch (Exception e) {
      logger.warn("unable to parse container lookup response", e);
      return;
    }
    if (resp.getStatus()!= 0 ) {
      logger.error("non zero status in container lookup response");
      return;
    }
    // For each container returned, logs its id, its owned size in MB and each active replica
    // server.
    for (CLDBProto.ContainerInfo cInfo : resp.getContainersList()) {
      logger.info("cid: {} ownedSize: {}", cInfo.getContainerId(), cInfo.getOwnedSizeMB());
      logger.info("active replicas count: " + cInfo.getAServersCount() );
      for (Common.Server server : cInfo.getAServersList()) {
        logger.info(com.galvitor.fs.cldb.util.Util.printServer(server));
      }
    }
  }
}

/*
 * Checks that generated protobuf classes link and serialize as expected. The RPC header's
 * sessionKey field must resolve to the very same Security.Key descriptor. The header and the CLDB
 * container lookup request and response must also survive a toByteArray/parseFrom round trip with
 * their field values intact.
 */
package com.galvitor.fs.proto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.galvitor.fs.cldb.proto.CLDBProto.ContainerLookupRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.ContainerLookupResponse;
import com.google.protobuf.ByteString;
import mapr.fs.Rpcheader.RpcHeader;
import org.junit.Test;

public class GeneratedMessagesTest {
  @Test
  public void rpcHeaderCarriesASecurityKey() throws Exception {
    // The generated header (mapr/fs/Rpcheader.java) imports security.proto's Key: the two must be one message type.
    assertSame(Security.Key.getDescriptor(),
        RpcHeader.getDescriptor().findFieldByName("sessionKey").getMessageType());
    Security.Key key = Security.Key.newBuilder().setKey(ByteString.copyFromUtf8("0123456789abcdef")).build();
    RpcHeader header = RpcHeader.newBuilder().setVersion(1).setEpoch(1).setSequence(1).setRequest(true).setProgramProc(2345).setCallid(7).setSessionKey(key).build();
    // Parsing the bytes back rebuilds the nested Key message too, so the equality below checks the
    // nested bytes field as well as the scalars.
    RpcHeader back = RpcHeader.parseFrom(header.toByteArray());
    assertEquals(key, back.getSessionKey());
    assertEquals(2345, back.getProgramProc());
  }

  @Test
  public void cldbRequestAndResponseRoundTrip() throws Exception {
    ContainerLookupRequest req = ContainerLookupRequest.newBuilder().addContainerId(1).addContainerId(2049).build();
    // Generated messages compare by field values, so this holds only if both repeated container
    // ids, 1 and 2049, come back in the same order.
    assertEquals(req, ContainerLookupRequest.parseFrom(req.toByteArray()));
    ContainerLookupResponse resp = ContainerLookupResponse.newBuilder().setStatus(0).addSrcClusterNames("c1").build();
    ContainerLookupResponse back = ContainerLookupResponse.parseFrom(resp.toByteArray());
    assertEquals(0, back.getStatus());
    assertEquals("c1", back.getSrcClusterNames(0));
  }
}

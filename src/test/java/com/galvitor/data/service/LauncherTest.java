package com.galvitor.data.service;

import static org.junit.Assert.*;

import com.galvitor.data.ProtoConstants;

import io.grpc.ClientInterceptors;
import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;
import io.grpc.Metadata;
import io.grpc.Status;
import io.grpc.StatusRuntimeException;
import io.grpc.health.v1.HealthCheckRequest;
import io.grpc.health.v1.HealthCheckResponse;
import io.grpc.health.v1.HealthGrpc;
import io.grpc.stub.MetadataUtils;

import java.net.ServerSocket;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

import sun.misc.Signal;

/** The data-access gateway from its main: the port it is given, the auth headers, SIGINT to stop. */
public class LauncherTest {

  private static HealthGrpc.HealthBlockingStub stub(ManagedChannel ch, String auth,
      AtomicReference<Metadata> rsp) {
    Metadata h = new Metadata();
    if (auth != null) {
      h.put(ProtoConstants.REQ_HEADER_AUTH, auth);
    }
    return HealthGrpc.newBlockingStub(ClientInterceptors.intercept(ch,
        MetadataUtils.newAttachHeadersInterceptor(h),
        MetadataUtils.newCaptureMetadataInterceptor(rsp, new AtomicReference<Metadata>())));
  }

  @Test
  public void servesWithAuthHeadersAndStopsOnSigint() throws Exception {
    int port;
    try (ServerSocket s = new ServerSocket(0)) {
      port = s.getLocalPort();
    }
    String[] args = {"--port", String.valueOf(port), "--spoofauth", "true", "--auth", "true"};
    Thread main = new Thread(() -> {
      try {
        Launcher.main(args);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    });
    main.start();
    ManagedChannel ch = ManagedChannelBuilder.forAddress("127.0.0.1", port).usePlaintext().build();
    try {
      AtomicReference<Metadata> rsp = new AtomicReference<>();
      HealthCheckResponse r = null;
      for (int i = 0; i < 100 && r == null; i++) {
        try {
          r = stub(ch, "basic " + Base64.getEncoder().encodeToString("alice:pw".getBytes()), rsp)
              .check(HealthCheckRequest.getDefaultInstance());
        } catch (StatusRuntimeException e) {
          assertEquals(Status.Code.UNAVAILABLE, e.getStatus().getCode());
          Thread.sleep(100);
        }
      }
      assertEquals(HealthCheckResponse.ServingStatus.SERVING, r.getStatus());
      String token = rsp.get().get(ProtoConstants.RSP_HEADER_JWT_TOKEN);
      assertNotNull(token);
      assertEquals(HealthCheckResponse.ServingStatus.SERVING,
          stub(ch, "bearer " + token, rsp).check(HealthCheckRequest.getDefaultInstance()).getStatus());
      try {
        stub(ch, null, rsp).check(HealthCheckRequest.getDefaultInstance());
        fail("a call without the authorization header was served");
      } catch (StatusRuntimeException e) {
        assertEquals(Status.Code.UNAUTHENTICATED, e.getStatus().getCode());
      }
      try {
        stub(ch, "bearer " + token + "x", rsp).check(HealthCheckRequest.getDefaultInstance());
        fail("a forged token was accepted");
      } catch (StatusRuntimeException e) {
        assertEquals(Status.Code.UNAUTHENTICATED, e.getStatus().getCode());
      }
    } finally {
      ch.shutdownNow();
    }
    Thread.sleep(300);
    Signal.raise(new Signal("INT"));
    main.join(10000);
    assertFalse(main.isAlive());
  }
}

/*
 * Starts the data-access gateway through Launcher.main on a thread of its own, sends it gRPC
 * health checks over a plaintext channel, and stops it by raising SIGINT in the test's own JVM.
 * With spoofed authentication, a basic login returns a JWT in the response headers, and that JWT
 * is then accepted as a bearer token. A missing header or an altered token gets UNAUTHENTICATED.
 * Without spoofing, a PAM service written by the test decides the password through the JAAS entry.
 * Each call attaches its own authorization header and captures the response headers into a shared
 * reference.
 */
package com.galvitor.data.service;

import static org.junit.Assert.*;
import static org.junit.Assume.assumeTrue;

import com.sun.security.auth.login.ConfigFile;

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

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReference;

import javax.security.auth.login.Configuration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import sun.misc.Signal;

/**
 * The data-access gateway from its main: the port it is given, the auth headers and their check,
 * SIGINT to stop.
 */
public class LauncherTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Headers go out on every call. Response headers are written into rsp and trailers into a
   * reference that is thrown away, so rsp holds the headers of the latest call.
   */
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

  private static String basic(String user, String password) {
    // For alice and pw this gives "basic " followed by the Base64 of alice:pw.
    return "basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes());
  }

  /** Runs Launcher.main with the arguments on a thread of its own. */
  private static Thread launch(String... args) {
    // If main throws, the exception ends only this thread. The test method does not see it
    // directly; it sees only whether the thread is still alive.
    Thread main = new Thread(() -> {
      try {
        Launcher.main(args);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    });
    main.start();
    return main;
  }

  private static int freePort() throws Exception {
    // The port is bound and released at once so that the gateway can bind it next.
    try (ServerSocket s = new ServerSocket(0)) {
      return s.getLocalPort();
    }
  }

  /** The first health check, retried while the gateway is not up yet. */
  private static HealthCheckResponse firstCheck(ManagedChannel ch, String auth, AtomicReference<Metadata> rsp)
      throws Exception {
    // Makes up to 101 attempts 100 ms apart, about ten seconds, while the server answers
    // UNAVAILABLE because it is not yet listening. Any other status, or the failure of the last
    // attempt, is thrown.
    for (int i = 0; ; i++) {
      try {
        return stub(ch, auth, rsp).check(HealthCheckRequest.getDefaultInstance());
      } catch (StatusRuntimeException e) {
        if (i == 100 || e.getStatus().getCode() != Status.Code.UNAVAILABLE) {
          throw e;
        }
        Thread.sleep(100);
      }
    }
  }

  private static void stop(Thread main) throws Exception {
    Thread.sleep(300);
    // SIGINT goes to the whole test JVM, and the assertion below requires main to have returned
    // within the ten-second join.
    Signal.raise(new Signal("INT"));
    main.join(10000);
    assertFalse(main.isAlive());
  }

  @Test
  public void servesWithAuthHeadersAndStopsOnSigint() throws Exception {
    int port = freePort();
    // With --spoofauth true the password is not checked against PAM, so alice with pw is enough to
    // get a token.
    Thread main = launch("--port", String.valueOf(port), "--spoofauth", "true", "--auth", "true");
    ManagedChannel ch = ManagedChannelBuilder.forAddress("127.0.0.1", port).usePlaintext().build();
    try {
      AtomicReference<Metadata> rsp = new AtomicReference<>();
      HealthCheckResponse r = firstCheck(ch, basic("alice", "pw"), rsp);
      assertEquals(HealthCheckResponse.ServingStatus.SERVING, r.getStatus());
      // A successful basic login returns a JWT in the response headers, and the next call sends it
      // back as a bearer credential.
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
        // Appending one character to a valid token must still be refused.
        stub(ch, "bearer " + token + "x", rsp).check(HealthCheckRequest.getDefaultInstance());
        fail("a forged token was accepted");
      } catch (StatusRuntimeException e) {
        assertEquals(Status.Code.UNAUTHENTICATED, e.getStatus().getCode());
      }
    } finally {
      ch.shutdownNow();
    }
    stop(main);
  }

  /**
   * Without spoofing, a password is checked by the PAM services the JAAS entry jpamLogin names:
   * here a service of the test's own (root may write /etc/pam.d) whose check accepts "right".
   */
  @Test
  public void basicAuthAsksThePamServiceOfTheJaasEntry() throws Exception {
    File pamDir = new File("/etc/pam.d");
    // The test is skipped unless this process can write /etc/pam.d.
    assumeTrue(pamDir.canWrite());
    File check = tmp.newFile("check");
    // pam_exec with expose_authtok passes the password on standard input. The script strips NUL
    // bytes and exits 0 only when the password is right.
    Files.write(check.toPath(), "#!/bin/sh\n[ \"$(tr -d '\\000')\" = right ]\n".getBytes());
    assertTrue(check.setExecutable(true));
    // The pid keeps the service name apart from other runs; the file is deleted in the finally
    // block.
    File service = new File(pamDir, "launcher-test-" + ProcessHandle.current().pid());
    // pam_exec runs the script for the auth step, and pam_permit lets the remaining auth and
    // account steps pass, so the script alone decides.
    Files.write(service.toPath(), ("auth required pam_exec.so expose_authtok quiet " + check
        + "\nauth required pam_permit.so\naccount required pam_permit.so\n").getBytes());
    File jaas = tmp.newFile("jaas.conf");
    Files.write(jaas.toPath(), ("jpamLogin { pam required serviceName=\"" + service.getName() + "\"; };\n").getBytes());
    // Setting the configuration JVM-wide makes the gateway's jpamLogin entry point at the test's
    // PAM service.
    Configuration.setConfiguration(new ConfigFile(jaas.toURI()));
    int port = freePort();
    Thread main = launch("--port", String.valueOf(port), "--spoofauth", "false");
    ManagedChannel ch = ManagedChannelBuilder.forAddress("127.0.0.1", port).usePlaintext().build();
    // The current OS user is the login name, so the right password is the only variable.
    String user = System.getProperty("user.name");
    try {
      AtomicReference<Metadata> rsp = new AtomicReference<>();
      assertEquals(HealthCheckResponse.ServingStatus.SERVING, firstCheck(ch, basic(user, "right"), rsp).getStatus());
      assertNotNull(rsp.get().get(ProtoConstants.RSP_HEADER_JWT_TOKEN));
      try {
        stub(ch, basic(user, "wrong"), rsp).check(HealthCheckRequest.getDefaultInstance());
        fail("a wrong password was accepted");
      } catch (StatusRuntimeException e) {
        assertEquals(Status.Code.UNAUTHENTICATED, e.getStatus().getCode());
      }
    } finally {
      ch.shutdownNow();
      service.delete();
    }
    stop(main);
  }
}

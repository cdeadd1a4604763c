/*
 * Builds and runs the gateway's gRPC server from the settings document. The constructor fixes
 * port, auth mode, token lifetime and a per-instance signing key. start binds the port with plain
 * or keystore-based TLS and registers the health service behind AuthInterceptor, which stop and
 * awaitTermination shut down. On each call the interceptor trades basic credentials for a token
 * through authenticate and issueToken, or checks a bearer token, then puts the user name into the
 * call's Context.
 */
package com.galvitor.data.gateway;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.exceptions.JWTVerificationException;
import com.auth0.jwt.exceptions.TokenExpiredException;
import com.auth0.jwt.interfaces.JWTVerifier;
import com.galvitor.data.ProtoConstants;
import com.galvitor.login.PasswordAuthentication;
import com.galvitor.web.security.SslConfig;
import com.galvitor.web.security.WebSecurityConfig;

import io.grpc.Contexts;
import io.grpc.Grpc;
import io.grpc.InsecureServerCredentials;
import io.grpc.Metadata;
import io.grpc.Server;
import io.grpc.ServerCall;
import io.grpc.ServerCallHandler;
import io.grpc.ServerCredentials;
import io.grpc.ServerInterceptor;
import io.grpc.ServerInterceptors;
import io.grpc.Status;
import io.grpc.TlsServerCredentials;
import io.grpc.ForwardingServerCall.SimpleForwardingServerCall;
import io.grpc.Context;
import io.grpc.protobuf.services.HealthStatusManager;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;

import org.ojai.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The data-access gateway's gRPC server. It listens on grpc.service.port (default
 * ProtoConstants.MAPR_DAG_GRPC_PORT_DEFAULT), with TLS from the server keystore of
 * conf/ssl-server.xml when grpc.service.ssl.enabled is true. When grpc.service.auth.required is
 * true (the default) every call must carry the authorization header: "basic base64(user:password)"
 * is checked with the PAM services of auth.pam.config.files (or accepted for any user with
 * auth.spoof.authenticator) and answered with a signed token in the bearer-token header; "bearer
 * token" is checked against the tokens this server signed. An expired token is refused with the
 * description STATUS_TOKEN_EXPIRED. The gateway serves the standard gRPC health service.
 */
public class MapRDataGrpcService {
  private static final Logger logger = LoggerFactory.getLogger(MapRDataGrpcService.class);
  /**
   * Handlers read the caller's name from the current Context with this key; it stays unset when
   * auth is off.
   */
  static final Context.Key<String> USER = Context.key("user");
  private static final String ISSUER = "data-access-gateway";

  private final Document config;
  private final int port;
  private final boolean authRequired;
  private final boolean spoofAuth;
  private final long tokenLifetimeMs;
  private final Algorithm algorithm;
  private final JWTVerifier verifier;
  private final HealthStatusManager health = new HealthStatusManager();
  private Server server;

  public MapRDataGrpcService(Document config) {
    this.config = config;
    this.port = Configs.getInt(config, "grpc.service.port", ProtoConstants.MAPR_DAG_GRPC_PORT_DEFAULT);
    this.authRequired = Configs.getBoolean(config, "grpc.service.auth.required", true);
    this.spoofAuth = Configs.getBoolean(config, "auth.spoof.authenticator", false);
    this.tokenLifetimeMs = Configs.getLong(config, "auth.token.lifetime.ms", TimeUnit.HOURS.toMillis(1));
    // The key is drawn anew for each instance and never stored, so tokens verify only on the
    // instance that signed them, and not after a restart.
    byte[] secret = new byte[32];
    new SecureRandom().nextBytes(secret);
    this.algorithm = Algorithm.HMAC256(secret);
    this.verifier = JWT.require(algorithm).withIssuer(ISSUER).build();
  }

  public int getPort() {
    // After start this is the port actually bound, which differs from the setting when that is 0.
    return server != null ? server.getPort() : port;
  }

  public void start() throws IOException {
    ServerCredentials creds = Configs.getBoolean(config, "grpc.service.ssl.enabled", false)
        ? tlsCredentials() : InsecureServerCredentials.create();
    // The health service is the only one registered here and sits behind the interceptor, so
    // health checks need credentials when auth is required.
    server = Grpc.newServerBuilderForPort(port, creds)
        .addService(ServerInterceptors.intercept(health.getHealthService(), new AuthInterceptor()))
        .build()
        .start();
    logger.info("Data access gateway listening on port {} (auth {})", server.getPort(),
        authRequired ? (spoofAuth ? "spoofed" : "required") : "off");
  }

  public void stop() {
    if (server != null) {
      // Marks every service NOT_SERVING so health watchers see the shutdown; shutdown refuses new
      // calls and lets running ones finish.
      health.enterTerminalState();
      server.shutdown();
    }
  }

  public void awaitTermination() throws InterruptedException {
    if (server != null) {
      server.awaitTermination();
    }
  }

  private ServerCredentials tlsCredentials() throws IOException {
    try {
      SslConfig ssl = WebSecurityConfig.CONFIG.getSslConfig(SslConfig.SslConfigScope.SCOPE_ALL);
      KeyStore ks = KeyStore.getInstance(ssl.getServerKeystoreType());
      // The store password opens the keystore file and the key password unlocks the key inside it.
      try (InputStream in = new FileInputStream(ssl.getServerKeystoreLocation())) {
        ks.load(in, ssl.getServerKeystorePassword());
      }
      KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      kmf.init(ks, ssl.getServerKeyPassword());
      return TlsServerCredentials.newBuilder().keyManager(kmf.getKeyManagers()).build();
    } catch (IOException e) {
      throw e;
    } catch (Exception e) {
      throw new IOException("Cannot set up TLS: " + e.getMessage(), e);
    }
  }

  /**
   * Checks the user name and password with the PAM services of auth.pam.config.files (the
   * serviceName options of the JAAS entry jpamLogin, as Launcher collects them); throws unless
   * one of them accepts.
   */
  void authenticate(String user, String password) throws LoginException {
    if (spoofAuth) {
      return;
    }
    // Services are tried in listed order, untrimmed, and the first to accept wins. An unset
    // setting splits into one empty entry, which is skipped, so every login then fails.
    for (String service : Configs.getString(config, "auth.pam.config.files", "").split(",")) {
      if (!service.isEmpty() && PasswordAuthentication.authenticate(user, password, service)) {
        return;
      }
    }
    throw new FailedLoginException("Wrong user name or password for " + user);
  }

  String issueToken(String user) {
    long now = System.currentTimeMillis();
    return JWT.create().withIssuer(ISSUER).withSubject(user).withIssuedAt(new Date(now))
        .withExpiresAt(new Date(now + tokenLifetimeMs)).sign(algorithm);
  }

  private class AuthInterceptor implements ServerInterceptor {
    @Override
    public <Q, R> ServerCall.Listener<Q> interceptCall(ServerCall<Q, R> call, Metadata headers,
        ServerCallHandler<Q, R> next) {
      // With auth off, calls pass through without a USER value.
      if (!authRequired) {
        return next.startCall(call, headers);
      }
      String auth = headers.get(ProtoConstants.REQ_HEADER_AUTH);
      // A header without a space counts as missing.
      int sp = auth == null ? -1 : auth.indexOf(' ');
      if (sp < 0) {
        return refuse(call, Status.UNAUTHENTICATED.withDescription("Missing authorization header"));
      }
      // The scheme is lowercased before comparison with the ProtoConstants names.
      String scheme = auth.substring(0, sp).trim().toLowerCase();
      String cred = auth.substring(sp + 1).trim();
      String user;
      String token = null;
      try {
        if (ProtoConstants.AUTH_SCHEME_BASIC.equals(scheme)) {
          // Invalid base64 throws IllegalArgumentException, which is caught below as failed
          // authentication.
          String pair = new String(Base64.getDecoder().decode(cred), StandardCharsets.UTF_8);
          int colon = pair.indexOf(':');
          // Only the first colon splits, so "alice:pa:ss" gives user alice and password "pa:ss";
          // no colon or an empty user is refused.
          if (colon <= 0) {
            return refuse(call, Status.UNAUTHENTICATED.withDescription("Malformed basic credentials"));
          }
          user = pair.substring(0, colon);
          authenticate(user, pair.substring(colon + 1));
          token = issueToken(user);
        } else if (ProtoConstants.AUTH_SCHEME_JWT.equals(scheme)) {
          // verify checks signature, issuer and expiry.
          user = verifier.verify(cred).getSubject();
        } else {
          return refuse(call, Status.UNAUTHENTICATED.withDescription("Unknown authorization scheme " + scheme));
        }
      } catch (TokenExpiredException e) {
        return refuse(call, Status.UNAUTHENTICATED.withDescription(ProtoConstants.STATUS_TOKEN_EXPIRED));
      } catch (JWTVerificationException | LoginException | IllegalArgumentException e) {
        return refuse(call, Status.UNAUTHENTICATED.withDescription("Authentication failed: " + e.getMessage()));
      }
      final String issued = token;
      // Only the basic path has a token; it rides in the response headers.
      ServerCall<Q, R> withToken = new SimpleForwardingServerCall<Q, R>(call) {
        @Override
        public void sendHeaders(Metadata responseHeaders) {
          if (issued != null) {
            responseHeaders.put(ProtoConstants.RSP_HEADER_JWT_TOKEN, issued);
          }
          super.sendHeaders(responseHeaders);
        }
      };
      return Contexts.interceptCall(Context.current().withValue(USER, user), withToken, headers, next);
    }

    private <Q, R> ServerCall.Listener<Q> refuse(ServerCall<Q, R> call, Status status) {
      // Closes with the status and empty trailers; the returned listener ignores anything the
      // client still sends.
      call.close(status, new Metadata());
      return new ServerCall.Listener<Q>() {};
    }
  }
}

/*
 * Checks tokens from an OpenID Connect provider and talks to the provider's token endpoints.
 * validate verifies the signature with a key from the provider's key set, then checks expiry,
 * not-before and issuer. introspect and refreshToken post forms to endpoints read from the
 * discovery document. The claim readers only decode the token and check nothing. Every provider
 * call goes through http, and the discovery document is fetched once and kept in a field that all
 * calls share.
 */
package com.galvitor.baseutils.sso;

import com.auth0.jwt.JWT;
import com.auth0.jwt.interfaces.Claim;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.nimbusds.jose.JWSVerifier;
import com.nimbusds.jose.crypto.factories.DefaultJWSVerifierFactory;
import com.nimbusds.jose.jwk.AsymmetricJWK;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jwt.SignedJWT;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Checks the JSON web tokens an OpenID Connect provider issued. The provider's endpoints (key
 * set, token introspection, token refresh) come from its discovery document,
 * <issuer>/.well-known/openid-configuration. Subclasses name the claim holding the user name.
 */
public abstract class JwtValidator {
  private static final ObjectMapper MAPPER = new ObjectMapper();
  private static final int TIMEOUT_MILLIS = 10000;

  protected final String issuer;
  /**
   * Null until the first discovery() call; two threads may both fetch it at once, and the later
   * store wins.
   */
  private volatile JsonNode discovery;

  protected JwtValidator(String issuer) {
    // A null issuer becomes the empty string, so issuerBase and the error messages never meet
    // null; trimming keeps stray spaces out of the URL and out of the issuer comparison.
    this.issuer = issuer == null ? "" : issuer.trim();
  }

  /** The claim that carries the user's login name. */
  protected abstract String userNameClaim();

  /**
   * Drops one trailing slash, e.g. "idp/realm/" gives "idp/realm", so the discovery URL gets no
   * double slash and validate can compare it with a token's iss whether or not that ends in a
   * slash.
   */
  private String issuerBase() {
    return issuer.endsWith("/") ? issuer.substring(0, issuer.length() - 1) : issuer;
  }

  JsonNode discovery() throws IOException {
    JsonNode d = discovery;
    if (d == null) {
      d = MAPPER.readTree(http(issuerBase() + "/.well-known/openid-configuration", null, null));
      discovery = d;
    }
    return d;
  }

  private String endpoint(String name) throws IOException {
    JsonNode n = discovery().get(name);
    // A missing or empty entry throws IOException, which the public methods turn into
    // SecurityException.
    if (n == null || n.asText().isEmpty()) {
      throw new IOException("SSO provider " + issuer + " publishes no " + name);
    }
    return n.asText();
  }

  /** GET (form == null) or POST of a form; basic authentication when user is given. */
  static String http(String url, Map<String, String> form, String[] basicAuth)
      throws IOException {
    HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
    con.setConnectTimeout(TIMEOUT_MILLIS);
    con.setReadTimeout(TIMEOUT_MILLIS);
    con.setRequestProperty("Accept", "application/json");
    if (basicAuth != null) {
      String cred = basicAuth[0] + ":" + basicAuth[1];
      con.setRequestProperty("Authorization", "Basic "
          + Base64.getEncoder().encodeToString(cred.getBytes(StandardCharsets.UTF_8)));
    }
    if (form != null) {
      StringBuilder body = new StringBuilder();
      for (Map.Entry<String, String> e : form.entrySet()) {
        // Pairs are encoded in the map's iteration order; the callers pass LinkedHashMaps, so the
        // order is the insertion order.
        if (body.length() > 0) {
          body.append('&');
        }
        body.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
            .append(URLEncoder.encode(e.getValue(), "UTF-8"));
      }
      con.setRequestMethod("POST");
      con.setDoOutput(true);
      con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
      try (OutputStream out = con.getOutputStream()) {
        out.write(body.toString().getBytes(StandardCharsets.UTF_8));
      }
    }
    int code = con.getResponseCode();
    // For 400 and above the body comes from getErrorStream, which can be null; the text is then
    // empty, and the exception still carries the code and URL.
    InputStream in = code < 400 ? con.getInputStream() : con.getErrorStream();
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    if (in != null) {
      try (InputStream i = in) {
        i.transferTo(buf);
      }
    }
    String text = new String(buf.toByteArray(), StandardCharsets.UTF_8);
    if (code >= 400) {
      throw new IOException("HTTP " + code + " from " + url + ": " + text);
    }
    return text;
  }

  /**
   * Checks the token's signature against the provider's published keys, its issuer, and that it
   * is within its validity period. Throws SecurityException when the token is not valid.
   */
  public void validate(String jwt) {
    try {
      SignedJWT signed = SignedJWT.parse(jwt);
      // The key set is fetched again on every call; only the discovery document is kept.
      JWKSet keys = JWKSet.parse(http(endpoint("jwks_uri"), null, null));
      String kid = signed.getHeader().getKeyID();
      // A key is picked by the header's kid; with no kid, only a set of exactly one key is used. A
      // null result or a key that is not asymmetric fails the instanceof check and is rejected.
      JWK jwk = kid != null ? keys.getKeyByKeyId(kid)
          : (keys.getKeys().size() == 1 ? keys.getKeys().get(0) : null);
      if (!(jwk instanceof AsymmetricJWK)) {
        throw new SecurityException("No usable signing key " + kid + " from " + issuer);
      }
      Key key = ((AsymmetricJWK) jwk).toPublicKey();
      // The factory picks a verifier from the header's algorithm and the key's type; a mismatch
      // throws, and the catch below wraps it.
      JWSVerifier verifier = new DefaultJWSVerifierFactory()
          .createJWSVerifier(signed.getHeader(), key);
      if (!signed.verify(verifier)) {
        throw new SecurityException("JWT signature does not verify");
      }
      Date now = new Date();
      Date exp = signed.getJWTClaimsSet().getExpirationTime();
      Date nbf = signed.getJWTClaimsSet().getNotBeforeTime();
      // A token without exp is rejected, and a token whose exp equals now counts as expired.
      if (exp == null || !now.before(exp)) {
        throw new SecurityException("JWT has expired");
      }
      if (nbf != null && now.before(nbf)) {
        throw new SecurityException("JWT is not valid yet");
      }
      String iss = signed.getJWTClaimsSet().getIssuer();
      if (iss == null || !issuerBase().equals(
          iss.endsWith("/") ? iss.substring(0, iss.length() - 1) : iss)) {
        throw new SecurityException("JWT issuer " + iss + " is not " + issuer);
      }
    } catch (SecurityException e) {
      // Rethrown as is so the checks' own messages are not wrapped a second time; parse, network
      // and crypto errors fall to the next catch.
      throw e;
    } catch (Exception e) {
      throw new SecurityException("JWT validation failed: " + e.getMessage(), e);
    }
  }

  /** Asks the provider whether the token is still active (RFC 7662 introspection). */
  public boolean introspect(String jwt, String clientId, String clientSecret) {
    try {
      Map<String, String> form = new java.util.LinkedHashMap<String, String>();
      form.put("token", jwt);
      form.put("token_type_hint", "access_token");
      JsonNode r = MAPPER.readTree(http(endpoint("introspection_endpoint"), form,
                                        new String[] {clientId, clientSecret}));
      // A reply without an "active" field counts as inactive.
      return r.path("active").asBoolean(false);
    } catch (IOException e) {
      throw new SecurityException("JWT introspection failed: " + e.getMessage(), e);
    }
  }

  /** A new access token for the refresh token; null if the provider gives none. */
  public String refreshToken(String jwt, String refreshToken, String clientId,
                             String clientSecret) {
    try {
      Map<String, String> form = new java.util.LinkedHashMap<String, String>();
      form.put("grant_type", "refresh_token");
      form.put("refresh_token", refreshToken);
      form.put("client_id", clientId);
      form.put("client_secret", clientSecret);
      // Here the client credentials go in the form body, not in a basic authentication header as
      // in introspect.
      JsonNode r = MAPPER.readTree(http(endpoint("token_endpoint"), form, null));
      JsonNode token = r.get("access_token");
      return token == null ? null : token.asText();
    } catch (IOException e) {
      throw new SecurityException("JWT refresh failed: " + e.getMessage(), e);
    }
  }

  /** Seconds until the token expires (negative once expired). */
  public long expiresIn(String jwt) {
    // Decoded without any signature check. A token with no exp gives 0.
    Date exp = JWT.decode(jwt).getExpiresAt();
    if (exp == null) {
      return 0;
    }
    // Integer division truncates toward zero: 1500 ms left gives 1, and 1500 ms past gives -1.
    return (exp.getTime() - System.currentTimeMillis()) / 1000;
  }

  /** The claim as text, null if the token lacks it. */
  public String getClaim(String jwt, String name) {
    Claim c = JWT.decode(jwt).getClaim(name);
    if (c == null || c.isMissing() || c.isNull()) {
      return null;
    }
    // asString gives null for numbers or booleans, so those fall through to the generic value,
    // e.g. 42 becomes "42".
    String s = c.asString();
    if (s != null) {
      return s;
    }
    Object o = c.as(Object.class);
    return o == null ? null : String.valueOf(o);
  }

  /** A list claim with its items as text; a single value gives a list of one; null if absent. */
  public List<String> getClaimAsList(String jwt, String name) {
    DecodedJWT d = JWT.decode(jwt);
    Claim c = d.getClaim(name);
    if (c == null || c.isMissing() || c.isNull()) {
      return null;
    }
    List<String> out = new ArrayList<String>();
    // asList gives null when the claim is not an array; the single value then goes in through
    // getClaim.
    List<Object> items = c.asList(Object.class);
    if (items != null) {
      for (Object o : items) {
        out.add(String.valueOf(o));
      }
    } else {
      out.add(getClaim(jwt, name));
    }
    return out;
  }

  /**
   * The claim name comes from the subclass; the result is null when the token lacks that claim.
   */
  public String getUserName(String jwt) {
    return getClaim(jwt, userNameClaim());
  }
}

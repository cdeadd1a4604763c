/*
 * Looks up uids, gids, user names, group names and a user's groups in a Keycloak realm. Each
 * lookup first checks one shared map keyed by a kind prefix plus the name or number. On a miss or
 * a stale entry it calls get, which builds the admin URL from the issuer, fetches a fresh
 * client-credentials token and reads the JSON reply. The issuer, client id and secret must be set
 * before the first lookup.
 */
package com.galvitor.security;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Users and groups of a Keycloak realm, read through its admin REST API with the client
 * credentials of the SSO settings. A user's uid is its attribute uidNumber, a group's gid its
 * attribute gidNumber. Answers are kept for the cache expiry (seconds) given at creation.
 */
public class KeyCloakUserGroupHelper {
  private static KeyCloakUserGroupHelper instance;
  private static final ObjectMapper MAPPER = new ObjectMapper();

  private final long cacheExpiryMs;
  private volatile String issuer;
  private volatile String clientId;
  private volatile String clientSecret;
  /**
   * Keys start with u:, g:, ug:, uid: or gid:, so the five kinds of lookup share one map without
   * clashing.
   */
  private final Map<String, Cached> cache = new ConcurrentHashMap<>();

  private static final class Cached {
    final Object value;
    final long at;

    Cached(Object value) {
      this.value = value;
      this.at = System.currentTimeMillis();
    }
  }

  private KeyCloakUserGroupHelper(int cacheExpirySecs) {
    // Multiplying by a long keeps large values from overflowing int, e.g. 3,000,000 seconds gives
    // 3,000,000,000 ms.
    this.cacheExpiryMs = cacheExpirySecs * 1000L;
  }

  /**
   * One instance per process: the expiry passed on the first call stays, and later arguments are
   * ignored.
   */
  public static synchronized KeyCloakUserGroupHelper getInstance(int cacheExpirySecs) {
    if (instance == null) {
      instance = new KeyCloakUserGroupHelper(cacheExpirySecs);
    }
    return instance;
  }

  /** The issuer URL of the realm, e.g. https://host:8443/realms/myrealm. */
  public void setKeyCloakUrlandRealm(String issuer) {
    // Switching realms drops every cached answer. Setting null or the same issuer keeps them, and
    // changing the client id or secret never clears the cache.
    if (issuer != null && !issuer.equals(this.issuer)) {
      cache.clear();
    }
    this.issuer = issuer;
  }

  public void setkeyCloakClientId(String clientId) {
    this.clientId = clientId;
  }

  public void setkeyCloakClientSecret(String clientSecret) {
    this.clientSecret = clientSecret;
  }

  private String adminBase() {
    int i = issuer == null ? -1 : issuer.indexOf("/realms/");
    if (i < 0) {
      throw new SecurityException("Keycloak issuer is not set or has no realm: " + issuer);
    }
    // An issuer ending in /realms/myrealm/ gives realm myrealm, and the part before /realms/ gets
    // /admin/realms/myrealm appended.
    String realm = issuer.substring(i + "/realms/".length()).replaceAll("/+$", "");
    return issuer.substring(0, i) + "/admin/realms/" + realm;
  }

  private String token() throws IOException {
    // Each admin call gets its own token through this request, so every uncached lookup costs at
    // least two round trips.
    HttpURLConnection c = (HttpURLConnection) new URL(
        issuer.replaceAll("/+$", "") + "/protocol/openid-connect/token").openConnection();
    c.setRequestMethod("POST");
    c.setDoOutput(true);
    c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
    String body = "grant_type=client_credentials&client_id=" + enc(clientId)
        + "&client_secret=" + enc(clientSecret);
    try (OutputStream out = c.getOutputStream()) {
      out.write(body.getBytes(StandardCharsets.UTF_8));
    }
    JsonNode n = read(c);
    return n.path("access_token").asText();
  }

  private static String enc(String s) {
    try {
      // Null encodes as empty. UTF-8 is always supported, so the catch is not expected to run.
      return URLEncoder.encode(s == null ? "" : s, "UTF-8");
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  private static JsonNode read(HttpURLConnection c) throws IOException {
    int code = c.getResponseCode();
    // Any non-200 answer, from the token endpoint or the admin API, becomes an IOException that
    // get turns into a SecurityException.
    if (code != 200) {
      throw new IOException("Keycloak answered " + code + " for " + c.getURL());
    }
    try (InputStream in = c.getInputStream()) {
      return MAPPER.readTree(in);
    }
  }

  private JsonNode get(String path) {
    try {
      HttpURLConnection c = (HttpURLConnection) new URL(adminBase() + path).openConnection();
      c.setRequestProperty("Authorization", "Bearer " + token());
      c.setRequestProperty("Accept", "application/json");
      return read(c);
    } catch (IOException e) {
      throw new SecurityException("Keycloak lookup " + path + " failed: " + e.getMessage(), e);
    }
  }

  private Object cached(String key) {
    Cached c = cache.get(key);
    // A stale entry is not removed here; the caller's fresh answer overwrites it. With an expiry
    // of 0, nothing is ever served from the map.
    if (c != null && System.currentTimeMillis() - c.at < cacheExpiryMs) {
      return c.value;
    }
    return null;
  }

  private static int attr(JsonNode entity, String name) {
    JsonNode v = entity.path("attributes").path(name);
    // Only the first value is read, and a value that is not a whole number throws
    // NumberFormatException to the caller.
    if (v.isArray() && v.size() > 0) {
      return Integer.parseInt(v.get(0).asText().trim());
    }
    return -1;
  }

  private JsonNode user(String name) {
    for (JsonNode u : get("/users?exact=true&username=" + enc(name))) {
      // The first user whose name matches, ignoring case, is taken.
      if (name.equalsIgnoreCase(u.path("username").asText())) {
        return u;
      }
    }
    return null;
  }

  private JsonNode group(String name) {
    for (JsonNode g : get("/groups?exact=true&search=" + enc(name))) {
      if (name.equals(g.path("name").asText())) {
        // The group is fetched again by id, and that reply, not the search hit, is what attr reads
        // gidNumber from.
        return get("/groups/" + g.path("id").asText());
      }
    }
    return null;
  }

  /** The uid of the user, -1 if the realm has no such user or it has no uid. */
  public int getUserId(String name) {
    Object v = cached("u:" + name);
    if (v == null) {
      JsonNode u = user(name);
      v = (u == null) ? -1 : attr(u, "uidNumber");
      // A -1 answer is cached too, so a missing user is not looked up again until the entry
      // expires.
      cache.put("u:" + name, new Cached(v));
    }
    return (Integer) v;
  }

  /** The gid of the group, -1 if the realm has no such group or it has no gid. */
  public int getGroupId(String name) {
    Object v = cached("g:" + name);
    if (v == null) {
      JsonNode g = group(name);
      v = (g == null) ? -1 : attr(g, "gidNumber");
      cache.put("g:" + name, new Cached(v));
    }
    return (Integer) v;
  }

  /** The gids of the user's groups that carry one; empty for an unknown user. */
  public int[] getGroups(String name) {
    Object v = cached("ug:" + name);
    if (v == null) {
      List<Integer> gids = new ArrayList<>();
      JsonNode u = user(name);
      if (u != null) {
        // Makes one extra request per group to read its gidNumber; groups without one are left
        // out.
        for (JsonNode g : get("/users/" + u.path("id").asText() + "/groups")) {
          int gid = attr(get("/groups/" + g.path("id").asText()), "gidNumber");
          if (gid >= 0) {
            gids.add(gid);
          }
        }
      }
      int[] out = new int[gids.size()];
      for (int i = 0; i < out.length; i++) {
        out[i] = gids.get(i);
      }
      v = out;
      cache.put("ug:" + name, new Cached(v));
    }
    // Returns a copy, so callers cannot change the cached array.
    return ((int[]) v).clone();
  }

  public String getUsername(int uid) {
    Object v = cached("uid:" + uid);
    if (v == null) {
      for (JsonNode u : get("/users?q=uidNumber:" + uid)) {
        if (attr(u, "uidNumber") == uid) {
          v = u.path("username").asText();
          break;
        }
      }
      // Misses throw and are not cached, so each later call for that uid asks Keycloak again.
      if (v == null) {
        throw new SecurityException("No Keycloak user with uid " + uid);
      }
      cache.put("uid:" + uid, new Cached(v));
    }
    return (String) v;
  }

  public String getGroupname(int gid) {
    Object v = cached("gid:" + gid);
    if (v == null) {
      // Reads up to 10000 groups with their attributes and takes the first one carrying this gid.
      for (JsonNode g : get("/groups?briefRepresentation=false&max=10000")) {
        if (attr(g, "gidNumber") == gid) {
          v = g.path("name").asText();
          break;
        }
      }
      if (v == null) {
        throw new SecurityException("No Keycloak group with gid " + gid);
      }
      cache.put("gid:" + gid, new Cached(v));
    }
    return (String) v;
  }
}
